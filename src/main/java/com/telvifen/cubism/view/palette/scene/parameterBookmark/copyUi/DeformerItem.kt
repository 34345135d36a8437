package com.telvifen.cubism.view.palette.scene.parameterBookmark.copyUi

import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CBorder
import javax.swing.BorderFactory

/**
 * ラベルのコピーのダイアログの行の枠。
 */
object DeformerItem {
    /** 行の下の区切り線（行は隙間なく縦に並ぶので、下の辺だけに引く） */
    fun createBorder(): CBorder =
        CBorder.wrapBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, FlatLaFCommon.theme.separatorColor()))!!
}
