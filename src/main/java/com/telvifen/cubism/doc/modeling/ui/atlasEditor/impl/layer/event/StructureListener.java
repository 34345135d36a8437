package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer.event;

import java.util.EventListener;

/**
 * 階層構造に関するイベント処理をするためのインターフェイスです。
 * 
 */
public interface StructureListener extends EventListener
{
  /**
   * 階層が変更されたときに呼ばれます。
   */
  public void structureChanged(StructureEvent e);

}
