/*
 * Handles the mouse on the part view like MeshDragListener, but works against the host's partModel
 * and meshSelection. Hovering highlights the topmost mesh under the cursor. Pressing selects it
 * through selectPart and starts a part drag with beginPartDrag. The cursor is mapped into model
 * space by the panel's own toModel rather than the host's affine.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.fromPoint2D
import jp.lanlanex.framework.tool.ToolEvent
import jp.lanlanex.framework.tool.ToolMouseListener
import java.awt.event.MouseEvent

/**
 * パーツ表示上のマウス操作を処理する
 */
class PartDragListener
internal constructor(private val u: TemplatePairPanel, private val panel: TemplatePairPanel.PartPanel) : ToolMouseListener() {

    /*
        * カーソル下のメッシュを強調表示する
        */
    override fun mouseMoved(mouseEvent: MouseEvent, toolEvent: ToolEvent) {
        // The whole hover handler sits in one try block, so any failure, including in hit testing,
        // is printed and the rest of the hover handling is skipped.
        try {
            val w = u.hitBounds()
            if (w != null) {
                if (w.contains(toolEvent.source.screenPoint)) {
                    return
                }
                TemplatePairPanel.clearSelection(u)
            }
            val selected = findMesh(toolEvent)
            TemplatePairPanel.host(u).meshSelection.clear()
            if (selected != null) {
                u.scrollTo(toolEvent.source.position.y)
                TemplatePairPanel.host(u).meshSelection.clear()
                TemplatePairPanel.host(u).meshSelection.add(selected.drawableGuid)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //カーソル位置に重なるメッシュのうち描画順が最大のもの
    private fun findMesh(toolEvent: ToolEvent): ArtMeshWrapper? {
        // The point is converted through the part view's own transform, and errors are not caught
        // here.
        val point = fromPoint2D(panel.toModel(toolEvent.editorPoint))
        return TemplatePairPanel.host(u).partModel.artMeshes
                .filter { mesh -> mesh.containsPoint(point) && mesh.containsInTexture(point, 10) }
                .maxByOrNull { it.artMesh.relativeDrawOrder }
    }

    override fun mouseExited(mouseEvent: MouseEvent?, toolEvent: ToolEvent?) {
        TemplatePairPanel.host(u).meshSelection.clear()
    }

    override fun mouseReleased(mouseEvent: MouseEvent?, toolEvent: ToolEvent?) {
        TemplatePairPanel.host(u).meshSelection.clear()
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
        * パーツを選択してドラッグを始める
        */
    override fun mousePressed(mouseEvent: MouseEvent, toolEvent: ToolEvent) {
        TemplatePairPanel.host(u).meshSelection.clear()
        // This call has no try block, so an exception during hit testing leaves mousePressed
        // before any selection or drag happens.
        val bunny = findMesh(toolEvent)
        if (bunny != null) {
            u.selectPart(bunny.drawableGuid)
            u.beginPartDrag(GVector2(toolEvent.source.dragPoint))
        } else {
            TemplatePairPanel.clearSelection(u)
            TemplatePairPanel.host(u).refreshMeshes()
            TemplatePairPanel.host(u).refreshParts()
        }
        // This runs after both branches, so a drag begins whenever the event is still unconsumed,
        // whether or not a mesh was hit.
        if (!toolEvent.isConsumed) {
            u.startDrag(toolEvent, panel)
        }
    }

}
