package com.telvifen.cubism.doc.animation.movie.res

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.FileUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UiThreads
import java.io.File
import java.nio.file.Paths
import jp.lanlanex.framework.exception.CanceledException
import jp.lanlanex.movie.res.FileResolverBase
import jp.lanlanex.util.AppDirs
import jp.lanlanex.util.PathUtil

class FileResolver : FileResolverBase() {
    /**
     * The root directory that relative paths are computed from.
     */
    var rootDir: File? = null
    var documentFile: File? = null
        private set
    /**
     * Whether it has been decided to skip all.
     * If skipped, skip all the subsequent files.
     */
    var skipAll = false
    /**
     * Key: parent path of the missing file
     * Value: directory path where it was recovered
     */
    val recoveredPaths = hashMapOf<String, String>()
    var replaceAllowed = true


    override fun setRootDirectory(rootDir: File) {
        try {
            // A canonical root lets segment comparison in relativePath ignore "." and "..". If
            // canonicalisation fails, the raw path is kept.
            this.rootDir = rootDir.canonicalFile
        } catch (e: Exception) {
            e.printStackTrace()
            this.rootDir = rootDir
        }
    }


    override fun setDocument(documentFile: File) {
        try {
            this.documentFile = documentFile.canonicalFile
        } catch (e: Exception) {
            e.printStackTrace()
            this.documentFile = documentFile
        }
    }

