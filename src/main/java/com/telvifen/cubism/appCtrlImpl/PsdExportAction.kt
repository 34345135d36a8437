/*
 * Saves each outputable raw texture image of a model as its own layer through LayerImageSaver,
 * running each as a separate quiet sub-task of the stored callback. The same outputFile reference
 * and baseName are handed to every saver.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.log.AppLogger
import jp.lanlanex.framework.exception.CanceledException
import java.io.File
import kotlin.jvm.internal.Ref

/** PSD 레이어별 내보내기 */
internal class PsdExportAction(
    private val model: CModel,
    private val callback: ActionCallback,
    private val outputFile: Ref.ObjectRef<File>,
    private val baseName: String,
) : (ActionCallback) -> Unit {
    fun exportLayers(actionCallback: ActionCallback) {
        val outputableRawImages = model.source.textureManager.outputableRawImages


        for (wrapper in outputableRawImages) {
            try {
                // Cancellation and other failures are caught per image, so each is logged or
                // printed and the loop moves on to the next image instead of ending the export.
                callback.runTaskQuietly(
                    1,
                    LayerImageSaver(
                        wrapper,
                        outputFile,
                        baseName
                    )
                )
            } catch (canceled: CanceledException) { // CANCELLED
                AppLogger.error(
                    "AppCtrl_FileInputOutput::command_exportModelAsPsd::PSD output is canceled"
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override fun invoke(actionCallback: ActionCallback) {
        exportLayers(actionCallback)
    }
}
