/*
 * Serves the palette's folder and split icons from image/icons through HiDPIUtils. Each icon is
 * built lazily on first access and then reused, so the images load only when a row first needs
 * them.
 */
package com.telvifen.cubism.view.palette.parameter.ui

import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon

/**
 * パラメータパレットのアイコン: the folder icons of group rows (coloured, and plain for a coloured
 * row) and the icon of splitting combined parameters.
 */
object ParameterIcons {
    /**
     * Returns the object itself, for callers that reach it through an accessor.
     */
    val instance get() = this

    private fun load(name: String): CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/$name"))

    private val folderClosed by lazy { load("Folder-Colored_16x16_Default.png") }
    private val folderClosedAlt by lazy { load("Folder_16x16_Default.png") }
    private val folderOpened by lazy { load("FolderOpen-Colored_16x16_Default.png") }
    private val folderOpenedAlt by lazy { load("FolderOpen_16x16_Default.png") }

    fun folderClosedIcon(): CIcon = folderClosed
    fun folderClosedIconAlt(): CIcon = folderClosedAlt
    fun folderOpenedIcon(): CIcon = folderOpened
    fun folderOpenedIconAlt(): CIcon = folderOpenedAlt

    /**
     * Both split icons are built from the same image file.
     */
    val splitIcon: CIcon by lazy { load("BrokenChain_12x20_Default.png") }
    val splitIconDark: CIcon by lazy { load("BrokenChain_12x20_Default.png") }
}
