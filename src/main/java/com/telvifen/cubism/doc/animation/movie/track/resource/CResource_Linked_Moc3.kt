package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.cubism.AppContext
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.sdk.cubism.core.CubismModel
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.log.AppLogger
import java.io.File

/**
 * A linked moc3 file, read into a model of the native model runtime. When the runtime cannot read
 * it the resource stays without data ([isValid] false) and the track shows nothing.
 */
@SerializableClass
class CResource_Linked_Moc3 : ACResource_File<CubismModel> {

    @DontSerialize
    @Transient
    private var model: CubismModel? = null

    @DontSerialize
    @Transient
    override var isInitialized: Boolean = false
        private set

    constructor()

    constructor(srcFile: File) : super(srcFile)

    override val typeName: String
        get() = "Moc3"

    override val isValid: Boolean
        get() {
            init(TrackResourceContext.defaultContext)
            return model != null
        }

    override val data: CubismModel
        get() {
            init(TrackResourceContext.defaultContext)
            return model ?: throw IllegalStateException("moc3 not loaded : $srcFile")
        }

    /** Reads the moc file; a missing file or one the runtime refuses leaves the resource without data. */
    override fun init_exe(context: TrackResourceContext) {
        // The resource is marked initialized even when loading fails, so the resource simply has
        // no model.
        isInitialized = true
        // The previous model is dropped first, so a failed reload leaves no data rather than the
        // old model.
        model = null
        val file = srcFile ?: return
        if (!file.exists()) return
        try {
            // The whole file is read into memory. Whatever the runtime throws on a file it refuses
            // is logged, and the model stays null.
            model = CubismModel.load(file.readBytes())
            setCacheReloaded()
        } catch (e: Exception) {
            AppLogger.error("moc3 load failed : ${file.path} : ${e.message}")
        }
    }

    override fun dispose(disposeOnlyIfNotUsing: Boolean) {
        if (!canDispose(disposeOnlyIfNotUsing)) return
        model = null
        isInitialized = false
    }

    override fun selectSrcFileWithDialog(context: TrackResourceContext): Boolean {
        val chooser = FileChooser.create()
        // Unlike the image resources, this dialog offers the model file filters.
        chooser.addFilters(AppContext.modelFileFilters())
        chooser.title = dialogTitle
        srcFile?.parentFile?.let { chooser.currentDirectory = it }
        val selected = chooser.showOpenDialog(context.frame) ?: return false
        if (!selected.exists()) return false
        srcFile = selected
        return true
    }
}
