/*
 * Mouse handler that adds one mesh to the host's meshSelection or partSelection, chosen by
 * selectMesh, and restyles its row. A mesh that is in the matching meshSet or partSet gets the
 * active border. Unlike MeshToggleRemove, a mesh outside that set gets the inactive border rather
 * than the plain one.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.ui.border.CBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.event.WidgetMouseEvent

internal class MeshToggleSelect internal constructor(private val selectMesh: Boolean, private val u: TemplatePairPanel, private val mesh: ArtMeshWrapper,
                             private val box: CHBox) : ((WidgetMouseEvent) -> Unit) {
    override fun invoke(event: WidgetMouseEvent) {
        if (selectMesh) {
            TemplatePairPanel.host(u).meshSelection.add(mesh.drawableGuid)
            val host = TemplatePairPanel.host(u)
            val cw: CBorder = if (host.meshSet.contains(mesh.drawableGuid)) u.activeBorder() else u.inactiveBorder()
            box.setBorder(cw)
        } else {
            TemplatePairPanel.host(u).partSelection.add(mesh.drawableGuid)
            val host = TemplatePairPanel.host(u)
            val cw: CBorder = if (host.partSet.contains(mesh.drawableGuid)) u.activeBorder() else u.inactiveBorder()
            box.setBorder(cw)
        }
    }
}
