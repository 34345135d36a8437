package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.ui.CWidget
import com.telvifen.ui.window.OkCancelDialog
import java.awt.Window
import javax.swing.SwingUtilities

/**
 * Base of the parts of the physics UI that work on the selected physics setting of the viewer
 * ([ViewerPhysicsUI] and its preset, vertex list and toolbar parts): each builds its widget once
 * and is told of every [PhysicsEditorPanel.Event].
 */
abstract class PhysicsUIBase(val panel: PhysicsSettingsPanel) {

    /** The physics settings being edited. */
    val model: PhysicsSettingsModel = PhysicsSettingsModel(panel.viewerPanel.mainUI)

    private var content: CWidget? = null

    /** Sets the widget of this part. */
    fun setContent(widget: CWidget) {
        content = widget
    }

    /** The widget of this part, built by [createContent] when it is first asked for. */
    fun widget(): CWidget = content ?: createContent().also { content = it }

    /** Builds the widget of this part. */
    abstract fun createContent(): CWidget

    /** Tells this part that [event] happened. */
    abstract fun dispatchEvent(event: PhysicsEditorPanel.Event, data: Any?)

    /** What the values typed into this part are written to. */
    fun getSettingsHost(): PhysicsSettingsModel = model

    /** The window the widget of this part is shown in, the owner of its popups. */
    protected fun ownerWindow(): Window? = content?.jComponent?.let { SwingUtilities.getWindowAncestor(it) }

    /**
     * A small modal dialog of the physics UI (naming a preset and the like), owned by the window
     * of the viewer.
     */
    open class PopupWindow(title: String, owner: Window?) : OkCancelDialog(title, true, owner) {
        init {
            // Application modal: every other window of the application is blocked while this
            // dialog is open.
            dialog.modalityType = java.awt.Dialog.ModalityType.APPLICATION_MODAL
            // A null owner centres the dialog on the screen.
            dialog.setLocationRelativeTo(owner)
        }
    }

    /** An entry of the source column of the input table: a parameter an input can read. */
    class PhysicsPresetItem(private val parameter: CParameterSource) {

        /** The parameter of the entry. */
        fun group(): CParameterSource = parameter

        override fun toString(): String = parameter.nameOrShortIdString

        /**
         * Items match by parameter guid, so separate items for the same parameter are equal;
         * hashCode uses the same key.
         */
        override fun equals(other: Any?): Boolean = other is PhysicsPresetItem && other.parameter.guid == parameter.guid

        override fun hashCode(): Int = parameter.guid.hashCode()
    }
}
