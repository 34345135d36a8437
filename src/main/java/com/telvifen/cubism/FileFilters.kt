package com.telvifen.cubism

import com.telvifen.ui.window.ExtensionFileFilter

/**
 * ファイルダイアログのフィルタ。
 */
object FileFilters {
    val instance get() = this

    fun xmlFilter(): ExtensionFileFilter = ExtensionFileFilter("XML (*.xml)", "xml", "xml")
}
