/*
 * Shows a modal dialog that lets the user export motion tracks of scene documents as motion files,
 * then runs the export with the chosen settings. All controls are fields of this singleton, so
 * their state carries over between openings, and every choice is stored in UUConfig and restored
 * when the dialog is built. After the user confirms, resolveExport reads those same controls and
 * passes them to MotionExporter. The result is written either to one file picked by the user
 * (saveMotionFile) or to one file per scene in a chosen folder (writeMotionFile). Each written
 * path is then broadcast through MotionFileExportHandler.
 */
package com.telvifen.cubism.doc.animation.io

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.io.MotionExporter.Result as MotionExportResult
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.webSocket.fileExport.MotionFileExportHandler
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.type.CSize
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.FileChooser
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.FileUtil
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import com.telvifen.util.listOrNullIfEmpty
import com.telvifen.util.log.AppLogger
import java.io.File
import java.nio.file.Files
import javax.swing.JOptionPane

object Motion3ExportDialog {

    /**
     * One-shot notice flag: it is set from outside through setWarningShown, shown once after a
     * successful write, and then cleared.
     */
    private var warningShown = false

    fun setWarningShown(shown: Boolean) {
        warningShown = shown
    }

    /**
     * A single exporter instance, shared by every call to resolveExport.
     */
    private val exporter = MotionExporter()

    // --- GUI ---
    private val buttonGroup = CButtonGroup()
    /**
     * The three radios share buttonGroup, and each one stores its own code in exportScene: 0 for
     * track, 1 for single, 2 for batch.
     */
    private val singleRadio = CRadioButton(Messages.instance.translate("CUBI-0288"))
    private val trackRadio = CRadioButton(Messages.instance.translate("CUBI-0287"))
    private val batchRadio = CRadioButton(Messages.instance.translate("CUB3-3106"))
    private val workspaceCheck = CCheckBox(Messages.instance.translate("CUBI-0254"))
    /**
     * The order of the items matters, because resolveExport passes the raw selectedIndex as
     * includeParameter rather than the item text.
     */
    private val paramCombo: CComboBox<String> = CComboBox(listOf(
        Messages.instance.translate("CUBI-0278"),
        Messages.instance.translate("CUBI-0279"),
        Messages.instance.translate("CUBI-0280"),
        Messages.instance.translate("CUBI-0281"),
        Messages.instance.translate("CUB3-3175"),
        Messages.instance.translate("CUBI-0277")
    ))
    /**
     * As with paramCombo, the index order here is what the exporter receives as
     * includePartsVisible.
     */
    private val partCombo: CComboBox<String> = CComboBox(listOf(
        Messages.instance.translate("CUBI-0282"),
        Messages.instance.translate("CUBI-0283"),
        Messages.instance.translate("CUBI-0284"),
        Messages.instance.translate("CUBI-0285"),
        Messages.instance.translate("CUBI-0277")
    ))
    private val defaultIndex: Int = partCombo.items.indexOf(Messages.instance.translate("CUBI-0282"))
    /**
     * The opacity, lipsync and eyeblink combos share one three-item layout, and their selected
     * index is passed through unchanged.
     */
    private val opacityCombo: CComboBox<String> = CComboBox(listOf(
        Messages.instance.translate("CUB3-1596"),
        Messages.instance.translate("CUB3-1597"),
        Messages.instance.translate("CUBI-0277")
    ))
    private val lipsyncCombo: CComboBox<String> = CComboBox(listOf(
        Messages.instance.translate("CUB3-1596"),
        Messages.instance.translate("CUB3-1597"),
        Messages.instance.translate("CUBI-0277")
    ))
    private val eyeblinkCombo:CComboBox<String> = CComboBox(listOf(
        Messages.instance.translate("CUB3-1596"),
        Messages.instance.translate("CUB3-1597"),
        Messages.instance.translate("CUBI-0277")
    ))
    /**
     * These checkboxes map one-to-one onto the exporter flags in resolveExport, except
     * exportTransformCheck. That one only decides whether a _transform.txt file is written next to
     * the motion file.
     */
    private val bakeEffectCheck = CCheckBox(Messages.instance.translate("CUB3-1734"))
    private val applyFrameStepCheck = CCheckBox(Messages.instance.translate("CUB3-2266"))
    private val exportUserDataCheck = CCheckBox(Messages.instance.translate("CUB3-1735"))
    private val exportTransformCheck = CCheckBox(Messages.instance.translate("CUB3-2128"))
    /**
     * Each combo's tooltip is this prefix followed by the text of one of its items.
     */
    private val tooltipLabel = Messages.instance.translate("CUB3-3340")
    private val tooltipPrefix = tooltipLabel + Messages.instance.localize(" : ")

