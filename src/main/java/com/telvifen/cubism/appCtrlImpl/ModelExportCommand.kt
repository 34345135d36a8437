package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.ui.window.ExtensionFileFilter
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.SwingTaskRunner
import java.io.File

/**
 * File > Export model setting files > Model / Embedded model: the model built for the runtime
 * ([ModelExportAction]) written to the file the user picks.
 */
object ModelExportCommand {

    /** The model of the current modeling document. */
    fun exportModel(ctrl: CEAppCtrl) {
        val doc = ctrl.currentDoc as? CModelingDocument ?: return
        export(ctrl, doc.modelSource)
    }

    /** The model of the selected model track of the scene of [doc]. */
    fun exportEmbeddedModel(ctrl: CEAppCtrl, doc: CSceneDocument) {
        // Nothing happens when the selected track is not a model track.
        val track = doc.sceneSource.timelineInfo.trackSource as? CMvTrack_Live2DModel_Source ?: return
        export(ctrl, track.model)
    }

    private fun export(ctrl: CEAppCtrl, source: CModelSource) {
        // The same extension serves the filter and the suggested name.
        val extension = AppContext.getMoc3Extension()
        val chooser = FileChooser.saveFileChooser()
        chooser.setFileFilter(ExtensionFileFilter("(*.$extension)", extension, extension))
        // E.g. model "A" with extension "moc3" suggests "A.moc3".
        chooser.setSelectedFile(File(source.name + "." + extension))
        val file = chooser.showSaveDialog(ctrl.mainFrameCtrl.mainFrame.jFrame) ?: return
        // The file is written under a progress display; nothing here waits for it to finish.
        SwingTaskRunner.runWithProgress(ModelExportAction(source, file))
    }
}
