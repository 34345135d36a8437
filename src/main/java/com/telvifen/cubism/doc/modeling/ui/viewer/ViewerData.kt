/*
 * Holds per-viewer state for a modeling document: the linked animation content chosen at
 * construction, the shown model and its renderer, motions indexed by file name, playback and
 * display flags, and two undo histories. addModel must run before anything reads renderer or
 * modelData. initialize reads the stored display flags, and dispose writes them back and clears
 * both histories. Several setters keep paired fields in step, such as repeat with motionRepeat and
 * playing with motionStarted.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.CEAppCtrl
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
import jp.lanlanex.ui.undo.UndoHistory
import javax.swing.undo.CompoundEdit
import javax.swing.undo.UndoManager
import javax.swing.undo.UndoableEdit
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

    /** The model shown in the viewer ([addModel]). */
    lateinit var modelData: ViewerModelData
        /**
         * Only addModel assigns it, and reading it before then throws because it is lateinit.
         */
        private set

    /** The parameter states the user sets in the attribute palette of the viewer. */
    val section: ViewerAttributeSection
        get() = motionState

    /*
     * 再生中のモーション
     */
    private var motions: ArrayList<MotionData> = ArrayList()

    /** The loaded motions by the name of their file (without extension). */
    private val motionsByName: LinkedHashMap<String, MotionData> = LinkedHashMap()
    private var motionData = MotionDataSet()
    val motionState = ViewerAttributeSection()
    private var dragState = ViewerAttributePanel()
    private val undoGroup: GroupUndo = GroupUndo()
    /**
     * Default player; setMotion replaces it only when given a non-null motion, so a later null
     * leaves the last player in place.
     */
    var motionPlayer: IndexedMotion = MovieTrackMotion(null)
    var currentTime: Long = 0L
    var startTime: Long = 0
    var playbackOffset: Long = 0
    var motionStarted: Boolean = false
    var eyeBlinkEnabled: Boolean = true
    var breathEnabled: Boolean = true
    var dragFaceEnabled: Boolean = true
    /**
     * An explicit setPhysicsEnabled below would clash on the JVM with the generated setter, so the
     * generated one is renamed; the generated getter is getPhysicsEnabled and does not clash with
     * isPhysicsEnabled.
     */
    @set:JvmName("physicsEnabledValue")
    var physicsEnabled: Boolean = true
    @set:JvmName("lipSyncEnabledValue")
    var lipSyncEnabled: Boolean = false
    var motionRepeat: Boolean = true
    var dirty: Boolean = false
    val setting: ModelViewerSetting

    val fileContents: ArrayList<IFileContent> = ArrayList()
    /** Undo history of the physics settings edited in the viewer. */
    val viewPanel = UndoStack()

    /** Undo history of the scene blending settings edited in the viewer. */
    val sidePanel = UndoStack()
    var zoom: Float? = null

    // TODO: 必要ないかもしれない、class内では使用していない
    val parameterViews: HashMap<CParameterGuid, PoseUpdater.ParameterValue> = HashMap<CParameterGuid, PoseUpdater.ParameterValue>()

    /** Display and playback state of the viewer (flags of the menus and tool buttons). */
    private var repeat: Boolean = true
    private var continuousPlay: Boolean = false
    private var playing: Boolean = false
    private var collisionVisible: Boolean = false
    private var gridVisible: Boolean = false
    private var boundsVisible: Boolean = false
    private var debugDrawEnabled: Boolean = false
    private var fps: Int = 60
    private var time: Float? = null
    private var motion: IndexedMotion? = null
    private var motionFiles: List<File> = emptyList()
    private val playQueue: ArrayList<IndexedMotion> = ArrayList()
    private val pendingFileContents: ArrayList<IFileContent> = ArrayList()

    /**
     * True only when playing has started, the player is a MovieTrackMotion and fewer than 200
     * units separate currentTime from startTime: startTime 1000 with currentTime 1150 gives 150
     * and true, while 1250 gives false.
     */
    val isMotionPlaying: Boolean
        get() = motionStarted && motionPlayer is MovieTrackMotion && currentTime - startTime < 200L

    /**
     * Reads and writes the frame rate held in the model source's physics settings, not a field of
     * this class.
     */
    var physicsFps: Int?
        get() = modelSource.physicsSettingsSourceSet.settingFPS
        set(value) {
            // A null assignment is ignored and leaves the stored rate as it is.
            if (value == null) {
                return
            }
            // Only a real change is written and marks the document modified; a source without a
            // document skips the time update.
            if (modelSource.physicsSettingsSourceSet.settingFPS != value) {
                modelSource.physicsSettingsSourceSet.settingFPS = value
                modelSource.document?.updateLastModifiedTime()
            }
        }

    init {
        // The link table maps this model's guid to a pair of a model guid and an animation file
        // path; the cast is unchecked, and no entry gives null.
        val pair = completePack.listLinkModelToAnimation[modelSource.guid] as Pair<CModelGuid, String>?
        animationContent = if (pair != null) {
            // Picks the animation content whose file path equals the linked path, and falls back
            // to the pack's animation for the model when none matches.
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

    /** Makes [data] the model shown in the viewer. */
    fun addModel(data: ViewerModelData) {
        // Sets both lateinit properties, so this must run before anything reads modelData or
        // renderer, such as initializeRenderer.
        modelData = data
        renderer = data.renderer
    }

    fun modelContext(): ViewerModelData = modelData

    /** The viewer's model with the parameter values the viewer sets. */
    fun viewerModel(): ViewerModelData = modelData

    fun appCtrl(): CEAppCtrl = CEAppCtrl.getInstance()

    /** Where the shortcuts of the commands are looked up. */
    val commandManager: CECompletePack
        get() = completePack

    fun animationFileContent(): CAnimationFileContent? = animationContent

    /** The cursor-tracking settings of the model. */
    fun parameterTrackSettings(): ModelViewerSetting = setting

    fun physicsUndoManager(): UndoStack = viewPanel

    fun sceneUndoManager(): UndoStack = sidePanel

    /** File contents changed while the viewer was open, applied to the editor when it closes. */
    fun pendingFileContents(): MutableList<IFileContent> = pendingFileContents

    /** Motions waiting to be played after the current one. */
    fun playQueue(): MutableList<IndexedMotion> = playQueue

    fun isPhysicsEnabled(): Boolean = physicsEnabled
    fun setPhysicsEnabled(enabled: Boolean) {
        physicsEnabled = enabled
    }

    fun isLipSyncEnabled(): Boolean = lipSyncEnabled
    fun setLipSyncEnabled(enabled: Boolean) {
        lipSyncEnabled = enabled
    }

    /**
     * Because repeat is private it has no generated accessors, so these functions cause no clash;
     * setRepeat also copies into motionRepeat, the field that is saved and loaded.
     */
    fun isRepeat(): Boolean = repeat
    fun setRepeat(repeat: Boolean) {
        this.repeat = repeat
        motionRepeat = repeat
    }

    fun isContinuousPlay(): Boolean = continuousPlay
    fun setContinuousPlay(continuous: Boolean) {
        continuousPlay = continuous
    }

    fun isPlaying(): Boolean = playing
    fun setPlaying(playing: Boolean) {
        this.playing = playing
        motionStarted = playing
    }

    fun isCollisionVisible(): Boolean = collisionVisible
    fun setCollisionVisible(visible: Boolean) {
        collisionVisible = visible
    }

    fun isGridVisible(): Boolean = gridVisible
    fun setGridVisible(visible: Boolean) {
        gridVisible = visible
    }

    fun isBoundsVisible(): Boolean = boundsVisible
    fun setBoundsVisible(visible: Boolean) {
        boundsVisible = visible
    }

    fun isDebugDrawEnabled(): Boolean = debugDrawEnabled
    fun setDebugDrawEnabled(enabled: Boolean) {
        debugDrawEnabled = enabled
    }

    fun getFps(): Int = fps
    fun setFps(fps: Int) {
        this.fps = fps
    }

    /** The time of the simulation step being run (seconds), or null between steps. */
    fun getTime(): Float? = time
    fun setTime(time: Float?) {
        this.time = time
        zoom = time
    }

    fun getMotion(): IndexedMotion? = motion
    fun setMotion(motion: IndexedMotion?) {
        this.motion = motion
        if (motion != null) motionPlayer = motion
    }

    fun getMotionFiles(): List<File> = motionFiles

    /** The first loaded motion whose file name contains [keyword] (ignoring case), or null. */
    fun findMotion(keyword: String): MotionData? =
        motionsByName.entries.firstOrNull { it.key.contains(keyword, ignoreCase = true) }?.value
    /**
     * Both collections are cleared first, so the new list replaces the loaded motions rather than
     * adding to them.
     */
    fun setMotionFiles(files: List<File>) {
        motionFiles = files
        motions.clear()
        motionsByName.clear()
        loadMotions(files.toTypedArray())
    }

    /** Prepares the viewer for showing the model: the stored display settings are read. */
    fun initialize() {
        // Runs before the copy, so repeat takes the stored motionRepeat value instead of its
        // default.
        loadViewerData()
        repeat = motionRepeat
    }

    /** Puts playback back to its start: nothing queued, no time, no held parameters. */
    fun resetState() {
        playQueue.clear()
        time = null
        zoom = null
        currentTime = 0L
        startTime = 0L
        playing = false
        motionStarted = false
        // Guarded because resetState may run before addModel has set modelData.
        if (::modelData.isInitialized) modelData.resetParameters()
    }

    /** The viewer closes: its display settings are kept and its undo histories dropped. */
    fun dispose() {
        saveViewerData()
        viewPanel.discardAllEdits()
        sidePanel.discardAllEdits()
    }

    /**
     * Viewerの表示設定を保存する。
     */
    fun saveViewerData() {
        // Five flags are stored under the ViewerData group with the keys loadViewerData reads; an
        // exception is printed and the remaining writes are skipped.
        try {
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
            // The current value is the default, so a missing key leaves the field unchanged; a
            // null or non-Boolean result throws, so a bad motionBreath keeps eyeBlink loaded while
            // breath and later flags keep their values.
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
        // Each file is loaded on its own, so a missing or unreadable file is logged and the others
        // still load.
        for (file in files) {
            try {
                val fileInputStream = FileInputStream(file)
                val motion = MotionData.load(fileInputStream)
                motions.add(motion)
                // Keyed by the file name without extension, so idle.json becomes idle; a second
                // file with that name replaces the map entry while both stay in the list.
                motionsByName[file.nameWithoutExtension] = motion
            } catch (fileNotFound: FileNotFoundException) {
                // Caught before its superclass IOException, so missing files get this one-line
                // message.
                System.err.printf("file not found : %s\t\t\t\t\t@@ViewerData\n", file)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    fun initializeRenderer() {
        assert(renderer != null)
        // The flag behind initializeOnce is shared by all renderers, so only the first call across
        // all viewers has an effect.
        renderer.initializeOnce()
    }

    /**
     * Undo history whose [begin] and [end] gather the edits added between them into one step.
     */
    class UndoStack : UndoHistory {
        /**
         * Holds committed steps; compound is non-null only between begin and end.
         */
        private val manager = UndoManager()
        private var compound: CompoundEdit? = null

        fun begin() {
            // Calls do not nest: a second begin reuses the open compound and the first end closes
            // it, so begin, begin, edit, end commits one step.
            if (compound == null) compound = CompoundEdit()
        }

        fun end() {
            val edit = compound ?: return
            compound = null
            // Ended before it is handed over, so undo and redo treat all gathered edits as one
            // step.
            edit.end()
            manager.addEdit(edit)
        }

        /**
         * While a compound is open the edit joins it; otherwise it goes straight into the manager
         * as its own step.
         */
        fun addEdit(edit: UndoableEdit): Boolean = compound?.addEdit(edit) ?: manager.addEdit(edit)

        override fun canUndo(): Boolean = manager.canUndo()

        override fun canRedo(): Boolean = manager.canRedo()

        fun canUndoOrRedo(): Boolean = manager.canUndoOrRedo()

        override fun undo() = manager.undo()

        override fun redo() = manager.redo()

        fun discardAllEdits() = manager.discardAllEdits()
    }
}
