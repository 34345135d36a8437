/*
 * Loads the motion-sync settings from a JSON file under the project's base folder, opens an audio
 * clip, analyzes it with the selected setting against the current SDK model, and pushes the
 * analyzed values into the model while the clip plays. Call `init` before anything else, because
 * `setup`, the model getter and the analysis all read `projectData`. `setup` fills the setting set
 * and selects its first entry. `updateAudio` replaces the clip and re-analyzes it,
 * `updateAudioClipState` is polled every frame to apply the frame at the clip position, and
 * `clearAudioAndAnalyzedParameterValues` closes the clip and resets the touched parameters. The
 * settings widget binds a combo box to the selected setting and lays out the buttons of a
 * `MotionSyncAudioPanel`.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.doc.model.id.CMotionSyncSettingId
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSourceSet
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.OWData_Project
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.repository.LocalProjectRepository
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.SettingWidget
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.SettingWidgetFactory
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.util.log.AppLogger
import java.io.File
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip

/**
 * モーションシンクの設定 (motionsync3.json) と、それで音声を解析して口などを動かす試聴。
 */
class OWData_MotionSync : ICTreeAccessible, SettingWidgetFactory {
    /** model3.json からの相対パス */
    private var filePath: String = ""

    /**
     * The path is only read when `setup` runs and when the tree label is drawn, so changing it
     * does not reload the settings by itself.
     */
    fun setFilePath(path: String) {
        filePath = path
    }

    /**
     * This is lateinit: reading it before `init` throws `UninitializedPropertyAccessException`,
     * and `setup` and `model` both read it.
     */
    lateinit var projectData: OWData_Project
        private set

    /** 読み込んだ設定 */
    var motionSyncSettingSet: CMotionSyncSettingSourceSet? = null
        /**
         * Only `setup` replaces this, and it stays null until `setup` has run once.
         */
        private set

    /** 解析に使う設定 */
    var selectedMotionSyncSetting: CMotionSyncSettingSource? = null

    /** 試聴する音声 */
    var audioFile: File? = null

    /**
     * Read by `updateAudioClipState` when the clip has stopped at its end: true restarts from
     * frame 0, false clears the playing flag.
     */
    var isAudioRepeatPressed: Boolean = false

    /** 再生中 (再生ボタンが押されている) */
    var isAudioPlayingPressed: Boolean = false
        private set

    /** 音声の解析結果 (解析できなかったら null) */
    var analyzedResult: AnalysisResult? = null
        private set

    /**
     * The clip is null whenever no audio is open; `closeClip` always resets it to null.
     */
    private var clip: Clip? = null

    /**
     * This is null when the project's model is not an `OWData_ModelSDK`; analysis, frame
     * application and the parameter reset are then skipped.
     */
    private val model: OWData_ModelSDK? get() = projectData.model as? OWData_ModelSDK

    fun init(project: OWData_Project) {
        projectData = project
    }

    /** 設定ファイルを読む。読めなければ設定なしのまま */
    fun setup() {
        val file = File(projectData.baseDir, filePath)
        val set = CMotionSyncSettingSourceSet()
        // Any exception, such as a missing file or a top-level value that is not an object, is
        // only logged; sources loaded before the failure stay in the set, and the set is installed
        // anyway.
        try {
            val json = LocalProjectRepository.readJson(file)
            // A missing or non-list "Settings" iterates nothing, and entries that are not maps or
            // have no string "Id" are skipped.
            for (s in json["Settings"] as? List<*> ?: emptyList<Any>()) {
                s as? Map<*, *> ?: continue
                val id = s["Id"] as? String ?: continue
                // The same Id string is passed as both constructor arguments.
                val source = CMotionSyncSettingSource(CMotionSyncSettingId(id), id)
                (s["PostProcessing"] as? Map<*, *>)?.let { p ->
                    (p["BlendRatio"] as? Number)?.let { source.postProcSetting.blendPercentage = it.toFloat() }
                    (p["Smoothing"] as? Number)?.let { source.postProcSetting.smoothAmount = it.toInt() }
                    (p["SampleRate"] as? Number)?.let { source.postProcSetting.sampleRate = it.toFloat() }
                }
                // PostProcessing fields that are missing or not numeric keep the source's
                // defaults; Smoothing is truncated by `toInt`, so 2.7 becomes 2.
                set.loadItem(source)
            }
        } catch (e: Exception) {
            AppLogger.warn("motion sync settings not loaded : $file ($e)")
        }
        // Any previous selection is dropped: it becomes the first loaded source, or null when none
        // were loaded.
        motionSyncSettingSet = set
        selectedMotionSyncSetting = set.sources.firstOrNull()
    }

