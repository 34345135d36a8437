package jp.lanlanex.io

import jp.lanlanex.util.FileUtil
import java.io.File
import javax.swing.filechooser.FileFilter

/**
 * A file chooser filter that shows folders and the files with one of the given extensions
 * (".png", with or without the dot).
 */
class ImageFileFilter(private val extensions: Array<String>, private val description: String) : FileFilter() {
    /**
     * The extension is passed on as given; the class doc allows it with or without the dot.
     */
    constructor(extension: String, description: String) : this(arrayOf(extension), description)

    /** The first extension: the one a typed file name is given. */
    val extension: String
        get() = extensions[0]

    /**
     * Folders always pass so the user can move into them. A file passes if it matches any listed
     * extension.
     */
    override fun accept(f: File): Boolean = f.isDirectory || extensions.any { FileUtil.hasExtension(f.name, it) }

    override fun getDescription(): String = description
}