    fun exportMotions(content: CAnimationFileContent) {
        // May be null; it is used only as the parent window for the dialogs and the directory
        // chooser.
        val frame = AppSetting.appCtrl?.mainFrameCtrl?.mainFrame

        // A shared vertical padding for each row, and a fixed label width so that the combo
        // columns line up.
        val empty = CEmptyBorder(3, 0, 3, 0)
        val w1 = 170

        // Only scene documents can be exported; any other current document ends the call without a
        // message.
        val document = content.completePack.currentDoc as? CSceneDocument ?: return
        // Collects the exportable tracks of the current scene. When listOrNullIfEmpty yields null,
        // an information message is shown and no dialog opens.
        val srcExportableList = document.sceneSource.allTracks.filterIsInstance<IMotion3Exportable>().listOrNullIfEmpty() ?: run {
            UUOption.instance.showInformationOnFrame(Messages.instance.translate("CUB3-0944"))
            return
        }
        // Labels are 1-based, for example "1:Body" for index 0. Because the combo index equals the
        // index in srcExportableList, the selected index can later be mapped straight back to a
        // track.
        val trackList = srcExportableList.mapIndexed { i, it -> "${i + 1}:${it.trackSource.name}" }
        val trackCombo = CComboBox(trackList)

        // The dialog is modal, so showAtBounds blocks until it closes, and isConfirmed can be read
        // right afterwards.
        val dlg = OkCancelDialog(Messages.instance.translate("CUBI-0286"))
                    .apply { jDialog.isModal = true }
                    .apply { setMinSize(CSize(400, 500)) }
                    .apply { setContent(CVBox().apply { border = CEmptyBorder(10, 10, 10, 10) }.apply {
                        +CLabel(Messages.instance.translate("CUBI-0296"))
                        +CVBox().apply { border = CEmptyBorder(5, 30, 0, 0) }.apply {
                            +trackRadio.apply { border = empty; buttonGroup = this@Motion3ExportDialog.buttonGroup; addOnAction { UUConfig.set("Motion3ExportDialog.exportScene", 0) } }
                            +singleRadio.apply { border = empty; buttonGroup = this@Motion3ExportDialog.buttonGroup; addOnAction { UUConfig.set("Motion3ExportDialog.exportScene", 1) } }
                            +batchRadio.apply { border = empty; buttonGroup = this@Motion3ExportDialog.buttonGroup; addOnAction { UUConfig.set("Motion3ExportDialog.exportScene", 2) } }
                            +CSpacer(10, 10)
                            +workspaceCheck.apply { border = empty; isSelected = UUConfig.get("Motion3ExportDialog.isWOrkSpace", true); addOnAction { UUConfig.set("Motion3ExportDialog.isWOrkSpace", isSelected) } }
                        }
                        // Restores the saved export mode, defaulting to 1 (single). Any unknown
                        // stored value also falls back to single.
                        when (UUConfig.get<Int>("Motion3ExportDialog.exportScene", 1)) { 0 -> trackRadio.isSelected = true; 1 -> singleRadio.isSelected = true; 2 -> batchRadio.isSelected = true; else -> singleRadio.isSelected = true }

                        +CSpacer(10, 20)
                        +CLabel(Messages.instance.translate("CUBI-0294"))
                        +CVBox().apply { border = CEmptyBorder(5, 30, 0, 0) }.apply {

                            +CHBox().apply { border = empty }.apply {
                                +CLabel(Messages.instance.translate("CUB3-0327")).apply { prefWidth = w1 }
                                +trackCombo.apply { selectedIndex = 0 }
                                // Lets the combo take up the row width left over after the
                                // fixed-width label; the same is done for each combo row below.
                                setHgrow(trackCombo, FillPolicy.ALWAYS)
                            }

                            +CHBox().apply { border = empty }.apply {
                                +CLabel(Messages.instance.translate("CUB3-0360")).apply { prefWidth = w1 }
                                +paramCombo.apply {
                                    // Stores every change of the selection at once, so the next
                                    // opening restores it even if this dialog is cancelled.
                                    setOnSelected {
                                        UUConfig.set("Motion3ExportDialog.paramOption", paramCombo.selectedIndex)
                                        if (paramCombo.selectedIndex == defaultIndex) { showHelpDialog() } }
                                    // The tooltip names item 2 here and in partCombo, and item 1
                                    // in the three toggle combos. These match the default indices
                                    // read from UUConfig further down. getOrNull leaves only the
                                    // prefix if the list is shorter.
                                    toolTipText = tooltipPrefix + (paramCombo.items.getOrNull(2) ?: "")
                                }
                                setHgrow(paramCombo, FillPolicy.ALWAYS)
                            }

                            +CHBox().apply { border = empty }.apply {
                                +CLabel(Messages.instance.translate("CUBI-0295")).apply { prefWidth = w1 }
                                +partCombo.apply {
                                    // Stores the part option on each change, as paramCombo does.
                                    setOnSelected {
                                        UUConfig.set("Motion3ExportDialog.partOption", partCombo.selectedIndex) }
                                    toolTipText = tooltipPrefix + (partCombo.items.getOrNull(2) ?: "")
                                }
                                setHgrow(partCombo, FillPolicy.ALWAYS)
                            }

                            +CHBox().apply { border = empty }.apply {
                                +CLabel(Messages.instance.translate("MOVI-0021")).apply { prefWidth = w1 }
                                +opacityCombo.apply {
                                    // Stores the opacity option on each change.
                                    setOnSelected {
                                        UUConfig.set("Motion3ExportDialog.opacityOption", opacityCombo.selectedIndex) }
                                    toolTipText = tooltipPrefix + (opacityCombo.items.getOrNull(1) ?: "")
                                }
                                setHgrow(opacityCombo, FillPolicy.ALWAYS)
                            }

                            +CHBox().apply { border = empty }.apply {
                                +CLabel(Messages.instance.translate("CUBI-0162")).apply { prefWidth = w1 }
                                +lipsyncCombo.apply {
                                    // Stores the lipsync option on each change.
                                    setOnSelected {
                                        UUConfig.set("Motion3ExportDialog.lipsyncOption", lipsyncCombo.selectedIndex) }
                                    toolTipText = tooltipPrefix + (lipsyncCombo.items.getOrNull(1) ?: "")
                                }
                                setHgrow(lipsyncCombo, FillPolicy.ALWAYS)
                            }

                            +CHBox().apply { border = empty }.apply {
                                +CLabel(Messages.instance.translate("CUBI-0163")).apply { prefWidth = w1 }
                                +eyeblinkCombo.apply {
                                    // Stores the eyeblink option on each change.
                                    setOnSelected {
                                        UUConfig.set("Motion3ExportDialog.eyeblinkOption", eyeblinkCombo.selectedIndex) }
                                    toolTipText = tooltipPrefix + (eyeblinkCombo.items.getOrNull(1) ?: "")
                                }
                                setHgrow(eyeblinkCombo, FillPolicy.ALWAYS)
                            }

                            // Restores the saved indices only when they are in range. For example,
                            // a stored 7 against the six param items is ignored, and the combo
                            // keeps its current selection.
                            UUConfig.get<Int>("Motion3ExportDialog.paramOption", 2).also { idx -> if (idx >= 0 && idx < paramCombo.items.size) paramCombo.selectedIndex = idx }
                            UUConfig.get<Int>("Motion3ExportDialog.partOption", 2).also { idx -> if (idx >= 0 && idx < partCombo.items.size) partCombo.selectedIndex = idx }
                            UUConfig.get<Int>("Motion3ExportDialog.opacityOption", 1).also { idx -> if (idx >= 0 && idx < opacityCombo.items.size) opacityCombo.selectedIndex = idx }
                            UUConfig.get<Int>("Motion3ExportDialog.lipsyncOption", 1).also { idx -> if (idx >= 0 && idx < lipsyncCombo.items.size) lipsyncCombo.selectedIndex = idx }
                            UUConfig.get<Int>("Motion3ExportDialog.eyeblinkOption", 1).also { idx -> if (idx >= 0 && idx < eyeblinkCombo.items.size) eyeblinkCombo.selectedIndex = idx }
                        }

                        +CSpacer(10, 20)
                        +CLabel(Messages.instance.translate("CUBI-0642"))
                        +CVBox().apply { border = CEmptyBorder(5, 30, 0, 0) }.apply {
                            +bakeEffectCheck.apply { border = empty
                                // Loads the saved state first and then syncs the lipsync and
                                // eyeblink combos to it. Baking disables both combos, and the
                                // listener repeats the same sync on each toggle.
                                isSelected = UUConfig.get("Motion3ExportDialog.bakeEffect", false)
                                lipsyncCombo.isEnabled = !isSelected
                                eyeblinkCombo.isEnabled = !isSelected
                                addOnAction {
                                    lipsyncCombo.isEnabled = !isSelected
                                    eyeblinkCombo.isEnabled = !isSelected
                                    UUConfig.set("Motion3ExportDialog.bakeEffect", isSelected) } }
                            +applyFrameStepCheck.apply { border = empty
                                // Defaults to true when nothing is stored.
                                isSelected = UUConfig.get("Motion3ExportDialog.applyFrameStep", true)
                                addOnAction { UUConfig.set("Motion3ExportDialog.applyFrameStep", isSelected) } }
                            +exportUserDataCheck.apply { border = empty
                                // Defaults to true when nothing is stored; its value goes to the
                                // exporter as includeSE.
                                isSelected = UUConfig.get("Motion3ExportDialog.exportUserData", true)
                                addOnAction { UUConfig.set("Motion3ExportDialog.exportUserData", isSelected) } }
                            // The transform checkbox is added and loaded from config only under
                            // this license. Otherwise it is never shown, and the save methods read
                            // whatever state the field already holds.
                            if(InhouseLicense.isInhouseLicensed) {
                                +exportTransformCheck.apply { border = empty
                                    isSelected = UUConfig.get("Motion3ExportDialog.exportTransform", false)
                                    addOnAction { UUConfig.set("Motion3ExportDialog.exportTransform", isSelected) } }
                            }

                        }
                        +CSpacer(5, 5)
                    }) }
                    .apply { pack() }
                    .apply { setSize(width + 50, height) }
                    .also { WindowShowHelper.showAtBounds(it, BoundsKeyManager.BoundsKey.KeyframeEdit, frame?.jWindow) }

        // Cancel or close exports nothing.
        if ( ! dlg.isConfirmed() ) { return }

        // Track mode and batch mode both export several scenes into one folder; single mode takes
        // the else branch.
        if ( ! singleRadio.isSelected ) {
            // Pairs each scene with its exported JSON and transform text, so that the write loop
            // needs no further export calls.
            data class ExportData(
                val doc: CSceneDocument,
                val jsonStr: String,
                val transformString: String
            )

            // Batch mode keeps only scenes flagged isExportMotionFile, while track mode takes
            // every scene document.
            val exportDocList = when {
                batchRadio.isSelected -> content.sceneDocs.filter { it.sceneSource.isExportMotionFile }
                else -> content.sceneDocs
            }

            // Nothing to export; the method returns without a message.
            if (exportDocList.isEmpty()) {
                return
            }

            // Collects failures that carry parameter ids across all scenes, so that they can be
            // reported together in one dialog.
            val exectErr = mutableListOf<MotionExportResult.FailureWithId>()
            // Builds the export data for each scene. A scene is dropped when its range is empty,
            // when it has no track matching the selected one, or when its export fails.
            val exportedList = exportDocList.mapNotNull { doc ->
                checkWorkRange(doc, workspaceCheck.isSelected) ?: return@mapNotNull null

                // Finds, in this scene, the track whose resourceGuidExportable equals that of the
                // track chosen in the combo. Scenes without that resource are skipped.
                val srcExportable = doc.sceneSource.allTracks.filterIsInstance<IMotion3Exportable>().firstOrNull { it.resourceGuidExportable == srcExportableList.getOrNull(trackCombo.selectedIndex)?.resourceGuidExportable } ?: return@mapNotNull null

                // A plain Failure drops the scene silently. A FailureWithId is kept for the
                // summary, and only a Success yields JSON for ExportData.
                val json = when (val r = resolveExport(doc, srcExportable)) {
                    is MotionExportResult.Success    -> { r.json }
                    is MotionExportResult.Failure    -> { null }
                    is MotionExportResult.FailureWithId -> {
                        exectErr.add(r)
                        null
                    }
                }?.let { ExportData(doc, it, buildTransformScript(srcExportable.trackSource, doc.sceneSource)) } ?: return@mapNotNull null

                json
            }

            // If any scene failed with ids, nothing at all is written, even for scenes that
            // exported successfully.
            if (exectErr.isNotEmpty()) {
                showFailures(exectErr)
                return
            }

            // Repeats the folder choice until the files are written, or until the user cancels the
            // chooser or a prompt.
            while (true) {
                val exportDir = FileChooser.instance.directoryChooser().chooseDirectory(frame) ?: return
                // Strips the motion extension so that existing files can be compared with scene
                // names. For example, with extension "ext", "Walk.ext" becomes "Walk", while names
                // lacking it stay as they are.
                val existsFileNames = exportDir.list().map { name -> name.substringBeforeLast(".${AppContext.factory.motionFileExtension()}") }
                // An unwritable folder shows a message and loops back to the chooser.
                if (! Files.isWritable(exportDir.toPath())) {
                    // 選択したフォルダーが書き込み可能か確認
                    UUOption.instance.showInformationOnFrame(Messages.instance.translate("CUB3-2749"))
                } else {
                    // Stops at the first scene whose name already exists in the folder. Yes
                    // accepts overwriting for the whole batch, No sends the user back to choose
                    // another folder, and Cancel or closing the dialog aborts.
                    var discardFlag = false
                    for (doc in exportDocList) {
                        if(existsFileNames.contains(doc.sceneSource.sceneName)) {
                            when (JOptionPane.showConfirmDialog(GuiUtils.topWindow, Messages.instance.translate("CUBI-0035"), Messages.instance.translate("CUBI-0003"), JOptionPane.YES_NO_CANCEL_OPTION)) {
                                JOptionPane.YES_OPTION -> break
                                JOptionPane.NO_OPTION -> {
                                    discardFlag = true
                                    break
                                }
                                JOptionPane.CANCEL_OPTION, JOptionPane.CLOSED_OPTION -> return
                            }
                        }
                    }
                    if (discardFlag) {
                        continue
                    }
                    // Writes the files in scene order. If writeMotionFile reports failure with an
                    // empty path, the remaining files are skipped, along with the warning notice.
                    for (i in exportedList) {
                        val doc = i.doc
                        val exportMotionPath = writeMotionFile(exportDir, doc.sceneSource.sceneName, i.jsonStr, i.transformString)
                        if (exportMotionPath.isEmpty()) return
                        // The broadcast carries the file path of the current document; orEmpty
                        // sends "" when that document has no file.
                        val parentFielPath = document.sceneSource.document?.fileContent?.file?.absolutePath.orEmpty()
                        MotionFileExportHandler.instance.broadcastMotionExported(name = parentFielPath, path = exportMotionPath)
                    }
                    // Shows the pending notice once, after all files have been written, and then
                    // clears the flag.
                    if (warningShown) {
                        UUOption.instance.showInformationOnFrame(Messages.instance.translate("CUB3-2236"))
                        warningShown = false
                    }
                    break
                }
            }
        } else {
            // Both guards return silently: checkWorkRange has already shown its own message, and
            // an out-of-range combo index yields null.
            checkWorkRange(document, workspaceCheck.isSelected)                                                         ?: return
            val srcExportable = srcExportableList.getOrNull(trackCombo.selectedIndex)                                   ?: return
            // Only a FailureWithId is reported to the user; a plain Failure ends the call without
            // a message.
            val json = when (val r = resolveExport(document, srcExportable)) {
                is MotionExportResult.Success       -> { r.json }
                is MotionExportResult.Failure       -> { null }
                is MotionExportResult.FailureWithId -> { showFailures(listOf(r)); null }
            }                                                                                                           ?: return

            // saveMotionFile
            val exportMotionPath = saveMotionFile(document.sceneSource.sceneName, json, buildTransformScript(srcExportable.trackSource, document.sceneSource))
            // Uses the same source for the parent path as the batch branch.
            val parentFielPath = document.sceneSource.document?.fileContent?.file?.absolutePath.orEmpty()
            MotionFileExportHandler.instance.broadcastMotionExported(name = parentFielPath, path = exportMotionPath)
        }
    }

