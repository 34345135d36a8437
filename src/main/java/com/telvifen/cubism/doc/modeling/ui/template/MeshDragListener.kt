/*
 * Handles the mouse on the mesh view. Hovering puts the topmost mesh under the cursor into the
 * host's partSelection as a highlight. Pressing selects that mesh and starts a drag. Hit testing
 * maps the editor point back into model space through the inverse of the host's affine. Of the
 * meshes that contain the point, it takes the one with the highest relative draw order, or none if
 * no mesh covers the point. The highlight is cleared when the cursor leaves the view or a button
 * is released.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.fromPoint2D
import jp.lanlanex.framework.tool.ToolEvent
import jp.lanlanex.framework.tool.ToolMouseListener
import java.awt.event.MouseEvent

/**
 * メッシュ表示上のマウス操作を処理する
 */
class MeshDragListener
internal constructor(private val u: TemplatePairPanel, private val panel: TemplatePairPanel.MeshPanel) : ToolMouseListener() {

    /*
        * カーソル下のメッシュを強調表示する
        */
    override fun mouseMoved(mouseEvent: MouseEvent, toolEvent: ToolEvent) {
        // If hitBounds returns a region and the cursor is inside it, the hover is ignored and the
        // current state is kept. Outside that region the panel's selection is cleared before hit
        // testing.
        val w = u.hitBounds()
        if (w != null) {
            if (w.contains(toolEvent.source.screenPoint)) {
                return
            }
            TemplatePairPanel.clearSelection(u)
        }
        try {
            val selected = findTopMesh(toolEvent)
            TemplatePairPanel.host(u).partSelection.clear()
            if (selected != null) {
                // The list is scrolled using the cursor's y position before the highlight is
                // replaced with the new mesh.
                u.scrollTo(toolEvent.source.position.y)
                TemplatePairPanel.host(u).partSelection.clear()
                TemplatePairPanel.host(u).partSelection.add(selected.drawableGuid)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //カーソル位置に重なるメッシュのうち描画順が最大のもの
    private fun findTopMesh(toolEvent: ToolEvent): ArtMeshWrapper? {
        try {
            // Any exception from the inverse transform or the hit tests is printed, and
            // findTopMesh returns null as if nothing were hit.
            val inverseTransform = TemplatePairPanel.host(u).affine.inverseTransform(toolEvent.editorPoint, null)
            val point = fromPoint2D(inverseTransform)
            return TemplatePairPanel.host(u).model.artMeshes
                    .filter { mesh -> (
                    mesh.containsPoint(point) && mesh.containsInTexture(point, 10)) }
                    .maxByOrNull { it.artMesh.relativeDrawOrder }
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
        return null
    }

    override fun mouseExited(mouseEvent: MouseEvent?, toolEvent: ToolEvent?) {
        TemplatePairPanel.host(u).partSelection.clear()
    }

    override fun mouseReleased(mouseEvent: MouseEvent?, toolEvent: ToolEvent?) {
        TemplatePairPanel.host(u).partSelection.clear()
    }

    /*
        * 操作可能状態を維持するためにフォーカスを取る
        *
        */
    override fun mouseEntered(mouseEvent: MouseEvent?, toolEvent: ToolEvent?) {
        panel.requestFocus()
        panel.requestFocusInWindow()
    }

    /*
        * メッシュを選択してドラッグを始める
        */
    override fun mousePressed(mouseEvent: MouseEvent, toolEvent: ToolEvent) {
        TemplatePairPanel.host(u).partSelection.clear()
        val bunny = findTopMesh(toolEvent)
        if (bunny != null) {
            u.selectMesh(bunny.drawableGuid)
            u.beginDrag(GVector2(toolEvent.source.dragPoint))
        } else {
            TemplatePairPanel.clearSelection(u)
            TemplatePairPanel.host(u).refreshMeshes()
            TemplatePairPanel.host(u).refreshParts()
        }
        // This runs after both branches, so a drag starts whenever nothing has consumed the event,
        // even when no mesh was hit.
        if (!toolEvent.isConsumed) {
            u.startDrag(toolEvent, panel)
        }
    }

}
