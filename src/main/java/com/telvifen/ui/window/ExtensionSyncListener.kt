/*
 * Keeps the file name in a SizedFileChooser in step with the chosen filter's extension. On each
 * property change it reads the typed file name from the chooser UI and asks the filter for its
 * extension, from either an ImageFileFilter or an ExtensionFileFilter. When the name lacks that
 * extension, it replaces the name's last suffix and selects the resulting file in the current
 * directory. A missing piece, such as no name, no directory or no String extension, leaves the
 * selection unchanged.
 */
package com.telvifen.ui.window

import com.telvifen.ui.swingImpl.SizedFileChooser
import com.telvifen.util.log.AppLogger
import jp.lanlanex.io.ImageFileFilter
import jp.lanlanex.util.FileUtil
import jp.lanlanex.util.ReflectUtils
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.io.File
import javax.swing.plaf.basic.BasicFileChooserUI

class ExtensionSyncListener(private val fileChooser: SizedFileChooser) :
    PropertyChangeListener {
    override fun propertyChange(evt: PropertyChangeEvent) {
        val filter = fileChooser.getFileFilter()
        val ui = fileChooser.getUI()
        val fileName: String? = if (ui is BasicFileChooserUI) {
            ui.getFileName()
        } else {
            // BasicFileChooserUI以外はリフレクションでファイル名を取得
            try {
                // Any exception here, including a missing method, a null result or a non-String
                // value, is printed and turns into a null name, which ends the handler below.
                ReflectUtils.callMethod<Any?>(ui, "getFileName")!! as String
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        val dir = fileChooser.getCurrentDirectory()
        // 現状
        // 1. ImageFileFilter
        // 2. ExtensionFileFilter
        val extension: Any? = when (filter) {
            is ImageFileFilter -> {
                filter.extension
            }

            is ExtensionFileFilter -> {
                filter.defaultExtension
            }

            else -> {
                // Other filters are logged, and extension becomes whatever error returns, so no
                // rename follows unless that is a String.
                AppLogger.instance.error("not supported : " + filter.javaClass)
            }
        }

        if (extension is String) {
            if (null == fileName) return
            if (null == dir) return
            // When the name already carries the extension nothing changes; if this listener also
            // hears selected-file changes, this return keeps the setSelectedFile call below from
            // repeating.
            if (FileUtil.hasExtension(fileName, extension)) return

            // FileUtil.hasExtension gets the raw value, while the new name is built with a
            // dot-prefixed one: "png" and ".png" both give ".png".
            val ext2: String =
                if (extension.startsWith(".")) {
                    // そのまま
                    extension
                } else {
                    "." + extension
                }

            // Drops everything after the last dot: "a.b.txt" with ".png" becomes "a.b.png", and
            // "photo" becomes "photo.png".
            val newFileName = fileName.substringBeforeLast(".") + ext2
            // The new file lies in the chooser's current directory.
            val file = File(dir, newFileName)
            // 同期実行
            fileChooser.setSelectedFile(file)
        }
    }
}
