/*
 * Reads one linked image file into a BufferedImage and hands it out as the track's data. Both
 * isValid and data call init with the default context before looking at the image. init_exe clears
 * any earlier image and loads it afresh; dispose drops it. selectSrcFileWithDialog only swaps the
 * source file.
 */
package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.log.AppLogger
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * A linked image file (PNG, JPEG ...), read into a [BufferedImage]; [T] is the type the track
 * takes the data as.
 */
@SerializableClass
class CResource_Linked_Image<T> : ACResource_File<T> {

    @DontSerialize
    @Transient
    internal var image: BufferedImage? = null

    @DontSerialize
    @Transient
    override var isInitialized: Boolean = false
        private set

    constructor()

    constructor(srcFile: File) : super(srcFile)

    override val typeName: String
        get() = "Image"

    override val isValid: Boolean
        get() {
            init(TrackResourceContext.defaultContext)
            return image != null
        }

    @Suppress("UNCHECKED_CAST")
    override val data: T
        get() {
            init(TrackResourceContext.defaultContext)
            // The cast to T is unchecked, so a T other than BufferedImage fails only where the
            // caller uses the value.
            return (image ?: throw IllegalStateException("image not loaded : $srcFile")) as T
        }

    override fun init_exe(context: TrackResourceContext) {
        // Set before the early returns, so a missing file or a failed read still ends initialized,
        // with no image.
        isInitialized = true
        image = null
        val file = srcFile ?: return
        if (!file.exists()) return
        try {
            // ImageIO.read returns null when no installed reader accepts the file; the image then
            // stays null without an exception.
            image = ImageIO.read(file)
            setCacheReloaded()
        } catch (e: Exception) {
            AppLogger.error("image load failed : ${file.path} : ${e.message}")
        }
    }

    override fun dispose(disposeOnlyIfNotUsing: Boolean) {
        if (!canDispose(disposeOnlyIfNotUsing)) return
        image = null
        isInitialized = false
    }

    override fun selectSrcFileWithDialog(context: TrackResourceContext): Boolean {
        val chooser = FileChooser.create()
        chooser.title = dialogTitle
        srcFile?.parentFile?.let { chooser.currentDirectory = it }
        val selected = chooser.showOpenDialog(context.frame) ?: return false
        // A chosen path that does not exist leaves srcFile unchanged.
        if (!selected.exists()) return false
        srcFile = selected
        return true
    }
}
