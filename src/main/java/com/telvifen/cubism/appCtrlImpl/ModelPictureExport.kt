package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.SwingTaskRunner
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * File > Export > Model as PNG / as PSD: the model of the current modeling view written as
 * pictures, to the file or folder the user picks.
 */
object ModelPictureExport {

    /** The model drawn at the size of its canvas, one layer a drawable, into the PSD file the user picks. */
    fun exportPsd(ctrl: CEAppCtrl) {
        val view = ctrl.currentViewContext as? CEViewContext_ModelingView ?: return
        val source = view.getModel().source
        val chooser = FileChooser.saveFileChooser()
        chooser.setFileFilter(AppContext.psdFileFilter())
        chooser.setSelectedFile(File(source.name + ".psd"))
        val file = chooser.showSaveDialog(ctrl.mainFrameCtrl.mainFrame.jFrame) ?: return
        // The PSD takes the pixel size of the model's canvas, not the view's.
        SwingTaskRunner.runWithProgress { cb -> PsdExporter(cb, file, view, source.canvas.pixelWidth, source.canvas.pixelHeight).export(cb) }
    }

    /** Each image of the model (its raw images) as a PNG file, into the folder the user picks. */
    fun exportPng(ctrl: CEAppCtrl) {
        val view = ctrl.currentViewContext as? CEViewContext_ModelingView ?: return
        val folder = FileChooser.directoryChooser().chooseDirectory(ctrl.mainFrameCtrl.mainFrame) ?: return
        // The action takes a holder of its target file; the holder starts at the chosen folder.
        val target = Ref.ObjectRef<File>().also { it.element = folder }
        // The extension is passed with its leading dot, e.g. ".png".
        SwingTaskRunner.runWithProgress { cb -> PsdExportAction(view.getModel(), cb, target, "." + AppContext.pngExtension()).exportLayers(cb) }
    }
}
