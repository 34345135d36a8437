/*
 * Supplies the folder icon for setting groups in the settings tree. It builds the icon through the
 * HiDPI helper once, on first use.
 */
package icon

import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon

/**
 * 設定ツリーのアイコン
 */
object IconProvider {
    private val settingIcon: CIcon by lazy {
        HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Folder-Colored_16x16_Default.png"))
    }

    /** 設定のまとまりを表すアイコン (フォルダのアイコン) */
    fun settingIcon(): CIcon = settingIcon
}
