package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.cubism.doc.gameData.physics.CPhysicsVertex
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel

/**
 * The buttons under the pendulum list: add a vertex at the end of the pendulum, remove the last
 * one, with the number of vertices.
 */
class PhysicsToolbar(panel: PhysicsSettingsPanel) : PhysicsUIBase(panel) {

    private val countLabel = CLabel()
    private val addButton = CButton(Messages.translate("CUBI-0994")) { addVertex() }
    private val removeButton = CButton(Messages.translate("CUBI-0135")) { removeVertex() }

    override fun createContent(): CWidget {
        updateControls()
        return CHBox().apply {
            setPadding(CInsets(4, 4, 4, 4))
            +countLabel
            +CSpacer()
            +addButton
            +CSpacer(8)
            +removeButton
        }
    }

    override fun dispatchEvent(event: PhysicsEditorPanel.Event, data: Any?) {
        updateControls()
    }

    private fun updateControls() {
        val vertices = model.getSource()?.vertices
        countLabel.text = "${Messages.translate("CUB3-1308")} : ${vertices?.size ?: 0}"
        // Adding needs only a selected setting; an empty list gets its first vertex at (0, 10).
        addButton.isEnabled = vertices != null
        // The root and at least one vertex below it stay.
        removeButton.isEnabled = (vertices?.size ?: 0) > 2
    }

    /** Adds a vertex below the last one, one radius further down, with the values of the last vertex. */
    private fun addVertex() {
        val vertices = model.getSource()?.vertices ?: return
        // Opened before the list changes and closed by commit after it.
        model.recordEdit { panel.refresh() }
        val last = vertices.lastOrNull()
        // With only the root, its radius is not reused; e.g. a root at y 0 gives the new vertex y
        // 10 with radius 10.
        val radius = last?.takeIf { vertices.size > 1 }?.radius ?: DEFAULT_RADIUS
        vertices.add(CPhysicsVertex().apply {
            position = GVector2(last?.position?.x ?: 0f, (last?.position?.y ?: 0f) + radius)
            this.radius = radius
            // Values of the root are never copied, so the first vertex after the root keeps the
            // defaults of CPhysicsVertex.
            if (last != null && vertices.size > 1) {
                mobility = last.mobility
                delay = last.delay
                acceleration = last.acceleration
            }
        })
        model.commit()
        panel.refresh()
        updateControls()
    }

    /** Removes the last vertex of the pendulum. */
    private fun removeVertex() {
        val vertices = model.getSource()?.vertices ?: return
        // Same limit as the remove button: the list never drops below two vertices.
        if (vertices.size <= 2) return
        PhysicsDialogUtil.showDeleteDialog()
        model.recordEdit { panel.refresh() }
        vertices.removeAt(vertices.size - 1)
        model.commit()
        panel.refresh()
        updateControls()
    }

    companion object {
        private const val DEFAULT_RADIUS = 10f
    }
}