    /**
     * Returns the written path, or "" when the chooser is cancelled or the write fails. The caller
     * broadcasts the returned value whatever it is.
     */
    private fun saveMotionFile(fileName: String, motionJsonStr: String?, transformString: String): String {

        // Preselects a file name made of the scene name plus the motion extension, and limits the
        // chooser to motion files.
        val fileChooser = FileChooser.instance.newChooser()
        fileChooser.selectedFile = File(fileName + "." + AppContext.factory.motionFileExtension())
        fileChooser.filters = arrayOf(AppContext.factory.motionFileFilter())
        fileChooser.fileFilter = AppContext.factory.motionFileFilter()

        val frame: CFrame? = AppSetting.appCtrl?.mainFrameCtrl?.mainFrame

        val selectedFile = fileChooser.chooseFile(parent = frame)                                    ?: return ""
        // The transform file is placed next to the chosen file. For example, "Walk.ext" gets
        // "Walk_transform.txt", because nameWithoutExtension drops only the last extension.
        val transformDataPath = when {
            exportTransformCheck.isSelected -> File(fileChooser.directory, selectedFile.nameWithoutExtension + "_transform.txt")
            else -> null
        }

        try {
            // Both callers pass JSON that was already null-checked, so the non-null assertion
            // holds for them.
            FileUtil.writeText(selectedFile, motionJsonStr!!, "UTF-8")
            transformDataPath?.let { FileUtil.writeText(it, transformString, "UTF-8") }
            // The notice appears only after a successful write, because an exception jumps past
            // it.
            if (warningShown) {
                UUOption.instance.showInformationOnFrame(Messages.instance.translate("CUB3-2236"))
                warningShown = false
            }

        } catch (e: Throwable) {
            // Any error, including an IO failure, is logged to stderr, shown to the user and
            // turned into "".
            e.printStackTrace()
            UUOption.instance.showError(e.localizedMessage ?: e.toString(), Messages.instance.translate("CORE-0082"))
            return ""
        }

        AppLogger.instance.info("----- export motion file -----")

        return selectedFile.absolutePath
    }

