package com.telvifen.cubism.setting

import com.telvifen.cubism.view.palette.PaletteIcons
import com.telvifen.type.CIcon

/**
 * 設定やツリーで使うアイコン。
 */
object SettingIcons {
    /** The overlay of a locked object (no image of its own: it draws nothing). */
    fun lockIcon(): CIcon = CIcon.blank()

    /**
     * Icon per kind of tree node: parts show a folder, deformers a warp deformer, drawables an art
     * mesh.
     */
    object IconProvider {
        fun partIcon(): CIcon = PaletteIcons.folderIcon
        fun deformerIcon(): CIcon = PaletteIcons.warpDefIcon
        fun drawablesIcon(): CIcon = PaletteIcons.artmeshIcon
        fun defaultIcon(): CIcon = PaletteIcons.fileColoredIcon
    }
}