    /**
     * Resolves relative paths.
     * First the path relative to the document is tried, then the file specified by [saveFile].
     * If neither exists,
     * It will handle some special cases (restored recently...).
     * If it is impossible to supplement, specify the file, open the dialog, and display the file chooser.
     * The path selected by the user is retested, and the result is returned.
     *
     * @param saveFile Original file (specified at save time)
     * @return Resolved File
     */
    override fun resolve(saveFile: File?): File {
        val main = AppSetting.appCtrl?.mainFrameCtrl?.mainFrame

        try {
            // The document's folder stands in for rootDir, so a file saved beside the document is
            // found after both are moved together. Any failure here falls through to the saved
            // absolute path.
            val relativePath = relativePath(rootDir, saveFile!!)
            val relativeFile = File(documentFile?.parentFile, relativePath)
                .canonicalFile

                if(relativeFile.exists()) {
                    return relativeFile
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Lookup order is: relative to the document, the saved absolute path, a recently recovered
        // folder, and finally asking the user.
        val currfile = saveFile!!

        if (currfile.exists())  {
            return currfile
        }

        val fileName = FileUtil.getFileName(currfile)

        // Check if it has been restored recently.
        try {
            // The recovered-folder map is only consulted when PathUtil.findFile returns non-null
            // for the saved path.
            val found: File? = PathUtil.findFile(currfile)
            if (found != null) {
                val savedParentKey = FileUtil.getParentPath(currfile)

                // Keyed by the saved parent folder, so once one file from a folder is located, its
                // siblings resolve to the same new folder without a prompt.
                val recoveredParentDir = recoveredPaths[savedParentKey]

                if (null != recoveredParentDir) {
                    val candidate = File(recoveredParentDir, fileName)

                    if (candidate.exists()) {
                        System.out.printf("recovered\t\t\t\t\t@@CFileResolver\n")
                        System.out.printf("  from : %s\n", FileUtil.getPathText(currfile))
                        System.out.printf("  to   : %s\n", candidate.absolutePath)

                        return candidate
                    }
                }
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // On macOS with this flag, a path lacking a leading slash is returned as absolute, so the
        // caller still gets a rooted path for a file it will treat as missing.
        val notFoundFile = if (ResourceUtils.isMacFlagM
            && !currfile.path.startsWith('/')
        )
            File("/" + FileUtil.getPathWithoutRoot(currfile))
        else
            currfile


        // If you have chosen to skip all, then this is not part of the check!
        if (skipAll) {
            System.out.printf(
                "not found & skip all recovered %s\t\t\t\t\t@@CFileResolver\n",
                FileUtil.getPathText(currfile)
            )
            return notFoundFile
        }

        // The dialog is shown again until the user picks an existing file, skips or cancels. A
        // dismissed chooser and a nonexistent selection both loop back.
        while (true) {
            when (
                MissingFileDialog.showChoiceDialog(
                main?.jFrame,
                Messages.translate("CUBI-0003"),
                buildMissingFileMessage(currfile)
                        + if (replaceAllowed) "" else Messages.translate("CUB3-1254"),
                replaceAllowed
            )) {
                MissingFileDialog.MissingFileChoice.REPLACE -> {
                    // Display the file selection dialog on the UI thread
                    val path: File? = UiThreads.invokeAndReturn {
                        val chooser = FileChooser.newChooser()

                        @Suppress("KotlinConstantConditions")
                        try {
                            val dir = documentFile
                                ?: File(".")

                            chooser.currentDirectory = dir
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        chooser.setDialogMessage(formatNotFoundMessage(currfile))

                        val fs =  AppContext.getFilters(currfile)

                        val f =  if (fs.isNotEmpty()) {
                            fs[0]
                        } else {
                            chooser.getAllFilters()[0]
                        }

                        chooser.setFilters(fs.toTypedArray())

                        chooser.setSelectedFile(File(""))
                        chooser.setFileFilter(f)

                        // Files with an extension use the save-style dialog, so a name can be
                        // typed even if it is not in the current folder.
                        return@invokeAndReturn if (PathUtil.getExtension(currfile).isNotBlank()) {
                            chooser.showSaveDialog(main?.jFrame)
                        } else {
                            chooser.showOpenDialog(main)
                        }
                    }

                    if (path == null) {
                        continue
                    }
                    if (path.exists()) {
                        val savedParentKey = FileUtil.getParentPath(currfile)

                        // The folder of the chosen file is remembered for the saved parent path,
                        // and later lookups use it.
                        val recoveredParentDir = PathUtil.findFile(path).absolutePath
                        recoveredPaths[savedParentKey] = recoveredParentDir

                        return path
                    } else {
                        // Retry
                    }
                }

                MissingFileDialog.MissingFileChoice.SKIP -> return notFoundFile
                MissingFileDialog.MissingFileChoice.SKIP_ALL -> {
                    skipAll = true
                    return notFoundFile
                }

                // Cancel aborts the whole load instead of returning a file.
                MissingFileDialog.MissingFileChoice.CANCEL -> throw CanceledException()

                else -> throw RuntimeException("Illegal state :_")
            }
        }
    }

    /**
     * Generates a message to be displayed when a file is not found.
     * @param path File path
     * @return Message
     */
    private fun buildMissingFileMessage(path: File): String {
        val message1 = Messages.translate("MOVI-0088")

        val args =  FileUtil.getFileName(path)

        return String.format(message1, args) + Messages.translate("MOVI-0089")
    }

    private fun formatNotFoundMessage(path: File): String {
        val message = Messages.translate("MOVI-0087")
        val args =  FileUtil.getFileName(path)

        return String.format(message, args)
    }

    companion object {
        private val KEY_FILE_RESOLVER = "KEY_FILE_RESOLVER"

        val keyFileResolver: String
            get() = KEY_FILE_RESOLVER

        /**
         * Generate a relative path from an absolute path.
         *
         * @param rootDir Original root directory
         * @param targetFile Target file
         *
         * @return Generated relative path
         */
        fun relativePath(
            rootDir: File?,
            targetFile: File
        ): String {
            val target = FileUtil.getPathWithoutRoot(targetFile)
            val targetPaths = target.split('/')

            if(rootDir == null) {
                // With no root, only the file name is kept, so the file is looked for directly
                // beside the document.
                return targetPaths.last()
            }

            if (AppDirs.hasDriveRoots()) {
                val rootDirRoot: String? = rootOf(rootDir)
                val targetRoot: String? = rootOf(targetFile)

                // On systems with drive letters, no relative path can cross drives, so only the
                // name is kept.
                if (rootDirRoot != targetRoot)  {
                    return targetFile.name
                }
            }

            val rootPaths = FileUtil.getPathSegments(rootDir).toMutableList()
            // The last root segment is dropped, so paths are computed from its parent. For
            // example, root segments a/b/c become a/b.
            rootPaths.removeAt(rootPaths.size - 1)

            var title = ""
            var count = 0

            // The loop counts how many root segments remain after the first mismatch. With root
            // a/b (after the drop) and target a/x/f.png, "a/" matches and then b differs, so count
            // is 1.
            for ((i, dir) in rootPaths.withIndex()) {
                if (i >= targetPaths.size) {
                    count = rootPaths.size - i

                    break
                }

                if (dir != targetPaths[i]) {
                    count = rootPaths.size - i

                    break
                }

                title += "$dir/"
            }

            var relativePath = ""
            // One "../" is added per unmatched root segment. Completing the example gives
            // "../x/f.png". When every root segment matches, count stays 0 and only the common
            // prefix is removed.
            for (i in 0 until count) {
                relativePath += "../"
            }

            relativePath += target.substring(title.length)

            return relativePath
        }

        /**
         * Retrieves the root directory from the file path using Path.getRoot().
         */
        private fun rootOf(file: File): String {
            val root = Paths.get(file.absolutePath).root

            return root.toString()
        }
    }
}
