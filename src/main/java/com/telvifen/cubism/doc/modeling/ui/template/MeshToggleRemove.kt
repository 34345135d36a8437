/*
 * Mouse handler that removes one mesh from the host's meshSelection or partSelection, chosen by
 * selectMesh, and then restyles its row. The row keeps the active border while the mesh's guid is
 * still in the matching meshSet or partSet, and gets the plain border otherwise. Being in those
 * sets therefore outlasts removal from the selection.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.ui.border.CBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.event.WidgetMouseEvent

internal class MeshToggleRemove internal constructor(private val selectMesh: Boolean, private val u: TemplatePairPanel, private val mesh: ArtMeshWrapper,
                             private val box: CHBox) : (WidgetMouseEvent) -> Unit {
  override fun invoke(event: WidgetMouseEvent) {
    if (selectMesh) {
      TemplatePairPanel.host(u).meshSelection.remove(mesh.drawableGuid)
      val box = box
      val host = TemplatePairPanel.host(u)
      val cw: CBorder = if (host.meshSet.contains(mesh.drawableGuid)) u.activeBorder() else u.plainBorder()
      box.setBorder(cw)
    } else {
      TemplatePairPanel.host(u).partSelection.remove(mesh.drawableGuid)
      val box = box
      val host = TemplatePairPanel.host(u)
      val cw: CBorder = if (host.partSet.contains(mesh.drawableGuid)) u.activeBorder() else u.plainBorder()
      box.setBorder(cw)
    }
  }
}
