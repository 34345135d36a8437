package com.telvifen.cubism.view.palette.tool.toolMode

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CVBox

/**
 * ツールモード: one tool of a tool group (arrow, lasso, brushes ...). The actions of the views
 * look at the current tool mode to decide what the mouse and pen do on the canvas; the tool
 * palette shows the tool's [toolPanel] (its settings).
 *
 * @param name the name shown for the tool
 */
@NotSerializableClass
@DontObfuscate
abstract class AToolMode(val name: String) {

    /** The group the tool belongs to. */
    abstract val toolGroup: AToolGroup

    /**
     * Null until initialize; until then ctrl falls back to the application's single instance.
     */
    private var appCtrl: CEAppCtrl? = null

    /** The application controller, set when the tool becomes current ([initialize]). */
    var ctrl: CEAppCtrl
        get() = appCtrl ?: CEAppCtrl.getInstance()
        set(value) {
            appCtrl = value
        }

    /** The tool became the current one. */
    open fun initialize(ctrl: CEAppCtrl) {
        this.ctrl = ctrl
    }

    /** The settings of the tool shown in the tool palette (empty for a tool without settings). */
    open val toolPanel: CWidget by lazy { CVBox() }

    /** Brings [toolPanel] up to date before the tool palette shows it. */
    open fun setupTool(pack: CECompletePack) {
    }

    override fun toString(): String = name

    companion object {
        /** A panel that edits the inspectable properties of [setting]. */
        fun inspectorPanel(setting: Any): CWidget {
            // Built from the runtime class of setting, so a subclass's inspectable properties show
            // as well.
            val inspector = CInspector_Object(setting::class.java, null, false, false, false, false, 4)
            inspector.hideLabel = true
            // The inspector edits the setting object itself, not a copy.
            inspector.setValueArgs(setting)
            val panel = InspectorPanel()
            panel.setBordered(false)
            panel.appendInspector(inspector)
            // Refreshed before returning, so the first display already shows the current values.
            panel.refresh()
            return panel.getWidget()
        }
    }
}
