package com.telvifen.cubism.view.palette.timeline.insidePanel

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.view.palette.template.animation.AnimationTemplateManager
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import java.awt.datatransfer.DataFlavor
import java.io.File
import javax.swing.TransferHandler

/**
 * Takes an animation template dropped on the row of a track (a row of the template palette carries
 * its file): the template keys the row's track from the current frame
 * ([AnimationTemplateManager.applyTemplate]). Other files are refused.
 */
class TemplateDropHandler(private val row: ATrackRowPanel) : TransferHandler() {

    /**
     * This uses the same test as importData, so a drop the cursor offers is never refused for the
     * file.
     */
    override fun canImport(support: TransferSupport): Boolean = templateOf(support) != null

    override fun importData(support: TransferSupport): Boolean {
        val file = templateOf(support) ?: return false
        // A row without a track refuses the drop.
        val track = row.getTrackSource() ?: return false
        AnimationTemplateManager.applyTemplate(file, track, TimelineState.currentFrame)
        return true
    }

    /** The one template file [support] carries, or null. */
    private fun templateOf(support: TransferSupport): File? {
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return null
        // getTransferData can throw. A failure counts as no template.
        val files = runCatching { support.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<*> }.getOrNull()
        // Exactly one file with the template extension (any letter case) is accepted. Two or more
        // files are refused.
        return (files?.singleOrNull() as? File)?.takeIf { it.extension.equals(AppContext.templateExtension(), true) }
    }
}
