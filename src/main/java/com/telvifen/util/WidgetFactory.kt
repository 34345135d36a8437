package com.telvifen.util

import com.telvifen.ui.control.CButton

/**
 * 共通部品の生成
 */
object WidgetFactory {
    /** 何も描かない透明なボタン (初期フォーカスの受け皿など) */
    fun createTransparentButton(): CButton = GuiUtils.createTransparentButton()
}
