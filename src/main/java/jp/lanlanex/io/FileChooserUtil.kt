package jp.lanlanex.io

import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileFilter

/**
 * File chooser set-up.
 */
object FileChooserUtil {
    /**
     * Lets Java callers reach the object through getInstance().
     */
    val instance get() = this

    /**
     * Offers exactly [filters] in the chooser, the first one chosen, and proposes [defaultFile]
     * (a bare name is proposed in the chooser's current folder).
     */
    fun configure(chooser: JFileChooser, filters: Array<out FileFilter>, defaultFile: File?) {
        // the new filters come in before the old ones go, so the chooser never has no filter
        // selected (a save chooser's extension listener reads the selected one)
        val old = chooser.choosableFileFilters
        for (f in filters) chooser.addChoosableFileFilter(f)
        // With no filters given, the selected filter is left as it was.
        if (filters.isNotEmpty()) chooser.fileFilter = filters[0]
        // Turning off accept-all also takes that filter off the list.
        chooser.isAcceptAllFileFilterUsed = false
        for (f in old) if (f !in filters) chooser.removeChoosableFileFilter(f)
        if (defaultFile != null) {
            // A name without a folder is placed in the current folder, so "a.png" becomes
            // current/a.png.
            chooser.selectedFile = if (defaultFile.parentFile == null) File(chooser.currentDirectory, defaultFile.name) else defaultFile
        }
    }
}
