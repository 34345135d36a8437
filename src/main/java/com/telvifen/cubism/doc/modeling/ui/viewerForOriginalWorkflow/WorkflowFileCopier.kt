/*
 * Copies a directory tree to a new location only when the source exists and the target does not
 * yet exist. Files are visited through FileUtil.forEachFile, and each path is moved from the old
 * root to the new one. Files whose names contain a locale setting key are skipped.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import app.text.LocaleUtil
import com.telvifen.util.FileUtil
import java.io.File

object WorkflowFileCopier {

    /**
     * The keys are matched as substrings of file names, not as whole names.
     */
    private val excludedNames = arrayListOf(
        LocaleUtil.Target2.EDITOR.settingKey,
        LocaleUtil.Target2.VIEWER.settingKey
    )

    fun copyDirectory(oldPath: String, newPath: String) {
        val oldDir = File(oldPath)
        val newDir = File(newPath)
        if (!shouldCopy(oldDir, newDir)) {
            return
        }
        copyFiles(oldDir, newDir)
    }

    /**
     * An existing target is never copied into, so files already there are not written over.
     */
    private fun shouldCopy(oldDir: File, newDir: File): Boolean {
        if (!oldDir.exists()) {
            return false
        }
        if (newDir.exists()) {
            return false
        }
        return true
    }

    private fun copyFiles(oldDir: File, newDir: File) {
        if (!oldDir.exists()) {
            return
        }

        FileUtil.forEachFile(oldDir) { file ->
            val path = replacePathPrefix(oldDir, newDir, file.path)
            // Files whose names contain one of the excluded keys are not copied
            val isExcluded = excludedNames.any { file.name.contains(it) }
            if (!isExcluded) {
                // Without overwrite, copyTo throws if the target file exists, and it creates any
                // missing parent directories.
                file.copyTo(File(path))
            }
        }
    }

    /**
     * Every occurrence of the old root's absolute path is replaced; for example, with old root
     * /a/old and new root /b/new, the path /a/old/x.txt becomes /b/new/x.txt.
     */
    private fun replacePathPrefix(oldDir: File, newDir: File, path: String): String {
        return path.replace(oldDir.absolutePath, newDir.absolutePath)
    }
}
