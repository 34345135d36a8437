package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.IFileContent
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.gameData.motions.data.MotionData
import com.telvifen.cubism.doc.gameData.motions.data.MotionDataSet
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.IndexedMotion
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.MovieTrackMotion
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.pose.PoseUpdater
import com.telvifen.type.CModelGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.GroupUndo
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import jp.lanlanex.ui.undo.EditUndoManager
import jp.lanlanex.util.PropertyStore

/**
 * ModelingDocumentに紐づくViewer専用のデータ、Documentからは保存されない。
 */
class ViewerData(val completePack: CECompletePack, val document: CModelingDocument) {
    companion object {
        private const val separator = "@"
    }

    /*
     * コンストラクタ要素
     */
    val modelSource: CModelSource = document.modelSource
    var animationContent: CAnimationFileContent? = null
    var modelGuid: CModelGuid
    lateinit var renderer: ModelRenderer

    /*
     * 再生中のモーション
     */
    private var motions: ArrayList<MotionData> = ArrayList()
    private var motionData = MotionDataSet()
    val motionState = ViewerAttributeSection()
    private var dragState = ViewerAttributePanel()
    private val undoGroup: GroupUndo = GroupUndo()
    var motionPlayer: IndexedMotion = MovieTrackMotion(null)
    var currentTime: Long = 0L
    var startTime: Long = 0
    var playbackOffset: Long = 0
    var motionStarted: Boolean = false
    var eyeBlinkEnabled: Boolean = true
    var breathEnabled: Boolean = true
    var dragFaceEnabled: Boolean = true
    var physicsEnabled: Boolean = true
    var lipSyncEnabled: Boolean = false
    var motionRepeat: Boolean = true
    var dirty: Boolean = false
    val setting: ModelViewerSetting

    val fileContents: ArrayList<IFileContent> = ArrayList()
    val viewPanel = EditUndoManager()
    val sidePanel = EditUndoManager()
    var zoom: Float? = null

    // TODO: 必要ないかもしれない、class内では使用していない
    val parameterViews: HashMap<CParameterGuid, PoseUpdater.ParameterValue> = HashMap<CParameterGuid, PoseUpdater.ParameterValue>()

    val isMotionPlaying: Boolean
        get() = motionStarted && motionPlayer is MovieTrackMotion && currentTime - startTime < 200L

    var physicsFps: Int?
        get() = modelSource.physicsSettingsSourceSet.settingFPS
        set(value) {
            // A null value is ignored, so the stored FPS can never be cleared through this
            // property.
            if (value == null) {
                return
            }
            // Only a real change marks the document modified; setting the same FPS leaves its last
            // modified time untouched.
            if (modelSource.physicsSettingsSourceSet.settingFPS != value) {
                modelSource.physicsSettingsSourceSet.settingFPS = value
                modelSource.document?.updateLastModifiedTime()
            }
        }

    init {
        // The link entry is cast to a nullable pair, so a model with no link falls back to the
        // pack's default animation and its own guid.
        val pair = completePack.listLinkModelToAnimation[modelSource.guid] as Pair<CModelGuid, String>?
        animationContent = if (pair != null) {
            completePack.allFileContents
                .filterIsInstance<CAnimationFileContent>()
                .firstOrNull{it.file?.path == pair.second}
                ?: completePack.getAnimationForModel(modelSource)
        } else {
            completePack.getAnimationForModel(modelSource)
        }
        modelGuid = pair?.first ?: modelSource.guid
        setting = modelSource.modelViewerSetting
    }

    /**
     * Viewerの表示設定を保存する。
     */
    fun saveViewerData() {
        try {
            // lipSyncEnabled is not written here, so it keeps its default on every load.
            PropertyStore.setProperty("ViewerData", "motionEyeBlink", eyeBlinkEnabled)
            PropertyStore.setProperty("ViewerData", "motionBreath", breathEnabled)
            PropertyStore.setProperty("ViewerData", "dragFace", dragFaceEnabled)
            PropertyStore.setProperty("ViewerData", "playPhysics", physicsEnabled)
            PropertyStore.setProperty("ViewerData", "isMotionRepeat", motionRepeat)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Viewerの表示設定を読み込む。
     */
    fun loadViewerData() {
        try {
            // Each stored value falls back to the current field, and any failure stops the
            // remaining reads, leaving later flags at their previous values.
            eyeBlinkEnabled = PropertyStore.getProperty("ViewerData", "motionEyeBlink", eyeBlinkEnabled)!! as Boolean
            breathEnabled = PropertyStore.getProperty("ViewerData", "motionBreath", breathEnabled)!! as Boolean
            dragFaceEnabled = PropertyStore.getProperty("ViewerData", "dragFace", dragFaceEnabled)!! as Boolean
            physicsEnabled = PropertyStore.getProperty("ViewerData", "playPhysics", physicsEnabled)!! as Boolean
            motionRepeat = PropertyStore.getProperty("ViewerData", "isMotionRepeat", motionRepeat)!! as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * モーションファイルを読み込み、リストに追加する。
     */
    fun loadMotions(files: Array<File>) {
        for (file in files) {
            try {
                // Each file is read on its own; a missing or unreadable file is reported and
                // skipped without stopping the rest.
                val fileInputStream = FileInputStream(file)
                motions.add(MotionData.load(fileInputStream))
            } catch (fileNotFound: FileNotFoundException) {
                System.err.printf("file not found : %s\t\t\t\t\t@@ViewerData\n", file)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    fun initializeRenderer() {
        // Accessing an uninitialized lateinit renderer throws before the comparison, so this must
        // be called only after renderer is assigned.
        assert(renderer != null)
        renderer.initializeOnce()
    }
}
