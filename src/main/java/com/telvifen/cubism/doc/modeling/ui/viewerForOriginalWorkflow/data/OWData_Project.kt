/*
 * Represents one opened model3.json project in the viewer and publishes it to the inspector tree.
 * It holds the file location, the parsed setting wrapper, the working model and its own dirty
 * flag. treeAccess builds the project node: its label, its child nodes from the model and
 * owProject, and its context menu. saveAsModel3Json asks for a target file, offers to save dirty
 * pose and expression entries, then rebuilds the model3.json settings from owProject and writes
 * them. init must run before anything reads viewerUiModel, and owProject must be assigned before
 * the tree, dirty check or save are used.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CubismUtil
import com.telvifen.cubism.doc.model.exporter.ModelSettingFormat
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ViewerConstants
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWPoseEditableEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.expression.OWExpressionMotionEditableEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.hitArea.HitAreaData
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.ModelData
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2.ModelSetting
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.List_TreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.DebugUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUOption
import com.telvifen.util.listOrNullIfEmpty
import app.text.Messages

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap

class OWData_Project : ICTreeAccessible {
    /** OW プロジェクト */
    lateinit var owProject: OWProject

    /** ビューアの UI モデル */
    lateinit var viewerUiModel: UiModel

    /** model3.json 保存フォルダ */
    var baseDir: String? = null

    /** model3.json パス */
    var model3JsonFilePath: String? = null

    /** model3.json ファイルのデータ */
    var model3JsonWrapper: ModelSetting? = null

    /** 作業中のモデルデータ */
    var model: ModelData? = null

    /** プロジェクト自身の変更フラグ */
    private var isDirty: Boolean = false

    // ベースフォルダを逆順に " << " で連結してタイトルに付ける
    val windowTitleName: String
        get() {
            // Splits baseDir only on backslashes and reverses the parts, so "C:\work\model" gives
            // the suffix " << model << work << C:"; a null baseDir leaves just the short name.
            return windowTitleShorName + baseDir?.split("\\")?.asReversed()?.joinToString(" << ")?.let { " << $it" }.orEmpty()
        }

    // タイトル、モデル名、moc3 ファイルの更新日時
    val windowTitleShorName: String
        get() {
            // The date part is filled only when model is an OWData_ModelSDK with a moc3File, taken
            // from that file's lastModified; otherwise it is empty.
            val date = (model as? OWData_ModelSDK)?.moc3File?.let { model3Moc3File ->
                "(${SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Date(model3Moc3File.lastModified()))})"
            } ?: ""
            return "${ViewerConstants.windowTitle} ${getModel3JsonNameWithoutExtension()}$date"
        }

    val model3JsonName: String
        get() {
            // Only checks that a path exists; the extension is always rebuilt from
            // AppContext.model3Extension, whatever the stored path ends with.
            return model3JsonFilePath?.let { "${getModel3JsonNameWithoutExtension()}.${AppContext.model3Extension}" } ?: "untitled"
        }

    override val treeAccess = object : ListTreeAccess(this) {
        // 未保存の場合は「 *」を付けて返す
        override fun getText(selector: TreeSelector): String {
            // Uses the combined isDirty(), so unsaved changes in owProject also add the " *".
            return "" + model3JsonName + if (isDirty()) " *" else ""
        }

        override fun getChildren(selector: TreeSelector): List<Any> {
            // listOfNotNull drops every absent entry: no model, empty textures, no pose, no
            // expressions or no hit areas. The remaining nodes keep this fixed order. viewer!!
            // throws if the viewer is not set when the tree is expanded.
            return listOfNotNull(
                model,
                createNamedList("textures", model?.textures),
                owProject.mocItem?.entry,
                owProject.pose?.entry,
                owProject.motionSync,
                owProject.userDataItem?.entry,
                owProject.expressions.map { it.entry }.listOrNullIfEmpty()?.let { TreeItem_ExpressionsGroup(it) },
                this@OWData_Project.viewerUiModel.viewer!!.mainFrame.inspectorPanels.motionsFolderTree.treeItem,
                model?.hitAreas?.listOrNullIfEmpty()?.let { TreeItem_HitArea(it) },
                if (DebugUtil.getDeveloperMode()) {
                    // Debug data is added only in developer mode, and only when the viewer, frame
                    // and widget chain are all present.
                    viewerUiModel.viewer?.mainFrame?.getPreviewWidget()?.getDebugDataForTree()
                } else null
            )
        }

        fun createNamedList(title: String, list: List<*>?): List_TreeAccessible? {
            // Returns null for a null or empty list, so listOfNotNull leaves the node out rather
            // than showing an empty folder.
            return if (list.isNullOrEmpty()) null else List_TreeAccessible(title, list)
        }

        // Always adds both items, open-folder and save, and returns true.
        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {

            menu.addMenuItem(
                CMenuItem(
                    Messages.translate("CUBI-1101"),
                    null,
                    OpenModelFolderHandler(this@OWData_Project))
            )

            menu.addMenuItem(
                CDlgMenuItem(
                    Messages.translate("CUB3-1764"),
                    null,
                    SaveModelHandler(this@OWData_Project)
                )
            )

            return true
        }
    }

    /**
     * @return model3.json のファイル名（拡張子なし）
     */
    fun getModel3JsonNameWithoutExtension(): String {
        // Normalises backslashes, takes the last path segment and cuts at the first dot, so
        // "C:\a\haru.model3.json" gives "haru". A name without a dot is kept whole.
        return model3JsonFilePath?.let { path ->
            path.replace("\\", "/").substringAfterLast("/").substringBefore(".")
        } ?: "untitled"
    }

    /** 何か一つでも変更があるかを調べる */
    fun isDirty(): Boolean {
        // Non-short-circuit or: both flags are read, and either one makes the project dirty.
        return isDirty or owProject.isDirty
    }

    fun setDirty(value: Boolean) {
        isDirty = value
        // Refreshes the UI so the title and the tree's " *" follow the new flag.
        this.viewerUiModel.refresh()
    }

    fun init(viewerModel: UiModel) {
        // Assigned before the child init calls, so the lateinit viewerUiModel is already set for
        // any later reads on this object.
        this.viewerUiModel = viewerModel
        model?.init(this)
        owProject.motionSync?.init(this)
    }

    fun setup() {
        model?.setup()
        owProject.motionSync?.setup()
    }

    fun saveAsModel3Json() {
        // The chooser starts at baseDir, or at "." when the project has never been saved, with the
        // current name as the suggested file.
        val savePath = baseDir ?: "."
        val defaultFile = File(savePath, "${getModel3JsonNameWithoutExtension()}.${AppContext.model3Extension}")
        val chooser = FileChooser.create()
        chooser.setFilters(
            listOf(
                ViewerConstants.modelFileFilter
            ).toTypedArray()
        )
        chooser.setFileFilter(ViewerConstants.modelFileFilter)
        chooser.setSelectedFile(defaultFile)
        chooser.setCurrentDirectory(defaultFile.parentFile ?: File("."))
        // Cancelling the chooser returns here, before any entry or model3.json is saved.
        val file = chooser.chooseFile() ?: return

        /** 現在編集中のデータの保存 */
        val saveMutableData = ArrayList<String>()
        // Captured only when the pose is dirty, so the later save touches only changed data.
        var poseEntry: OWPoseEditableEntry? = null
        // ポーズは変更点があれば一覧に追加
        owProject.pose?.let { pose ->
            if (pose.entry.isDirty) {
                saveMutableData.add(pose.info.file)
                poseEntry = pose.entry
            }
        }
        // 変更のある表情モーションを一覧に追加
        val dirtyExpressions = owProject.expressions.filter { item -> item.entry.isDirty }
        // The list mixes the pose file path with expression names; it is used only as dialog text.
        saveMutableData.addAll(dirtyExpressions.map { it.info.name })

        // ダイアログ表示
        val nSaveCount = 5
        // Shows at most five lines and then adds "..." if more remain: 7 items give the first 5
        // plus "...", while 3 items show all 3.
        val confirmMessage = saveMutableData.subList(0, if (nSaveCount < saveMutableData.size) {nSaveCount} else {saveMutableData.size}).joinToString("\n") +
                if (nSaveCount < saveMutableData.size) "\n..." else ""
        // With nothing dirty, no dialog appears and result is false. The model3.json is still
        // written below.
        val result = if (saveMutableData.isEmpty()) false else {
            UUOption.confirmYesNoOnFrame(
                Messages.translate("CUB3-1763") + confirmMessage,
                Messages.translate("CUBI-0003")
            )
        }

        // 確認された場合は変更のあるデータを保存する
        if (result) {
            // When the user declines, the dirty pose and expressions stay unsaved, but the
            // model3.json written below still refers to their files.
            poseEntry?.save()
        }
        if (result) {
            dirtyExpressions.forEach { it.entry.save() }
        }

        // On a false result, the refresh and the folder reveal are skipped.
        if (!saveModel3Json_exe(file))
            return

        this.viewerUiModel.refresh()

        val mainFrameOperator = this.viewerUiModel.viewer?.mainFrame
        // メニューのチェック取得
        val isUseOpenDirMenu = mainFrameOperator?.checkItem?.isSelected ?: true
        if (isUseOpenDirMenu) {
            ResourceUtils.revealInFileManager(file)
        }
    }

    /**
     * @return true: success, false: failed
     */
    private fun saveModel3Json_exe(file: File): Boolean {
        // Runs before any owProject state is read into the settings.
        owProject.prepareSave()

        // Throws if no model3.json wrapper was loaded.
        val wrapper = model3JsonWrapper!!

        wrapper.file = file

        val setting = wrapper.setting
        // Left null rather than an empty list when there are no expressions.
        setting.settings.expressions = owProject.expressions.map { expr ->
            ModelSettingFormat.FileRef().also {
                it.name = expr.info.name
                it.file = expr.info.file
            }
        }.takeIf { it.isNotEmpty() }
        setting.settings.poseFile = owProject.pose?.info?.file
        setting.settings.userData = owProject.userDataItem?.info?.file

        // With no motion entries at all, motions is null instead of an empty map.
        if (owProject.motionProject.entries.isEmpty()) {
            setting.settings.motions = null
        } else {
            // モーショングループごとに登録
            setting.settings.motions = LinkedHashMap()
            for (motionGroup in owProject.motionProject.groups) {
                val motionRefs = motionGroup.entries.map { motion ->
                    ModelSettingFormat.MotionRef().also {
                        it.file = motion.file.path
                        it.name = motion.settings.name
                        it.sound = motion.settings.sound
                        // Fade values go through CubismUtil.formatFloat; missing fades stay null.
                        it.fadeIn = motion.settings.fadeIn?.let { f -> CubismUtil.formatFloat(f) }
                        it.fadeOut = motion.settings.fadeOut?.let { f -> CubismUtil.formatFloat(f) }
                    }
                }
                model3JsonWrapper?.setting?.settings?.motions?.put(
                    motionGroup.name,
                    motionRefs
                )
            }
            // Checks that every entry landed in some group. For example, groups holding 4 entries
            // against 5 in entries fail, as do two groups with the same name, because put
            // overwrites the first. It runs only when JVM assertions are enabled.
            val setCount = setting.settings.motions!!.values.sumOf { it?.size ?: 0 }
            assert(setCount == owProject.motionProject.entries.size) { "$setCount != ${owProject.motionProject.entries.size}" }
        }

        // A hit area with no name is written with "".
        setting.hitAreas = model?.hitAreas?.map { hitAreaData ->
            ModelSettingFormat.HitArea(
                hitAreaData.id,
                hitAreaData.name ?: ""
            )
        }

        wrapper.save(file, true)
        // Only the file name is kept as the path, and the folder goes to baseDir, so later title
        // and name logic reads both.
        model3JsonFilePath = file.name
        baseDir = file.parentFile.absolutePath
        // Clears only this object's flag; isDirty() still reports owProject's own state.
        setDirty(false)

        return true
    }

    /**
     * Tree node grouping the expression entries. Its menu has two update actions, a separator and
     * a reset action, each bound to the enclosing project.
     */
    inner class TreeItem_ExpressionsGroup(val expressions: List<OWExpressionMotionEditableEntry>) :
        ICTreeAccessible {
        override val treeAccess = object : ListTreeAccess(this) {
            override fun getText(selector: TreeSelector) = "expressions"
            override fun getChildren(selector: TreeSelector) = expressions
            override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
                menu.addMenuItem(
                    CDlgMenuItem(
                        Messages.translate("CUB3-1765"),
                        null,
                        ViewerUiUpdateHandler(this@OWData_Project)
                    )
                )
                menu.addMenuItem(
                    CMenuItem(
                        Messages.translate("CUB3-1766"),
                        null,
                        OwProjectUpdateHandler(this@OWData_Project)
                    )
                )
                menu.addSeparator()

                menu.addMenuItem(
                    CDlgMenuItem(
                        Messages.translate("CUB3-2714"),
                        null,
                        ViewerUiResetHandler(this@OWData_Project)
                    )
                )
                return true
            }
        }
    }


    /**
     * Tree node listing the model's hit areas. canShowMenu returns true but adds no items.
     */
    inner class TreeItem_HitArea(val hitAreas: List<HitAreaData>) : ICTreeAccessible {
        override val treeAccess = object : ListTreeAccess(this) {
            override fun getText(selector: TreeSelector) = "hitAreas"
            override fun getChildren(selector: TreeSelector) = hitAreas
            override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
                return true
            }
        }
    }
}
