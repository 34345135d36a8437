package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewer.TrackCursorSettingItemType
import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.TrackCursorSettingClassifier
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.expression.OWExpressionMotionEditableEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.OWData_Project
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.ModelData
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.Moc3ValidationResult
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWSdkModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync.MotionSyncApplier
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2.ModelSetting
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * ビューアの窓1つで開いているモデル: model3.json とその設定ファイル、モーションの再生、
 * カーソル追従。窓 ([viewer]) の表示はここから更新する。
 */
class UiModel(viewer: OWViewer) : OWDocument {
    /** 表示している窓。閉じたら null */
    var viewer: OWViewer? = viewer
        private set

    override var project: OWData_Project? = null
        private set

    val model: ModelData? get() = project?.model

    override val modelData: ModelData? get() = model

    /** モデルのフォルダ (model3.json のあるところ) */
    val modelFolder: File? get() = baseDirectory()

    /** モーションの再生 */
    val playback = OWPlayback(this)

    /** カーソル追従の項目 (パラメータごと) */
    class TrackingEntry(val parameter: ModelData.Parameter, var setting: TrackCursorSettingItemType, var weight: Float)

    var trackingEntries: List<TrackingEntry> = emptyList()
        private set

    /** カーソルの位置 (表示の中心からの割合、-1..1)。追従に使う */
    var cursorX: Float = 0f
    var cursorY: Float = 0f

    /** 設定画面で開いている表情 (モデルに重ねて見せる) */
    var currentExpression: OWExpressionMotionEditableEntry? = null

    /** ビューアで開いているモデル全部 (これを含む) */
    private var models: List<UiModel> = emptyList()

    /** 比べる相手になるほかのモデル */
    val selectedModels: List<OWDocument>? get() = models.filter { it !== this && it.isActive && it.modelData is OWData_ModelSDK }

    /** 窓が開いている */
    val isActive: Boolean get() = viewer?.mainFrame?.isVisible == true

    fun clipSession(): OWPlayback = playback

    fun currentProject(): OWData_Project? = project

    fun baseDirectory(): File? = project?.baseDir?.let { File(it) }

    fun updateModelList(list: List<UiModel>) {
        models = list
    }

    /**
     * model3.json と moc3 を読み込む (テクスチャは [OWData_Project.setup] で)。moc3 が読めなければ
     * それを知らせ、窓を閉じて例外を投げる。
     */
    fun load(model3JsonFile: File, mocFile: File, setting: ModelSetting) {
        // Validation runs before loading so that a broken moc3 is reported with its validation
        // result, which is then handed on to the load.
        val validation = OWData_ModelSDK.validate(mocFile)
        if (validation.validationResult != Moc3ValidationResult.SUCCESS) {
            Moc3ValidationResult.reportValidationResult(validation)
            // fail never returns, so the code below runs only after a successful validation.
            fail(IOException("invalid moc3 file : ${mocFile.path} (${validation.validationResult})"))
        }
        val sdk = try {
            OWData_ModelSDK.load(mocFile, setting, validation)
        } catch (e: IOException) {
            AppLogger.error("model not loaded : ${mocFile.path}", e)
            ModelImporter.reportError(e.message ?: e.toString())
            fail(e)
        }
        // The project is replaced only after both the check and the load succeed; on failure it
        // keeps its old value and the window is closed.
        project = OWData_Project().apply {
            baseDir = model3JsonFile.absoluteFile.parent
            model3JsonFilePath = model3JsonFile.name
            model3JsonWrapper = setting
            model = sdk
        }
        // Every parameter starts with weight 1 and the setting classified from its ID;
        // applyTracking skips any setting other than X and Y.
        trackingEntries = sdk.params.map { TrackingEntry(it, TrackCursorSettingClassifier.classify(it.id), 1f) }
    }

    /**
     * Closes the window first so a failed load leaves no window open, then rethrows the same
     * exception.
     */
    private fun fail(e: Exception): Nothing {
        dispose()
        throw e
    }

    /** 窓を閉じ、再生を止める */
    fun dispose() {
        // A second call returns here, so stopping playback and disposing the frame happen only
        // once.
        val v = viewer ?: return
        playback.timeline.stop()
        project?.owProject?.motionSync?.clearAudioAndAnalyzedParameterValues()
        viewer = null
        // The frame is disposed later on the UI thread; viewer is already null, so isActive is
        // false from here on.
        UiThreads.invokeLater { v.dispose() }
    }