    //一括出力対応
    private fun writeMotionFile(directory: File, fileName: String, motionJsonStr: String?, transformString: String): String {

        val selectedFile = File(directory, fileName + "." + AppContext.factory.motionFileExtension())
        val transformDataPath = when {
            exportTransformCheck.isSelected -> File(directory, selectedFile.nameWithoutExtension + "_transform.txt")
            else -> null
        }

        try {
            FileUtil.writeText(selectedFile, motionJsonStr!!, "UTF-8")
            transformDataPath?.let { FileUtil.writeText(it, transformString, "UTF-8") }
        } catch (e: Throwable) {
            e.printStackTrace()
            UUOption.instance.showError(e.localizedMessage ?: e.toString(), Messages.instance.translate("CORE-0082"))
            return ""
        }
        AppLogger.instance.info("----- export motion file -----")
        return selectedFile.absolutePath
    }

    private fun buildTransformScript(src: ICMvTrack_Source, parent: CSceneSource): String {
        // Samples the track's transform at the first exported frame: the workspace start when
        // exporting the workspace, otherwise frame 0.
        val time = if (workspaceCheck.isSelected) parent.movieInfo.workspaceStart else 0
        val modelPosition = src.run { visualEffect!!.attrXY.getPoint(time) }
        val modelScaleX = src.run { visualEffect!!.attrScaleX.getDoubleValue(time).toFloat() }
        val modelScaleY = src.run { visualEffect!!.attrScaleY.getDoubleValue(time).toFloat() }

        // Produces two assignment lines, for example "var modelPosition = [10,20];" and "var
        // modelScale = [1.0,1.0];". trimIndent removes the shared indentation and the blank first
        // and last lines.
        return """
            var modelPosition = [${modelPosition.x},${modelPosition.y}];
            var modelScale = [${modelScaleX},${modelScaleY}];
        """.trimIndent()
    }

