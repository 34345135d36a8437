package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.NameUtils
import com.telvifen.util.log.AppLogger
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * A numbered sequence of guide images (for example `walk_001.png`, `walk_002.png` ...) linked
 * through one of its files: every file of the folder with the same name stem and extension
 * belongs to it, in the order of their numbers. The data is the list of images, one per frame.
 */
@SerializableClass
class CResource_Linked_GuideImages<T> : ACResource_File<T> {

    @DontSerialize
    @Transient
    internal var images: List<BufferedImage>? = null

    @DontSerialize
    @Transient
    override var isInitialized: Boolean = false
        private set

    constructor()

    constructor(srcFile: File) : super(srcFile)

    override val typeName: String
        get() = "Guide Images"

    override val isValid: Boolean
        get() {
            init(TrackResourceContext.defaultContext)
            // An empty list also counts as invalid, for example when none of the files could be
            // decoded.
            return !images.isNullOrEmpty()
        }

    @Suppress("UNCHECKED_CAST")
    override val data: T
        get() {
            init(TrackResourceContext.defaultContext)
            return (images ?: throw IllegalStateException("guide images not loaded : $srcFile")) as T
        }

    /** The files of the sequence, in the order of their trailing numbers. */
    val sequenceFiles: List<File>
        get() {
            val file = srcFile ?: return emptyList()
            val dir = file.absoluteFile.parentFile ?: return listOf(file)
            val stem = stemOf(file)
            // Takes the files of the same folder whose names differ only in their trailing number
            // and whose extension matches case-insensitively. If the folder cannot be listed, the
            // sequence is just the linked file.
            return dir.listFiles { f -> f.isFile && f.extension.equals(file.extension, true) && stemOf(f) == stem }
                ?.sortedWith(FileNameComparator())
                ?: listOf(file)
        }

    override fun init_exe(context: TrackResourceContext) {
        // The resource counts as initialized even when the file is missing or fails to load. It
        // then simply has no images.
        isInitialized = true
        // Earlier images are dropped first, so a failed reload leaves no data rather than the old
        // frames.
        images = null
        val file = srcFile ?: return
        if (!file.exists()) return
        try {
            // ImageIO.read gives null for a file no reader can decode, and such frames are left
            // out, so there can be fewer images than files. An exception from any one file leaves
            // images null, because the list is only assigned once every file has been read.
            images = sequenceFiles.mapNotNull { ImageIO.read(it) }
            setCacheReloaded()
        } catch (e: Exception) {
            AppLogger.error("guide images load failed : ${file.path} : ${e.message}")
        }
    }

    override fun dispose(disposeOnlyIfNotUsing: Boolean) {
        if (!canDispose(disposeOnlyIfNotUsing)) return
        images = null
        isInitialized = false
    }

    override fun selectSrcFileWithDialog(context: TrackResourceContext): Boolean {
        val chooser = FileChooser.create()
        chooser.title = dialogTitle
        srcFile?.parentFile?.let { chooser.currentDirectory = it }
        val selected = chooser.showOpenDialog(context.frame) ?: return false
        if (!selected.exists()) return false
        srcFile = selected
        return true
    }

    private fun stemOf(file: File): String = NameUtils.stripTrailingNumber(file.nameWithoutExtension)
}
