/*
 * Holds the template palette's theme colors and icons, built once when the object is first
 * initialized and then shared by every user of the object.
 */
package com.telvifen.cubism.view.palette.template

import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CColor
import com.telvifen.type.CIcon
import com.telvifen.ui.FlatLaF.FlatLaFCommon

object PaletteResources {
    /**
     * Both colors are read from the current FlatLaF theme once, at initialization, and are not
     * read again afterwards.
     */
    val backgroundColor = CColor(FlatLaFCommon.getTheme().backgroundColor())
    val foregroundColor = CColor(FlatLaFCommon.getTheme().foregroundColor())
    /**
     * Each icon is built from its named image resource through HiDPIUtils.createIcon, which
     * receives a ResolutionImageSet for that path.
     */
    val newIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/NewMoTmp_24x24_Default.png"))
    val openFolderIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/OpenExplorer_24x24_Default.png"))
    val refreshIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Refresh_24x24_Default.png"))
    val menuIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Menu_24x24_Default.png"))
    val motionIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Motion_16x16_Default.png"))
    val trashIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Trash_20x20_Default.png"))
    private val folderIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Folder_16x16_Default.png"))
    val folderOpenIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderOpen_16x16_Default.png"))
}
