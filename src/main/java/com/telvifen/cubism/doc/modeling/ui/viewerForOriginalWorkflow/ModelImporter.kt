/*
 * Helpers for bringing files into a model folder and updating the model settings there, with
 * user-facing dialogs for confirmation and errors. replaceModelFiles loads two settings through
 * ModelSetting, copies the selected model's moc, texture and physics files into the temp model's
 * folder, then points the temp setting at them and saves it. importFiles expands folders with
 * listFilesRecursive and hands the flat list to resolveCopyList, which opens the copy dialog in
 * confirmCopyFiles only when some file has no relative path from the folder. mergeModel3Json adds
 * motion3.json references to every model3.json in one folder, and the report and warn methods
 * format translated messages into dialogs.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.doc.model.exporter.ModelSettingFormat
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.UserNotifier
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2.ModelSetting
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.ModalDialog
import com.telvifen.util.FileUtil
import com.telvifen.util.NameUtils
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import app.text.Messages
import java.awt.FlowLayout
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import javax.swing.BorderFactory

/**
 * モデルファイルの取り込み・差し替えなどのヘルパー群。
 */
object ModelImporter {
    /**
     * ファイル名の拡張子を除いた部分を抽出する。
     *
     * @return ファイル名（拡張子なし）。fileName が null の場合は defaultName を返す
     */
    fun fileBaseName(fileName: String?, defaultName: String): String {
        // Backslashes become slashes before the last segment is taken, so
        // "C:\m\hiyori.model3.json" gives "hiyori", the text before the first dot; a name starting
        // with a dot gives an empty string, and defaultName is used only when fileName is null.
        return fileName?.replace("\\", "/")?.substringAfterLast("/")?.substringBefore(".")
            ?: defaultName
    }

    /**
     * [FileUtil.relativePath] による相対パスを返す。
     *
     * @return 相対パス。得られない場合は空文字列
     */
    fun relativePath(srcFile: File, modelFile: File): String {
        // An empty string stands for "no relative path", which resolveCopyList uses as the sign
        // that a file must be copied.
        return FileUtil.relativePath(srcFile, modelFile) ?: ""
    }

    /**
     * ファイル名リストの各名前を [NameUtils.isValidName] で検証し、無効な名前があれば
     * ダイアログを表示する（showDialog = true の場合）。
     *
     * @param names 検証対象のファイル名リスト
     * @param showDialog true のとき無効な名前があればダイアログを表示する
     * @return 入力リストをそのまま返す
     */
    fun checkFileNames(names: List<String>, showDialog: Boolean): List<String> {
        // Duplicated invalid names stay duplicated in the message.
        val errorNames = names.filter { !NameUtils.isValidName(it) }
        if (showDialog && errorNames.isNotEmpty()) {
            // The translated text and the first invalid name are joined directly; later names each
            // follow a line break.
            UUOption.showInformation(Messages.translate("CUB3-1784") + errorNames.joinToString("\n"))
        }
        // The input comes back unchanged whether or not names are invalid, so the result cannot be
        // used to drop bad names.
        return names
    }

