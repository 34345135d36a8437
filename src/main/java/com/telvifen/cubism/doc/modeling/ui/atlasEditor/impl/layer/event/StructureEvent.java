/*
 * Wraps an AtlasEditorPanel in an AWT event with id RESERVED_ID_MAX + 1, and also keeps the panel
 * typed in a field beside the untyped event source.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer.event;

import java.awt.AWTEvent;

import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer.AtlasEditorPanel;

public class StructureEvent extends AWTEvent
{
  /** イベントソース */
  AtlasEditorPanel layer;

  /**
   * コンストラクタ
   * @param eventSource イベントソース
   */
  public StructureEvent(AtlasEditorPanel eventSource) {
    super(eventSource, AWTEvent.RESERVED_ID_MAX + 1);
    this.layer = eventSource;
  }
}
