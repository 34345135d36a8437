package com.telvifen.graphics.input;

/**
 * 画像の拡縮が変更されたことを処理するためのインターフェイスです。 
 */
public interface ScaleListener
{
  /**
   * 画像の拡縮が変更されたときに呼び出されます。
   * @param scale 画像の拡縮
   */
  public void scaleChanged(double scale);
}
