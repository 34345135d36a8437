package com.telvifen.ui.window

import com.telvifen.ui.swingImpl.SizedFileChooser
import jp.lanlanex.io.ImageFileFilter
import jp.lanlanex.util.FileUtil
import java.awt.Component
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.filechooser.FileFilter

/**
 * ファイル選択ダイアログ (a JFileChooser).
 *
 * Choosers start in the folder where the last file was chosen. A chooser made for saving gives
 * the chosen name the extension of the selected filter when it has none. Properties that Kotlin
 * callers also use in the Java form (`setTitle(t)`, `setCurrentDirectory(d)` ...) have a function
 * of that name beside them.
 */
open class FileChooser(private val forSave: Boolean = false) {

    val jFileChooser: SizedFileChooser = SizedFileChooser()

    init {
        // The last folder is shared by all choosers, so a new chooser starts wherever any chooser
        // last made a choice.
        lastDirectory?.let { jFileChooser.currentDirectory = it }
        if (forSave) {
            // Only choosers made for saving listen for changes of the selected filter.
            jFileChooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, ExtensionSyncListener(jFileChooser))
        }
    }

    var title: String?
        get() = jFileChooser.dialogTitle
        set(v) {
            jFileChooser.dialogTitle = v
        }

    /**
     * The JVM name differs because the setter of the title property already has the name setTitle.
     * The same holds for the other *Value functions.
     */
    @JvmName("setTitleValue")
    fun setTitle(v: String?) {
        title = v
    }

    var currentDirectory: File?
        get() = jFileChooser.currentDirectory
        set(v) {
            jFileChooser.currentDirectory = v
        }

    @JvmName("setCurrentDirectoryValue")
    fun setCurrentDirectory(v: File?) {
        currentDirectory = v
    }

    /** The folder of the chosen file (the current folder before a choice). */
    val directory: File?
        get() = jFileChooser.selectedFile?.parentFile ?: jFileChooser.currentDirectory

    var selectedFile: File?
        get() = jFileChooser.selectedFile
        set(v) {
            jFileChooser.selectedFile = v
        }

    @JvmName("setSelectedFileValue")
    fun setSelectedFile(v: File?) {
        selectedFile = v
    }

    /**
     * 選択できるフィルタ. Setting them replaces the filters of the chooser (the "all files" entry
     * included) and selects the first.
     */
    var filters: Array<out FileFilter>
        get() = jFileChooser.choosableFileFilters
        set(v) {
            // The new filters come in before the old ones go, so the chooser never has no filter
            // selected (its extension listener reads the selected one).
            val old = jFileChooser.choosableFileFilters
            for (f in v) jFileChooser.addChoosableFileFilter(f)
            v.firstOrNull()?.let { jFileChooser.fileFilter = it }
            // Turning this off takes the "all files" entry out of the list, as the setter
            // promises.
            jFileChooser.isAcceptAllFileFilterUsed = false
            // A filter that is also in the new set stays, since it was added again above. An empty
            // array leaves the chooser with no filter at all.
            for (f in old) if (f !in v) jFileChooser.removeChoosableFileFilter(f)
        }

    @JvmName("filtersValue")
    fun getFilters(): Array<out FileFilter> = filters

    @JvmName("setFiltersValue")
    fun setFilters(v: Array<out FileFilter>) {
        filters = v
    }

    fun setFileFilters(v: Array<out FileFilter>) {
        filters = v
    }

    fun setFileFilters(v: List<FileFilter>) {
        filters = v.toTypedArray()
    }

    fun addFilter(f: FileFilter) {
        jFileChooser.addChoosableFileFilter(f)
    }

    fun addFilters(v: List<FileFilter>) {
        for (f in v) addFilter(f)
    }

    /** All the filters, the "all files" entry included when it is used. */
    fun getAllFilters(): Array<out FileFilter> = jFileChooser.choosableFileFilters

    /** 選択中のフィルタ */
    var fileFilter: FileFilter?
        get() = jFileChooser.fileFilter
        set(v) {
            jFileChooser.fileFilter = v
        }

    @JvmName("setFileFilterValue")
    fun setFileFilter(v: FileFilter?) {
        fileFilter = v
    }

    fun selectFilter(f: FileFilter) {
        fileFilter = f
    }

    fun setMode(mode: FileSelectionMode) {
        jFileChooser.fileSelectionMode = mode.javaType
    }

    fun setMultiSelectionEnabled(v: Boolean) {
        jFileChooser.isMultiSelectionEnabled = v
    }

    /** A message shown beside the file list. */
    fun setDialogMessage(message: String?) {
        // Newlines become <br> inside HTML so the label shows several lines. A null message
        // removes the accessory.
        jFileChooser.accessory = message?.let { JLabel("<html>" + it.replace("\n", "<br>") + "</html>") }
    }

    /** 開くダイアログ. The chosen file, null when cancelled. */
    fun showOpenDialog(parent: CWindow? = null): File? = showOpen(parent?.jWindow)

    /** 保存ダイアログ. The chosen file, null when cancelled. */
    fun showSaveDialog(parent: Component? = null): File? = showSave(parent)

    /** Shows the dialog this chooser was made for (saving or opening). */
    fun show(parent: CWindow? = null): File? = if (forSave) showSave(parent?.jWindow) else showOpen(parent?.jWindow)

    fun open(parent: CWindow? = null): File? = showOpen(parent?.jWindow)

    /** 保存先を選ぶ */
    fun chooseFile(parent: CWindow? = null): File? = showSave(parent?.jWindow)

    /** フォルダを選ぶ */
    fun chooseDirectory(parent: CWindow? = null): File? {
        // The mode stays directories-only for every later dialog of this chooser.
        jFileChooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        return showOpen(parent?.jWindow)
    }

    /** Same as [selectFilter]. */
    fun setFilter(f: FileFilter) = selectFilter(f)

    /** 複数のファイルを開く. The chosen files, null when cancelled. */
    fun chooseFiles(parent: CWindow? = null): List<File>? {
        // Multi-selection stays on for later dialogs of this chooser.
        jFileChooser.isMultiSelectionEnabled = true
        if (jFileChooser.showOpenDialog(parent?.jWindow) != JFileChooser.APPROVE_OPTION) return null
        val files = jFileChooser.selectedFiles.toList()
        // Only the first file sets the remembered folder. An empty selection leaves it unchanged.
        chosen(files.firstOrNull())
        return files
    }

    private fun showOpen(parent: Component?): File? {
        if (jFileChooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null
        return chosen(jFileChooser.selectedFile)
    }

    private fun showSave(parent: Component?): File? {
        if (jFileChooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null
        val file = jFileChooser.selectedFile ?: return null
        val extension = when (val filter = jFileChooser.fileFilter) {
            is ExtensionFileFilter -> filter.defaultExtension
            is ImageFileFilter -> filter.extension
            else -> null
        }
        // For example, with extension "png" or ".png", the name "report" becomes "report.png". A
        // name that already has the extension is kept as it is.
        val withExtension = if (extension == null || FileUtil.hasExtension(file.name, extension)) {
            file
        } else {
            File(file.parentFile, file.name + (if (extension.startsWith(".")) extension else ".$extension"))
        }
        return chosen(withExtension)
    }

    private fun chosen(file: File?): File? {
        // A chosen folder is remembered itself, and a file by its parent. A bare relative name has
        // no parent and so clears the remembered folder.
        if (file != null) lastDirectory = if (file.isDirectory) file else file.parentFile
        return file
    }

    companion object {
        val instance get() = this

        /** The folder of the last chosen file; new choosers start there. */
        private var lastDirectory: File? = null

        /**
         * Made on the first call to shared().
         */
        private val sharedChooser by lazy { FileChooser() }

        /** A chooser for opening files. */
        fun create(): FileChooser = FileChooser()

        /** A chooser for opening several files at once. */
        fun new(): Multi = Multi()

        /** A chooser for saving a file. */
        fun newChooser(): FileChooser = FileChooser(forSave = true)

        fun createChooser(): FileChooser = FileChooser(forSave = true)

        fun createOpenChooser(): FileChooser = FileChooser()

        fun openFileChooser(): FileChooser = FileChooser()

        fun saveFileChooser(): FileChooser = FileChooser(forSave = true)

        /** A chooser of folders. */
        fun directoryChooser(): FileChooser = FileChooser().also { it.setMode(FileSelectionMode.DIRECTORIES_ONLY) }

        /** One chooser kept for the whole session (it keeps its folder and filters). */
        fun shared(): FileChooser = sharedChooser
    }

    /** A chooser that opens several files at once: [show] gives all the chosen files. */
    class Multi : FileChooser() {
        /**
         * Wraps the single filter into the array form, which replaces all existing filters.
         */
        fun setFilters(f: FileFilter) = setFilters(arrayOf(f))

        /** The chosen files, null when cancelled. */
        fun show(): List<File>? = chooseFiles()
    }
}
