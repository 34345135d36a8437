/*
 * Click handler for one row in a list: it makes the row's mesh the current selection and moves the
 * active border to that row. When selectMesh is true it calls selectPart and empties the host's
 * meshSelection. When it is false it calls selectMesh and empties partSelection.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.ui.container.CHBox
import com.telvifen.ui.event.WidgetMouseEvent
import jp.lanlanex.util.DebugFlags

internal class GroupToggle internal constructor(private val selectMesh: Boolean, private val u: TemplatePairPanel, private val mesh: ArtMeshWrapper, private val boxes: List<CHBox>,
							   private val box: CHBox) :
    Function1<WidgetMouseEvent, Unit> {

  override fun invoke(event: WidgetMouseEvent) {
    //選択した行だけを強調し、他の行は通常の枠に戻す
    if (selectMesh) {
      u.selectPart(mesh.drawableGuid)
      TemplatePairPanel.host(u).meshSelection.clear()
      // Every row is reset to the plain border before this one is highlighted, so only one row
      // keeps the active border, even when the list holds this box.
      for (row in boxes) {
        val box = row
        box.setBorder(u.plainBorder())
      }
      box.setBorder(u.activeBorder())
      if (DebugFlags.isEnabled()) {
        TemplatePairPanel.host(u).focusDrawable(mesh.drawableId)
      }
    } else {
      u.selectMesh(mesh.drawableGuid)
      TemplatePairPanel.host(u).partSelection.clear()
      for (row in boxes) {
        val box = row
        box.setBorder(u.plainBorder())
      }
      box.setBorder(u.activeBorder())
    }
  }
}
