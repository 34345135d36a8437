package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.util.GuiUtils

/**
 * A dialog of the viewer that shows what the viewer's model [source] holds: its name, canvas size,
 * and the number of its parameters, parts, deformers, drawables and physics settings.
 */
class ViewerDialog(viewerMain: ViewerUI_Main, source: CModelSource) :
    OkCancelDialog(source.name, true, viewerMain.dialog?.window()?.jWindow) {

    /**
     * Shows counts only; the dialog edits nothing in the model.
     */
    init {
        setContent(CVBox().apply {
            setPadding(CInsets(10, 10, 10, 10))
            +CLabel(source.name)
            +CLabel("${source.canvas.pixelWidth} x ${source.canvas.pixelHeight}")
            +CLabel("Parameters: ${source.parameterSourceSet.sources.size}")
            +CLabel("Parts: ${source.allParts.size}")
            +CLabel("Deformers: ${source.allDeformers.size}")
            +CLabel("Drawables: ${source.allDrawables.size}")
            +CLabel("Physics: ${source.physicsSettingsSourceSet.sources.size}")
        })
        // OK only closes, since there is nothing to apply.
        setOnOk { dispose() }
        // pack comes first so the window has its size before it is placed.
        pack()
        GuiUtils.locateWindow(this)
    }
}
