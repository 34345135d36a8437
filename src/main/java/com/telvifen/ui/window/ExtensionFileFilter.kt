/*
 * Accepts files for a Swing file chooser by name suffix, or by delegating to an existing
 * FileFilter, and carries an extension for callers to append. Both constructors build the matcher
 * lambda once, and accept just runs it. The default extension is stored with a leading dot, or as
 * null.
 */
package com.telvifen.ui.window

import java.io.File
import javax.swing.filechooser.FileFilter

/**
 * 拡張子を指定してファイルをフィルターする　FileFilter
 */
class ExtensionFileFilter : FileFilter {
    private val description: String

    /**
     * マッチャー
     */
    val matcher: (File) -> Boolean

    /** 添加的扩展名 */
    val defaultExtension: String?

    /**
     * @param extensions
     * 2つ以上ある場合は[|]で連結して渡して下さい
     * ["png|jpeg"]
     *
     */
    constructor(filterText: String, extensions: String, defaultExtension: String) {
        this.description = filterText

        // Splitting "png|jpeg" gives ["png", "jpeg"], which become ".png" and ".jpeg"; entries
        // that already start with a dot stay as they are.
        val listRaw = extensions.split("|")
        val filter =
            listRaw.map { if (it.startsWith(".")) it else ".$it" }
        // Directories always pass, so the chooser can still open folders.
        matcher = { file: File ->
            if (file.isDirectory) {
                true
            } else {
                // The suffix test is case sensitive: with ".png", "a.png" passes and "a.PNG" does
                // not.
                filter.any { file.name.endsWith(it) }
            }
        }
        this.defaultExtension = defaultExtension.withLeadingDot()
    }

    /**
     * @param defaultExtension
     * 選択時に補完される拡張子
     * でも[.]が自動で付きます
     */
    constructor(javaFilter: javax.swing.filechooser.FileFilter, defaultExtension: String? = null) {
        this.description = javaFilter.description
        matcher = { file: File -> javaFilter.accept(file) }
        this.defaultExtension = defaultExtension.withLeadingDot()
    }

    override fun accept(f: File): Boolean {
        return matcher(f)
    }

    override fun getDescription(): String {
        return description
    }

    /**
     * "png" becomes ".png", ".png" stays as it is, and null stays null.
     */
    private fun String?.withLeadingDot(): String? {
        return when {
            this == null -> null
            startsWith(".") -> this
            else -> ".$this"

        }

    }
}
