/*
 * Loads a model file as a progress-reporting task. ModelLoader fills the given Model from the
 * file, using the target settings and the callback's progress. Then the parameter view and canvas
 * refresh, and the file is revealed in the file manager when the app setting asks for it.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.io.settings.ModelIoSettings
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.util.FileRevealer
import com.telvifen.util.async.ActionCallback
import java.io.File
import jp.telvifen.cubism.loader.ModelLoader
import jp.telvifen.cubism.ui.settings.ModelIoSettingsUi
import jp.lanlanex.model3Dp.Model

internal class ModelLoadAction(
        private val file: File,
        private val model: Model,
        private val target: ModelIoSettings,
        private val controller: CEAppCtrl
) : (ActionCallback) -> Unit {

    override fun invoke(progress: ActionCallback) {
        // The cast throws ClassCastException unless target is a ModelIoSettingsUi, and then no
        // refresh happens.
        ModelLoader.load(file, model, target as ModelIoSettingsUi, progress.progress)

        controller.completePack.updateParameter()
        controller.completePack.repaintCanvas()

        if (AppSetting.file.revealFile) {
            FileRevealer.instance.revealInFileManager(file)
        }
    }
}
