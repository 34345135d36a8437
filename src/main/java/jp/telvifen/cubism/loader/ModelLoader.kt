package jp.telvifen.cubism.loader

import jp.lanlanex.framework.progress.Progress
import jp.lanlanex.model3Dp.Model
import jp.lanlanex.xml.serialize.XmlSerializer
import jp.telvifen.cubism.ui.settings.ModelIoSettingsUi
import java.io.File

/**
 * Reads a model file in the older editor's format into an existing model.
 */
object ModelLoader {

    val instance get() = this

    /**
     * Reads [file] and puts its canvas, parts and parameters into [model], replacing what it held;
     * the model stays editable only when the file can be written. A file that holds no model
     * throws IllegalArgumentException and leaves [model] as it was.
     */
    fun load(file: File, model: Model, settings: ModelIoSettingsUi, progress: Progress) {
        progress.setIndeterminate(true)
        progress.setMessage(file.name)
        // The type is checked before the model is touched, so a file of another type leaves the
        // model unchanged.
        val loaded = XmlSerializer.load(file) as? Model
            ?: throw IllegalArgumentException("not a model file: $file")
        model.canvas = loaded.canvas
        model.partsDataList.clear()
        model.partsDataList.addAll(loaded.partsDataList)
        model.paramDefs.clear()
        model.paramDefs.addAll(loaded.paramDefs)
        // Whether the model can be edited follows the file's write permission, not the loaded
        // model.
        model.isEditable = file.canWrite()
        progress.setIndeterminate(false)
    }
}