    /**
     * 音声を開いて、選んでいる設定で解析する。
     *
     * @return 音声を開けたか (解析できなくても再生はできる)
     */
    fun updateAudio(file: File): Boolean {
        // The old clip is closed before the new file is tried. On failure there is no clip and
        // playback is off, but `audioFile` and `analyzedResult` keep their previous values.
        closeClip()
        val opened = try {
            // `use` closes the stream once `Clip.open` has loaded the audio into the clip.
            AudioSystem.getAudioInputStream(file).use { stream ->
                AudioSystem.getClip().also { it.open(stream) }
            }
        } catch (e: Exception) {
            AppLogger.warn("audio not opened : $file ($e)")
            null
        } ?: return false
        clip = opened
        audioFile = file
        // Analysis runs with the currently selected setting and a default `MotionSyncBakeSetting`.
        // The result is null when there is no SDK model.
        analyzedResult = model?.let { MotionSyncSampler.analyzeFile(file, selectedMotionSyncSetting, MotionSyncBakeSetting(), it.sdkForJavaModel) }
        return true
    }

    /** 再生位置を先頭に戻す */
    fun resetClipPos0() {
        // Applying the frame right after rewinding makes the model show position 0 even while
        // paused.
        clip?.framePosition = 0
        applyAnalyzedFrame()
    }

    /** 再生中なら解析結果をモデルに流し込み、終わっていたら繰り返すか止める (毎フレーム呼ぶ) */
    fun updateAudioClipState() {
        // Polled every frame; it does nothing until a clip exists and play is pressed.
        val c = clip ?: return
        if (!isAudioPlayingPressed) return
        if (c.isRunning) {
            applyAnalyzedFrame()
            return
        }
        // A clip that stopped before its end (for example after `stopClip`) falls through here and
        // nothing changes.
        if (c.framePosition >= c.frameLength) {
            if (isAudioRepeatPressed) restartClip() else isAudioPlayingPressed = false
        }
    }

    /**
     * A clip that is at its end is rewound first, so pressing play after it finished starts over;
     * otherwise play continues from where the clip stopped.
     */
    fun resumeClip() {
        val c = clip ?: return
        if (c.framePosition >= c.frameLength) c.framePosition = 0
        c.start()
        isAudioPlayingPressed = true
    }

    /**
     * Stopping keeps the frame position, so `resumeClip` continues from the same point.
     */
    fun stopClip() {
        clip?.stop()
        isAudioPlayingPressed = false
    }

    /**
     * Used by the repeat path in `updateAudioClipState`: it stops, rewinds to frame 0 and starts
     * again.
     */
    fun restartClip() {
        val c = clip ?: return
        c.stop()
        c.framePosition = 0
        c.start()
        isAudioPlayingPressed = true
    }

    /** 音声を閉じ、解析で動かしたパラメータを既定値に戻す */
    fun clearAudioAndAnalyzedParameterValues() {
        // `analyzedResult` is cleared even without an SDK model. Parameters are reset only for the
        // ids in `getKeys(0)` whose parameter view exists, and each one gets the view's default
        // value.
        closeClip()
        val result = analyzedResult
        analyzedResult = null
        val sdk = model?.sdkForJavaModel ?: return
        if (result != null && !result.isEmpty()) {
            for (id in result.getKeys(0)) sdk.findParameterView(id)?.let { sdk.setParameter(id, it.defaultValue) }
        }
    }

    /**
     * The frame comes from the clip's position in microseconds, using the possibly null analysis
     * result and the selected setting's post-processing.
     */
    private fun applyAnalyzedFrame() {
        val c = clip ?: return
        val sdk = model?.sdkForJavaModel ?: return
        MotionSyncSampler.applyFrameAtTime(sdk, c.microsecondPosition, analyzedResult, selectedMotionSyncSetting?.postProcSetting)
    }

    /**
     * This also clears the playing flag, so `updateAudioClipState` stays idle until play is
     * pressed again.
     */
    private fun closeClip() {
        clip?.let {
            it.stop()
            it.close()
        }
        clip = null
        isAudioPlayingPressed = false
    }

    /**
     * The combo box lists the sources present when the widget is built. Choosing another one only
     * changes the selection: the open audio is not re-analyzed until `updateAudio` runs again.
     */
    override fun getSettingWidget(uiModel: UiModel, showUV: Boolean): SettingWidget {
        val panel = MotionSyncAudioPanel(this)
        val settings = CComboBox(motionSyncSettingSet?.sources.orEmpty())
        settings.setSelectedItem(selectedMotionSyncSetting, false)
        settings.setOnSelected { selectedMotionSyncSetting = it }
        return SettingWidget(CVBox().apply {
            setMarginInt(10)
            +settings
            +CHBox().apply {
                +panel.audioPathField
                +panel.browseButton
            }
            +CHBox().apply {
                +panel.resetClipButton
                +panel.playPauseButton
                +panel.repeatToggle
            }
        })
    }

    /**
     * The tree label is the relative settings path.
     */
    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String = filePath
    }
}
