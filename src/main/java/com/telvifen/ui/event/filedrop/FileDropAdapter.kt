/*
 * Drop listener that reads the dropped file list, sorts it by file name and passes it to the
 * callback; drops that carry no files never reach the callback.
 */
package com.telvifen.ui.event.filedrop

import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.io.File

class FileDropAdapter(private val dropListener: (List<File>) -> Unit) : DropTargetAdapter() {

    override fun drop(e: DropTargetDropEvent) {
        e.dropFiles()?.sortedWith(FileNameComparator())?.apply {
            dropListener(this)
        }
    }
}
