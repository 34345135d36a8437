package com.telvifen.graphics.input;

import java.awt.Graphics2D;
import java.util.Map;

/**
 * キャンバス上に描写を行うためのオーバーレイ処理
 */
public interface Overlay
{
  /**
   * 描画を実行します。
   * @param canvas キャンバス
   * @param g Graphics2D
   * @param params 描画処理用のパラメータ
   */
  public void drawOverlay(ImageCanvas2 canvas, Graphics2D g, Map params);

}
