package com.telvifen.cubism.doc.modeling.ui.template.chooser

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.modeling.ui.template.chooser.config.TemplateDirectories
import java.io.File

/**
 * テンプレートの一覧: the model files in the template folder and its subfolders, sorted by path, read
 * once and kept until [Cache.clear].
 */
object TemplateCatalog {
    /**
     * The first call scans the folder, and later calls reuse that list until Cache.clear.
     */
    fun entries(): List<File> = Cache.entries ?: scan(TemplateDirectories.primaryDir()).also { Cache.entries = it }

    private fun scan(dir: File): List<File> =
        if (!dir.isDirectory) emptyList()
        else dir.walkTopDown().filter { it.isFile && it.extension.equals(AppContext.modelExtension(), true) }
            .sortedBy { it.path.lowercase() }.toList()

    object Cache {
        // Volatile, so a clear made on one thread is seen by a scan on another.
        @Volatile
        internal var entries: List<File>? = null

        /** 次の一覧でフォルダを読み直す */
        fun clear() {
            entries = null
        }
    }
}
