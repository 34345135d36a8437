/*
 * Exports a model source to a single file as a background action: invoke forwards the callback to
 * exportModel. That method switches texture input to the atlas, checks the atlas, builds the model
 * writer and writes the file. It then broadcasts the export and, if the setting asks for it,
 * reveals the file.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.io.builder.ModelBuilder
import com.telvifen.cubism.doc.webSocket.fileExport.MocFileExportHandler
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.ResourceUtils
import java.io.File

/** model 파일 export 작업 */
internal class ModelExportAction(
    private val source: CModelSource,
    private val outputFile: File,
) : (ActionCallback) -> Unit {
    fun exportModel(callback: ActionCallback) {
        source.textureManager.changeModelTextureInput_toAtlas()

        //--- 書き出し
        callback.setTotal(1)
        // If the check fails, the export stops quietly after texture input has already been
        // switched to the atlas. No file is written and nothing is broadcast.
        if (!source.textureManager.checkTextureAtlasForExport(true, true, true, false)) {//--- 書き出しOK?
            return
        }

        val modelIO = ModelBuilder(source).build()

        callback.setTotal(1)
        modelIO.write(outputFile)
        // Sent only after write returns; an exception from write propagates and skips both the
        // broadcast and the reveal.
        MocFileExportHandler.broadcastMocExported(source.name, outputFile.path, listOf(outputFile.path))


        callback.setTotal(1)
        if (AppSetting.file.isRevealAfterExport()) {
            ResourceUtils.revealInFileManager(outputFile)
        }

        callback.setTotal(1)
    }

    override fun invoke(actionCallback: ActionCallback) {
        exportModel(actionCallback)
    }
}
