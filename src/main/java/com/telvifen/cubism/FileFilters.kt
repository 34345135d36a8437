/*
 * Supplies the file dialogs' filter that accepts only files ending in xml.
 */
package com.telvifen.cubism

import com.telvifen.ui.window.ExtensionFileFilter

/**
 * ファイルダイアログのフィルタ。
 */
object FileFilters {
    fun xmlFilter(): ExtensionFileFilter = ExtensionFileFilter("XML (*.xml)", "xml", "xml")
}