    /**
     * tempModelFile のファイルを selectedModelFile のファイルで置き換える。
     * moc / テクスチャ / 物理演算ファイルを差し替え、設定を更新して保存する。
     */
    fun replaceModelFiles(selectedModelFile: File, tempModelFile: File) {
        try {
            // tempFile is a loaded ModelSetting, not a File; its setting is rewritten below and
            // saved last.
            val tempFile = ModelSetting.load(tempModelFile.parentFile, tempModelFile.name)

            val selectedFile = ModelSetting.load(
                selectedModelFile.parentFile,
                selectedModelFile.name
            )
            val tempParentFile = tempModelFile.parentFile
            val tempMocFile = File(tempParentFile, tempFile.setting.fileReferences.mocFileName)
            val tempPhysicsFile =
                tempFile.setting.fileReferences.physicsFileName?.let {
                    File(tempParentFile, it)
                }
            val tempTextureFileList =
                tempFile.setting.fileReferences.textures.map { File(tempParentFile, it) }

            val selectedParentFile = selectedModelFile.parentFile
            val selectedMocFile = File(
                selectedParentFile,
                selectedFile.setting.fileReferences.mocFileName
            )
            val selectedPhysicsFileName = selectedFile.setting.fileReferences.physicsFileName
            // Texture names stay unresolved because each is used against both the selected folder
            // (source) and the temp folder (target).
            val selectedTextureNameList = selectedFile.setting.fileReferences.textures.map { it }
            // Every selected source must exist before any old file is deleted.
            val missingFiles = (listOf(selectedMocFile) + selectedTextureNameList.map { File(selectedParentFile, it) })
                .filter { !it.isFile }
            // The physics file is not part of this check, so a missing physics source does not
            // stop the replacement.
            if (missingFiles.isNotEmpty()) {
                throw FileNotFoundException(missingFiles.joinToString { it.path })
            }
            // Set only by moc and texture copy failures; deletion failures and the physics copy do
            // not touch it.
            var copyFailed = false

            try {
                // File.delete returns false instead of throwing when it cannot delete, and that
                // result is ignored.
                tempMocFile.delete()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            try {
                // The copy keeps the selected moc's file name, which matches the mocFileName
                // written into the setting below.
                val temp = File(tempParentFile, selectedMocFile.name)
                FileUtil.copyFile(selectedMocFile, temp, true)
            } catch (e: Throwable) {
                e.printStackTrace()
                copyFailed = true
            }

            // Old textures are removed first so names the selected model does not use do not
            // linger in the temp folder.
            for (i in tempTextureFileList) {
                try {
                    i.delete()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            for (i in selectedTextureNameList) {
                try {
                    // Despite its name, tempTextureFile is the source in the selected folder;
                    // textureFile is the target in the temp folder.
                    val tempTextureFile = File(selectedParentFile, i)
                    val textureFile = File(tempParentFile, i)
                    FileUtil.ensureDirectory(textureFile)
                    FileUtil.copyFile(tempTextureFile, textureFile, true)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    copyFailed = true
                }
            }

            try {
                tempPhysicsFile?.delete()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            try {
                // With no physics file in the selected setting, !! throws here; it is caught
                // below, leaving the temp model without a physics file while its setting gets the
                // null name.
                val tempFile = File(selectedParentFile, selectedPhysicsFileName!!)
                val file = File(tempParentFile, selectedPhysicsFileName)
                FileUtil.copyFile(tempFile, file, true)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            // The references are rewritten only after copying, so they name the files now in the
            // temp folder.
            tempFile.setting.fileReferences.mocFileName =
                selectedFile.setting.fileReferences.mocFileName
            tempFile.setting.fileReferences.textures =
                selectedFile.setting.fileReferences.textures
            tempFile.setting.fileReferences.physicsFileName =
                selectedFile.setting.fileReferences.physicsFileName
            tempFile.setting.fileReferences.displayName = selectedFile.setting.fileReferences.displayName

            // A failed copy keeps the setting from pointing at files that are not there.
            if (copyFailed) {
                throw IOException("model files not copied")
            }
            // Reached only when the sources existed and every moc and texture copy succeeded.
            tempFile.save(tempModelFile, true)
        } catch (e: Throwable) {
            e.printStackTrace()
            // Files already deleted or copied stay as they are; the user sees only the selected
            // model file's name.
            reportError(selectedModelFile.name)
        }
    }

    /**
     * フラグが立っている場合、22050Hz 16bit stereo のラインを開いて開始し、閉じる。
     * 失敗した場合はエラー内容を標準出力に出す。
     */
    fun probeAudioDevice() {
        // Does nothing unless ResourceUtils.isMacFlagL is true.
        if (!ResourceUtils.isMacFlagL) {
            return
        }

        var displayLine: SourceDataLine? = null
        var format: AudioFormat? = null

        try {
            // Signed 16-bit PCM, 2 channels, so one frame is 2 × 2 = 4 bytes; frame rate equals
            // sample rate, and false means little-endian.
            format = AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                22050.0f,
                16,
                2,
                4,
                22050.0f,
                false
            )
            // getLine throws when no matching line is available; the exception is printed by the
            // catch below.
            displayLine = AudioSystem.getLine(DataLine.Info(SourceDataLine::class.java, format))!! as SourceDataLine
            displayLine.open(format)
            displayLine.start()
        } catch (e: Exception) {
            println("error: $e")
        } finally {
            // The line is opened, started and closed again with no data written; when the
            // AudioFormat constructor fails, format stays null and no close is tried.
            if (format != null) {
                displayLine?.close()
            }
        }
    }

    /**
     * 指定ファイルが起点。
     * 指定ファイルがディレクトリの場合はそのディレクトリ配下の全ファイルを再帰的に返す。
     * ファイルの場合はそのまま1件のリストを返す。
     */
    fun listFilesRecursive(srcFile: File): List<File> {
        val files = mutableListOf<File>()
        if (srcFile.isDirectory) {
            // A directory whose listing fails (null) adds nothing; folders themselves never appear
            // in the result, only the files beneath them.
            val listFiles = srcFile.listFiles() ?: return files
            for (i in listFiles) {
                files.addAll(listFilesRecursive(i))
            }
        } else {
            // A path that is not a directory, even one that does not exist, is returned as a
            // single entry.
            files.add(srcFile)
        }
        return files
    }

    /**
     * fileList の中に modelFile からの相対パスが得られないファイルがあれば、
     * コピー確認ダイアログを表示してコピー後のファイルのリストを返す。
     * なければ fileList をそのまま返す。
     *
     * @param modelFile コピー先の基準となるファイル
     * @param fileList 対象ファイルのリスト
     * @param moveTopName コピー先のサブフォルダ名。空の場合は拡張子でフォルダを振り分ける
     * @return ファイルのリスト
     */
    fun resolveCopyList(
        modelFile: File,
        fileList: List<File>,
        moveTopName: String = ""
    ): List<File> {
        // Each path is taken from modelFile to the source file.
        val relativePathList = fileList.map { srcFile ->
            ModelImporter.relativePath(modelFile, srcFile)
        }
        // One file without a relative path sends the whole list, including files already inside,
        // to the dialog; an empty list is returned as is.
        return if (relativePathList.contains("")) {
            confirmCopyFiles(modelFile, fileList.toMutableList(), moveTopName)
        } else {
            fileList
        }
    }

    /**
     * 未登録ファイルのコピー確認ダイアログ
     */
    private fun confirmCopyFiles(
        flieName: File,
        dropList: List<File>,
        moveTopName: String
    ): List<File> {
        // Filled only by the OK handler, so after cancel the returned list is empty.
        val listFileNameList = mutableListOf<File>()
        var index = 0
        val messageList = mutableListOf<String>()
        for (file in dropList) {
            // At most six paths are listed, then one translated line with the rest: 10 files give
            // six paths and a count of 4.
            if (index > 5) {
                messageList.add(
                    String.format(
                        Messages.translate("CUB3-2796"),
                        (dropList.size - index)
                    )
                )
                break
            }
            // canonicalPath can throw IOException, which is not caught in this method.
            messageList.add(file.canonicalPath)
            index++
        }

        val dialog = ModalDialog(Messages.translate("CUBI-0003"))
        val title = CLabel(Messages.translate("CUB3-2797"))
        val header = CLabel(Messages.translate("CUB3-2798"))

        val vbox = CVBox().apply {
            +CSpacer()
            +CHBox().apply {
                jComponent.layout = FlowLayout(FlowLayout.LEFT)
                +CSpacer()
                +title
            }
            messageList.forEach {
                +CHBox().apply {
                    jComponent.layout = FlowLayout(FlowLayout.LEFT)
                    jComponent.border = BorderFactory.createEmptyBorder(1, 0, 1, 0)
                    +CLabel(it).apply {
                        margin = CInsets(0, 30, 0, 0)
                    }
                }
            }
            +CHBox().apply {
                jComponent.layout = FlowLayout(FlowLayout.LEFT)
                +CSpacer()
                +header
            }
            +CSpacer()
        }
        dialog.addWidget(vbox)

        // With an empty moveTopName the target folder follows the lower-cased suffix: pose3.json
        // to the folder root, exp3.json to expressions/, the ViewerConstants.defaultPath suffix to
        // motions/.
        dialog.setOkHandler {
            for (dropFile in dropList) {
                for (file in listFilesRecursive(dropFile)) {
                    val dir = if (moveTopName.isEmpty()) {
                        when {
                            file.canonicalPath.lowercase(Locale.getDefault())
                                .endsWith(".pose3.json") -> ""

                            file.canonicalPath.lowercase(Locale.getDefault())
                                .endsWith(".exp3.json") -> "expressions/"

                            file.canonicalPath.lowercase(Locale.getDefault())
                                .endsWith(".${ViewerConstants.defaultPath}") -> "motions/"

                            else -> {
                                AppLogger.error("not supported : " + file.canonicalPath)
                                // Skips only this file and goes on with the next file from the
                                // same drop entry.
                                continue
                            }
                        }
                    } else {
                        "$moveTopName/"
                    }

                    // flieName is used as the parent directory, so importFiles' "folder/."
                    // resolves to the folder itself; only the file name is kept, so same-named
                    // sources overwrite each other, and a copyTo exception leaves the handler.
                    listFileNameList += file.copyTo(
                        File(flieName.canonicalPath, dir + file.name),
                        true
                    )
                }
            }
        }

        // Every shown line, the count line included, is logged before the error dialog.
        dialog.setCancelHandler {
            for (s in messageList) {
                AppLogger.error("file not loaded : $s")
            }
            UUOption.showError(
                Messages.translate("CUB3-2799"),
                Messages.translate("CUB3-2800")
            )
        }

        dialog.open(boundsKey = BoundsKeyManager.BoundsKey.OWViewerUtils)

        return listFileNameList
    }

    /**
     * モデルのフォルダ [modelFolder] にファイルを取り込む。フォルダは中のファイルに展開し、
     * フォルダの外のファイルは確認のうえ写す ([resolveCopyList])。
     *
     * @return 取り込んだファイル (フォルダの中にあるもの)
     */
    fun importFiles(modelFolder: File, files: List<File>, moveTopName: String = ""): List<File> =
        // The folder is named through a child entry, so both the relative-path check and the copy
        // target resolve to the folder itself.
        resolveCopyList(File(modelFolder, "."), files.flatMap { listFilesRecursive(it) }, moveTopName)

    /**
     * 取り込んだファイルの名前 (モデルのフォルダからの相対パス) を確かめ、使えない名前があれば知らせる。
     */
    fun finish(names: List<String>, showDialog: Boolean) {
        // The returned list is discarded; only the dialog effect is used.
        checkFileNames(names, showDialog)
    }

    /**
     * [model3Folder] の各 model3.json に、[motion3Folder] の下の motion3.json を加えて保存する。
     * グループは [motion3Folder] の直下なら名前なし、サブフォルダならその名前。すでにあるモーションは加えない。
     */
    fun mergeModel3Json(model3Folder: File, motion3Folder: File) {
        // Motion files are found at any depth, matched case-insensitively by suffix.
        val motions = listFilesRecursive(motion3Folder).filter { it.name.lowercase(Locale.getDefault()).endsWith(".motion3.json") }
        // Only direct children of model3Folder are read; a failed listing gives no models.
        val models = model3Folder.listFiles()?.filter { it.isFile && it.name.lowercase(Locale.getDefault()).endsWith("." + ViewerConstants.model3Extension) }.orEmpty()
        for (modelFile in models) {
            try {
                val setting = ModelSetting.load(modelFile.parentFile, modelFile.name)
                val refs = setting.setting.fileReferences
                // A missing motions map is created and stored on the references so the save writes
                // it.
                val groups = refs.motions ?: LinkedHashMap<String?, List<ModelSettingFormat.MotionRef?>?>().also { refs.motions = it }
                for (motion in motions) {
                    // Relative to the model3.json, also when the motions lie beside its folder
                    // ("../motions/idle.motion3.json"); absolute only across drives.
                    val path = motion.absoluteFile.relativeToOrNull(modelFile.absoluteFile.parentFile)
                        ?.path?.replace(File.separatorChar, '/') ?: motion.absolutePath
                    // A motion directly under motion3Folder gets the empty-string group; one in
                    // walk/fast gets "walk/fast".
                    val groupName = motion.parentFile.relativeTo(motion3Folder).path.replace(File.separatorChar, '/')
                    val list = groups[groupName].orEmpty()
                    // The check is per group and by exact path string, so the same file can still
                    // be added to another group.
                    if (list.any { it?.file == path }) continue
                    groups[groupName] = list + ModelSettingFormat.MotionRef().also { it.file = path }
                }
                // The model is saved even when no motion was added.
                setting.save(modelFile, true)
            } catch (e: Exception) {
                AppLogger.error("model3.json not merged : $modelFile", e)
                // A failing model is logged and reported, and the loop goes on with the next one.
                reportError(modelFile.name)
            }
        }
    }

    /** 見つからなかったファイル1つを知らせる */
    fun showMissingFile(path: String) = UserNotifier.showMissingFiles(listOf(path))

    /** 読み込めなかったファイルの一覧を知らせる */
    fun showLoadErrors(message: String) = reportError(message)

    /** moc3 のデータが壊れているのを知らせる */
    fun reportInconsistency(fileName: String) = reportError(fileName)

    /**
     * srcPath を埋め込んだメッセージを警告ダイアログで表示する。
     */
    fun warnUnsupported(srcPath: String) {
        // The path fills the translated template; the second translation is the dialog title.
        UUOption.showWarning(
            String.format(Messages.translate("CUB3-3035"), srcPath),
            Messages.translate("CUB3-2800")
        )
    }

    /**
     * error を埋め込んだメッセージをエラーダイアログで表示する。
     */
    fun reportError(error: String) {
        // Used for every error report here, so the argument may be a file name or a whole message.
        UUOption.showError(
            String.format(Messages.translate("CUB3-3036"), error),
            Messages.translate("CUB3-2800")
        )
    }
}
