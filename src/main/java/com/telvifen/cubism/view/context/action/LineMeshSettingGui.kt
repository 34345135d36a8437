package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.ui.CWidget

/** The panel that edits the stroke mesh setting ([LineMeshSettingProvider]). */
class LineMeshSettingGui {
    private val inspector = CInspector_Object<LineMeshSetting>(LineMeshSetting::class.java)
    private val panel = InspectorPanel().apply { addInspector(inspector) }
    /**
     * Null until the first update; edits made before then redraw nothing.
     */
    private var pack: CECompletePack? = null

    init {
        // Redraws the pack passed to the latest update.
        inspector.setOnUpdated { pack?.repaintCanvas() }
    }

    fun getWidget(): CWidget = panel.widget

    /** Shows the current setting; edits redraw the canvas of [pack]. */
    fun update(pack: CECompletePack) {
        this.pack = pack
        // Always shows the one setting the provider holds.
        inspector.setValueList(listOf(LineMeshSettingProvider.currentSetting()))
        inspector.updateInspector()
        panel.refresh()
    }
}
