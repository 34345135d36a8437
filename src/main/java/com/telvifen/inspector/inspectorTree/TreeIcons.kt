/*
 * Builds the shared 16x16 file and folder icons once, when the object is first used, turning each
 * image resource path into an icon through HiDPIUtils.
 */
package com.telvifen.inspector.inspectorTree

import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon

internal object TreeIcons {

    val fileIcon: CIcon

    val folderIcon: CIcon

    init {
        val fileColor = "Colored"
        fileIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/File-$fileColor" + "_16x16_Default.png"))
        folderIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Folder-$fileColor" + "_16x16_Default.png"))
    }

}
