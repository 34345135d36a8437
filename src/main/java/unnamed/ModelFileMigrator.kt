/*
 * Copies configuration entries from an old settings directory into a new one, then renames legacy
 * files in the destination. migrate first checks needsMigration: the copy happens only when the
 * source exists and the destination has none of the protected top-level entries. The copy visits
 * the files under each protected source entry, skips editor/viewer-keyed and dialog_setting paths,
 * and maps each path to the destination by replacing the source prefix. The rename pass then runs
 * over the destination.
 */
package unnamed

import app.text.LocaleUtil
import com.telvifen.cubism.doc.modeling.ui.template.chooser.config.TemplateDirectories
import com.telvifen.util.FileUtil
import java.io.File

/**
 * モデルファイル移行時にプロパティファイル等の設定ファイルをコピーする。
 */
object ModelFileMigrator {
    private val PROPERTY_EXTENSION = ".property"
    private val TMP_PROPERTY_DIR = ".tmp/property"
    private val TEST_DIR = ".tmp/test"
    private val WORKSPACE_DIR = ".tmp/workspace"
    private val SETTINGS_DIR = "settings"
    private val LIBRARY_DIR = "library"
    private val TEMPLATE_DIR_PRIMARY = TemplateDirectories.primaryDirName()
    private val TEMPLATE_DIR_SECONDARY = TemplateDirectories.secondaryDirName()
    /**
     * These names serve twice: they are the top-level entries that get copied, and finding any of
     * them in the destination marks it as already migrated.
     */
    private val PROTECTED_NAMES = arrayListOf(
        PROPERTY_EXTENSION,
        TMP_PROPERTY_DIR, TEST_DIR, WORKSPACE_DIR, SETTINGS_DIR, LIBRARY_DIR,
        TEMPLATE_DIR_PRIMARY, TEMPLATE_DIR_SECONDARY
    )
    /**
     * Pairs of old and new file names, applied only after the copy.
     */
    private val RENAMED_FILES = arrayListOf(
        Pair("shortcut30.xml", "shortcut40.xml"),
        Pair("physics_preset30.xml", "physics_preset40.xml")
    )
    /**
     * Files whose names contain either setting key are not copied.
     */
    private val MODE_NAMES = arrayListOf<String>(
        LocaleUtil.Target2.EDITOR.settingKey,
        LocaleUtil.Target2.VIEWER.settingKey
    )

    /**
     * プロパティファイルをコピー。すでに移行されている場合や、プロパティファイルが存在しない場合はなにもしない。
     *
     * @param fromDir 移行元ディレクトリ
     * @param toDir 移行先ディレクトリ
     */
    fun migrate(fromDir: String, toDir: String) {
        val from = File(fromDir)
        val to = File(toDir)
        if (!needsMigration(from, to)) return

        copyConfigFiles(from, to)
        renameLegacyFiles(to)
    }

    /**
     * プロパティファイルのディレクトリが存在するか
     */
    private fun needsMigration(from: File, to: File): Boolean {
        if (!from.exists()) return false

        // すでに存在していたらコピーしない
        val exists = !(!to.exists() || !to.isDirectory)
        if (exists) {
            val files = to.listFiles()
            // For example, if the destination already holds "settings", the absolute path of that
            // child equals to/settings and migration is skipped.
            for (file in files!!) {
                for (filename in PROTECTED_NAMES) {
                    val path = to.absolutePath + File.separator + filename
                    if (file.absolutePath == path) {
                        return false
                    }
                }
            }
        }
        return true
    }

    private fun copyConfigFiles(from: File, to: File) {
        val entries = ArrayList<File>()
        for (path in PROTECTED_NAMES) {
            entries.add(File(from.path + File.separator + path))
        }
        for (dir in entries) {
            if (!dir.exists()) continue
            FileUtil.forEachFile(dir) { entry ->
                // editor viewer配下はコピーしない
                for (mode in MODE_NAMES) {
                    // return@forEachFile skips only the current entry, not the remaining files.
                    if (entry.name.contains(mode)) return@forEachFile
                }
                // dialog_settingはコピーしない
                val path = entry.parent
                // Matches "dialog_setting" anywhere in the parent path, not only as a directory
                // name.
                if (path.contains("dialog_setting")) return@forEachFile

                val tmpPath = entry.path
                val rebasedPath = rebaseFilePath(from, to, tmpPath)

                // Kotlin's copyTo creates missing parent directories and throws if the target
                // already exists, because overwrite is false by default.
                entry.copyTo(File(rebasedPath))
            }
        }
    }

    private fun renameLegacyFiles(root: File) {
        val entries = ArrayList<File>()
        for (path in PROTECTED_NAMES) {
            entries.add(File(root.path + File.separator + path))
        }
        val legacyFiles = RENAMED_FILES.map { it.first }
        for (dir in entries) {
            if (!dir.exists()) continue
            FileUtil.forEachFile(dir) { entry ->
                val path = entry.path
                val name = entry.name

                // Only exact file-name matches are renamed, within the destination tree.
                if (legacyFiles.contains(name)) {
                    val renamed = applyLegacyRename(path)
                    entry.renameTo(File(renamed))
                }
            }
        }
    }

    private fun rebaseFilePath(from: File, to: File, entryPath: String): String {
        val legacyPath = from.absolutePath
        val revisedPath = to.absolutePath
        // For example, with from /old and to /new, /old/settings/a.xml becomes
        // /new/settings/a.xml.
        return entryPath.replace(legacyPath, revisedPath)
    }

    private fun applyLegacyRename(entryPath: String): String {
        for (pair in RENAMED_FILES) {
            // The first pair whose old name appears in the path wins; for example,
            // .../shortcut30.xml becomes .../shortcut40.xml.
            if (entryPath.contains(pair.first)) {
                return entryPath.replace(pair.first, pair.second)
            }
        }
        assert(false)
        return entryPath
    }
}
