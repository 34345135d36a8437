/*
 * Wraps an AtlasEditorPanel and a boolean flag in an AWT event whose id, RESERVED_ID_MAX + 1, lies
 * above the ids AWT reserves for its own events.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer.event;

import java.awt.AWTEvent;

import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer.AtlasEditorPanel;

public class LayerEvent extends AWTEvent
{
  boolean flag = false;

  /** イベントソース */
  AtlasEditorPanel layer;

  /**
   * コンストラクタ
   * @param eventSource イベントソース
   */
  public LayerEvent(AtlasEditorPanel eventSource, boolean flag) {
    super(eventSource, AWTEvent.RESERVED_ID_MAX + 1);
    this.layer = eventSource;
    this.flag = flag;
  }

}