    /**
     * モデルのフォルダに入れたファイルを開く: モーションはモーションに、表情は表情に加える。
     *
     * @param select 加えたものをツリーで選ぶ (モーションは再生する)
     */
    fun openFile(file: File, select: Boolean) {
        val owProject = project?.owProject ?: return
        // Lowercased so upper-case suffixes match too; both suffixes end in ".json", so the full
        // compound suffix keeps them apart.
        val name = file.name.lowercase(Locale.getDefault())
        when {
            name.endsWith(".motion3.json") -> {
                val entry = owProject.motionProject.addMotion(file)
                viewer?.mainFrame?.inspectorPanels?.buildMotionTree()
                if (select) MotionSyncApplier.applyMotion(this, entry, baseDirectory())
            }
            name.endsWith(".exp3.json") -> {
                val entry = owProject.addExpression(file) ?: return
                reset()
                if (select) currentExpression = entry
            }
            else -> UUOption.showMessage(Messages.translate("CORE-0004") + "\n" + file.name)
        }
        refresh()
    }

    /** モデルのフォルダからの相対パス */
    fun toRelativePath(file: File): String = project?.owProject?.relativize(file) ?: file.path

    /** 表示名・タイトルを更新する */
    fun refresh() {
        viewer?.update()
    }

    /** ツリーと設定画面を作り直す */
    fun reset() {
        viewer?.reset()
    }

    fun exportModel3Json() {
        project?.saveAsModel3Json()
    }

    /** 全部の表情を保存する */
    fun exportAllExpressions() {
        project?.owProject?.expressions?.forEach { it.entry.save() }
        refresh()
    }

    fun exportPose() {
        project?.owProject?.pose?.entry?.save()
        refresh()
    }

    /**
     * モーションの最初のフレームから表情を作る (モーションの隣に、同じ名前の exp3.json)。
     */
    fun addExpressions(motionFiles: List<File>) {
        val owProject = project?.owProject ?: return
        val previewer = ModelPreviewer(modelData ?: return)
        for (motion in motionFiles) {
            // The name runs up to the first dot: "idle.motion3.json" gives "idle.exp3.json", and
            // "a.b.motion3.json" gives "a.exp3.json".
            val file = File(motion.parentFile, motion.name.substringBefore(".") + ".exp3.json")
            // An expression already open for the same file is returned and overwritten; null skips
            // this motion.
            val entry = owProject.addExpression(file) ?: continue
            try {
                previewer.applyKeyParameters(entry, motion, project?.model3JsonName ?: "")
                entry.save()
            } catch (e: Exception) {
                AppLogger.error("expression not made from : ${motion.path}", e)
            }
        }
        reset()
    }

    /**
     * 1フレーム分、モデルのパラメータを作る: 既定値にモーション、音声、表情、カーソル追従、ポーズの順に重ねる。
     * モデルのドローアブルをその値に合わせる。窓が出るまで (読み込みの途中) は何もしない。
     */
    fun updateFrame() {
        val sdk = (modelData as? OWData_ModelSDK)?.sdkForJavaModel?.takeIf { isActive } ?: return
        // Values are reset each frame because tracking adds to the current value; without the
        // reset it would build up frame after frame.
        sdk.resetParameters()
        playback.timeline.update(sdk)
        val owProject = project?.owProject
        owProject?.motionSync?.updateAudioClipState()
        currentExpression?.applyTo(sdk)
        applyTracking(sdk)
        // Pose goes last so it settles part opacities after motion and expression have set them.
        owProject?.pose?.entry?.applyTo(sdk)
        sdk.model.update()
    }

    /** カーソルの位置に合わせて、追従するパラメータを範囲の中で動かす */
    private fun applyTracking(sdk: OWSdkModel) {
        for (entry in trackingEntries) {
            val cursor = when (entry.setting) {
                TrackCursorSettingItemType.X -> cursorX
                TrackCursorSettingItemType.Y -> cursorY
                else -> continue
            }
            val p = entry.parameter
            // The half of the range on the cursor's side. Example: min -10, default 0, max 30,
            // weight 1: cursor 0.5 adds 15, cursor -0.5 adds -5. From the default, cursor ±1
            // reaches max or min.
            val range = if (cursor >= 0) p.max - p.default else p.default - p.min
            sdk.setParameter(p.id, sdk.getParameterValue(p.id) + range * cursor * entry.weight)
        }
    }
}