    /**
     * Returns true for a non-empty range and null otherwise, so that callers can bail out with ?:.
     * For example, a workspace that starts and ends at 30 shows the scene name with a message and
     * yields null.
     */
    private fun checkWorkRange(doc: CSceneDocument, isWorkSpace: Boolean): Boolean? {
        val start = if (isWorkSpace) doc.movieInfo.workspaceStart else 0
        val end = if (isWorkSpace) doc.movieInfo.getWorkspaceEnd(true) else doc.movieInfo.duration
        if (start != end) {
            return true
        }
        UUOption.instance.showInformationOnFrame(doc.sceneSource.sceneName + Messages.instance.translate("CUB3-2061"))
        return null
    }

    /**
     * Joins three messages: the first two run together directly, and a newline separates the
     * third.
     */
    private fun showHelpDialog() {
            val title = Messages.instance.translate("CUBI-0440")
            val infoMessage = Messages.instance.translate("CUB3-2820") +
                Messages.instance.translate("CUB3-2821") +"\n"+
                Messages.instance.translate("CUB3-2822")
            UUOption.instance.showInformationOnFrame(infoMessage, title)
    }

    /**
     * Turns the current state of the controls into exporter arguments. Combo indices are passed
     * raw, so reordering combo items changes their meaning to the exporter.
     */
    private fun resolveExport(doc: CSceneDocument, srcExportable: IMotion3Exportable): MotionExportResult {
        return exporter.export(
            sceneDocument = doc,
            motionTrack = srcExportable,
            isWorkspace = workspaceCheck.isSelected,
            includeParameter = paramCombo.selectedIndex,
            includePartsVisible = partCombo.selectedIndex,
            includeOpacity = opacityCombo.selectedIndex,
            includeLipSync = lipsyncCombo.selectedIndex,
            includeEyeBlink = eyeblinkCombo.selectedIndex,
            includeSE = exportUserDataCheck.isSelected,
            isBakeLipSyncAndEyeBlink = bakeEffectCheck.isSelected,
            useFrameStepping = applyFrameStepCheck.isSelected
        )
    }

    /**
     * Merges the parameter names of all failures without duplicates. joinToString(limit = 10)
     * lists at most ten, so twelve distinct names show as the first ten followed by "...".
     */
    private fun showFailures(failures: List<MotionExportResult.FailureWithId>) {
        val paramNames = failures.flatMap { it.paramNames }.distinct().joinToString(limit = 10)
        UUOption.instance.showError(Messages.instance.translate("CUB3-4214") +"\n"+ Messages.instance.translate("CUB3-4215") +"\n\n"+ paramNames, Messages.instance.translate("CORE-0082"))
    }
}
