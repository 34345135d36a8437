/*
 * Works as a progress-reporting task. It opens a ten-step task with translated title and message,
 * pauses 200 ms, then hands the atlas switch to UiThreads along with the shared atlasLoaded
 * holder.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.UiThreads
import kotlin.jvm.internal.Ref

internal class AtlasLoadAction(
        private val cModelSource: CModelSource,
        private val atlasLoaded: Ref.BooleanRef
) : (ActionCallback) -> Unit {

    override fun invoke(progress: ActionCallback) {

        progress.startTask(10, Messages.instance.translate("CUB3-3664"), false)
        progress.setMessage(Messages.instance.translate("CUB3-3711"))

        Thread.sleep(200L)

        UiThreads.instance.invokeAndReturn(AtlasSwitchAction(cModelSource, atlasLoaded))
    }
}
