package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh.StrokeMeshEditor
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.appCtrlImpl.ui.snapshot.SnapShotManager
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionManager
import com.telvifen.cubism.view.context.guiEntity.GButtonEntity
import com.telvifen.cubism.view.context.toolbar.ViewToolbarBase
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutHelper
import com.telvifen.cubism.view.gl.render.CanvasView
import com.telvifen.doc.IEditMode
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CPoint
import com.telvifen.type.CRect
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.IAbstractOption
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.util.UiThreads
import java.util.UUID

/**
 * キャンバスのビュー（ひとつのタブ）の基底。
 *
 * A view shows one document on a [CanvasView] of the main window: it owns the scene graph that is
 * drawn ([sceneGraph], drawn by [renderSystem] through the camera of [cameraManager]) and the
 * actions that turn the mouse and pen input on the canvas into edits ([actionManager]). The view
 * area calls [render] for every frame and [onInputEvent] for every input; subclasses build the
 * scene in [updateScene] and pick the actions in [decideAction].
 *
 * @param doc the document shown; subclasses keep it in [doc] (assigned after this constructor)
 */
abstract class CEViewContext(doc: IDocument, completePack: CECompletePack) : ICTreeAccessible, IAbstractOption {

    /** The document the view shows. */
    @HideInInspector
    abstract val doc: IDocument

    /**
     * JvmName renames the generated getter. Left as getCompletePack, it would clash on the JVM
     * with the explicit function below. The same holds for the other renamed accessors in these
     * views.
     */
    @get:JvmName("completePackValue")
    @HideInInspector
    val completePack: CECompletePack = completePack

    fun getCompletePack(): CECompletePack = completePack

    /** Identifies the view (a document can have several views). */
    @get:JvmName("viewContextGuidValue")
    val viewContextGuid: String = UUID.randomUUID().toString()

    /**
     * A new random id for each instance; it is not kept across runs.
     */
    fun getViewContextGuid(): String = viewContextGuid

    /** The name of the view's tab. */
    open val contextName: String
        get() = doc.fileContent?.file?.nameWithoutExtension ?: javaClass.simpleName

    //------------------------------------------------------------
    // scene, camera, drawing
    //------------------------------------------------------------

    @get:JvmName("sceneGraphValue")
    val sceneGraph: CESceneGraphEx = CESceneGraphEx()

    fun getSceneGraph(): CESceneGraphEx = sceneGraph

    @get:JvmName("cameraManagerValue")
    val cameraManager: CECameraManager = CECameraManager(this)

    fun getCameraManager(): CECameraManager = cameraManager

    /** Draws [sceneGraph]. */
    val renderSystem: RenderSystem = RenderSystem(sceneGraph)

    /** Debug and performance display of the view. */
    @get:JvmName("developSettingValue")
    val developSetting: ViewDebugState.DebugState = ViewDebugState.DebugState()

    fun getDevelopSetting(): ViewDebugState.DebugState = developSetting

    /** How the view area itself is drawn: its frame and background, the grid, the guides, the glue. */
    @get:JvmName("appearanceSettingValue")
    val appearanceSetting: AppearanceSetting = AppearanceSetting()

    fun getAppearanceSetting(): AppearanceSetting = appearanceSetting

    /** The zoom (percent) the view keeps across resizes; null until the first layout. */
    @get:JvmName("canvasScaleValue")
    @set:JvmName("canvasScaleAssign")
    var canvasScale: Float? = null

    fun getCanvasScale(): Float? = canvasScale

    /** The size of the document (pixels); the camera frames it. */
    @get:JvmName("documentSizeValue")
    @set:JvmName("documentSizeAssign")
    var documentSize: CSize
        get() = cameraManager.documentSize
        set(value) {
            // Both the camera and the canvas entity follow the new size, and the canvas keeps its
            // transparent mode.
            cameraManager.documentSize = value
            sceneGraph.canvasEntity.setupCanvas(GRectF(0f, 0f, value.width.toFloat(), value.height.toFloat()), sceneGraph.canvasEntity.transparentMode)
        }

    fun setDocumentSize(size: CSize) {
        documentSize = size
    }

    /**
     * The canvas the view is drawn on; setting it ties the area's drawing and input to this view.
     */
    var viewArea: CanvasView? = null
        set(value) {
            // The field is set first. A null value only clears the field; no hooks are set.
            field = value
            if (value != null) {
                // From here on, the area draws through render and sends its input to this view's
                // onInputEvent.
                value.viewContext__testImpl = this
                value.setRenderFunc { rc, viewRect, clipRect -> render(rc, viewRect, clipRect) }
                value.setOnInputEvent { onInputEvent(it) }
            }
        }

    /** Snapshots kept to compare the current state with ([SnapShotManager]). */
    @HideInInspector
    val tempSnapShotData = TempSnapShotData()

    /** The toolbar drawn over the view; null for a view without one. */
    open fun getViewContextMenu(): ViewToolbarBase? = null

    @get:JvmName("viewContextMenuValue")
    val viewContextMenu: ViewToolbarBase?
        get() = getViewContextMenu()

    //------------------------------------------------------------
    // edit mode
    //------------------------------------------------------------

    /** The edit mode the view edits in (the document's current one). */
    @get:JvmName("currentEditModeValue")
    @set:JvmName("currentEditModeAssign")
    var currentEditMode: IEditMode? = null

    fun getCurrentEditMode(): IEditMode? = currentEditMode

    fun setCurrentEditMode(mode: IEditMode?) {
        currentEditMode = mode
    }

    /**
     * The document's edit mode changed to [mode]; the view follows it.
     */
    open fun internal_setEditMode(mode: IEditMode, tag: ViewContextTag?) {
        currentEditMode = mode
        repaintCanvas()
    }

    //------------------------------------------------------------
    // input and actions
    //------------------------------------------------------------

    /** The actions of the view; subclasses add their action groups. */
    val actionManager: ActionManager = ActionManager(this)

    /** The action context made for the last input. */
    @HideInInspector
    var _lastActionPack: ActionContext? = null

    /**
     * Valid only after an input has made a pack; before the first one, the non-null assertion
     * throws.
     */
    open val lastActionPack: ActionContext
        get() = _lastActionPack!!

    /** The strokes drawn for the stroke mesh of the mesh editor (only the modeling view draws them). */
    @HideInInspector
    val strokeDataManager = StrokeMeshEditor()

    /** The last mouse event on the view (for hover and the delayed move). */
    var lastMouseEvent: WidgetMouseEvent? = null

    /** When the last input arrived (nanoseconds). */
    var inputEventTime: Long = 0L

    /**
     * Makes the action context for [event] at [point] (component coordinates); null when the
     * context is made without an input (for the camera or the palettes).
     */
    abstract fun createActionPack(event: CInputEvent?, point: CPoint?): ActionContext

    /** Picks and runs the action for [actionContext]; [finish] ends the gesture. */
    open fun decideAction(actionContext: ActionContext, finish: Boolean) {
        // Redraws after every decision, whether or not an action ran.
        actionManager.decideAction(actionContext, finish)
        completePack.repaintCanvas()
    }

    /** Shows the context menu of the view for [actionContext]. */
    open fun popupContextMenu(actionContext: ActionContext) {
    }

    /**
     * An input on the view area: the view becomes current on a press, the action for the input is
     * decided (a release finishes the gesture), and the popup trigger opens the context menu.
     */
    open fun onInputEvent(event: CInputEvent) {
        // Taken before any work, so the delayed move below is measured against when this input
        // arrived.
        val time = System.nanoTime()
        inputEventTime = time
        ViewOverlays.showUserOperation(this, event)
        // During a drag, the current point is kept, not the press point.
        val mouse = (event as? DragGesture)?.getCurrent() ?: event as? WidgetMouseEvent
        if (mouse != null) lastMouseEvent = mouse
        // The view becomes current before its action pack is made, and only on a press; moves over
        // another view do not switch it.
        if (event.isMousePressed() && completePack.currentViewContext !== this) {
            completePack.currentViewContext = this
        }
        val pack = createActionPack(event, mouse?.localPoint)
        _lastActionPack = pack
        // The popup trigger opens the menu, and no action is decided for this input.
        if (event.isPopupTrigger) {
            popupContextMenu(pack)
            return
        }
        // A release finishes the gesture.
        decideAction(pack, event.isMouseReleased())
        if (event.isMouseReleased()) {
            // Only after a release, passing this input's time.
            ViewOverlays.redispatchDelayedMouseMove(this, pack, time)
        }
    }

    //------------------------------------------------------------
    // activation, drawing
    //------------------------------------------------------------

    /** The view became the current one. */
    abstract fun activateView()

    /** Another view became the current one. */
    abstract fun deactivateView()

    /** Builds the scene for the frame being drawn. */
    open fun updateScene(renderContext: RenderContext) {
    }

    /** Brings the bounding box of the selection up to date. */
    open fun updateBoundingBox() {
    }

    /**
     * The rectangles of the last frame. The camera is worked out again only when either one
     * changes, and always on the first frame, since both start null.
     */
    private var lastViewRect: CRect? = null
    private var lastClipRect: CRect? = null

    /**
     * Draws the view: [viewRect] is the view's area on the component (the view window has set the
     * GL viewport and scissor to it), [clipRect] the area it may draw in.
     */
    open fun render(renderContext: RenderContext, viewRect: CRect, clipRect: CRect) {
        val gl = renderContext.gl
        developSetting.fpsHistory.beginMeasure()
        if (viewRect != lastViewRect || clipRect != lastClipRect) {
            cameraManager.viewRectChanged(renderContext, viewRect, clipRect)
            lastViewRect = viewRect
            lastClipRect = clipRect
        }
        // Frame time covers only updateScene; the fps measure covers the whole of render.
        developSetting.frameTimeHistory.beginMeasure()
        updateScene(renderContext)
        developSetting.frameTimeHistory.endMeasure()
        updatePerformanceDisplay()

        // The area's mesh is drawn before the camera is applied; the area's lines are drawn after
        // the scene.
        ViewOverlays.drawViewAreaMesh(this, renderContext, gl)
        // The canvas follows the canvas settings (check size and shading) as they are now.
        sceneGraph.canvasEntity.updateMaterial()
        // The camera is applied before the scene is drawn.
        renderContext.applyCamera(cameraManager.camera)
        renderSystem.renderScene(renderContext, cameraManager.viewportRectOnComponent, false)
        if (appearanceSetting.viewAreaOverlay.linesVisible) {
            ViewOverlays.drawViewAreaLine(this, renderContext, gl)
        }
        developSetting.fpsHistory.endMeasure()
        // Only the current view takes a pending snapshot. It is posted to run later, outside this
        // draw.
        if (tempSnapShotData.isPending && completePack.currentViewContext === this) {
            UiThreads.invokeLater { SnapShotManager.processPendingSnapShot(completePack) }
        }
    }

    private fun updatePerformanceDisplay() {
        // The performance display needs both the view's showFps and the global profile switch;
        // otherwise it is hidden on every frame.
        if (developSetting.showFps && isProfileEnabled()) {
            ViewOverlays.showPerformanceText(this)
            ViewOverlays.updateFpsGraph(this)
        } else {
            ViewOverlays.hidePerformanceText(this)
            ViewOverlays.hideFpsGraph(developSetting, sceneGraph)
        }
    }

    /** Closes the tab of the view. */
    fun closeView() {
        SGLayoutHelper.Commands.closeTab(completePack.mainFrameCtrl.viewManager.windowManager, this)
    }

    /** The widget the views are drawn in (to place menus on). */
    fun widget(): CWidget = completePack.mainFrameCtrl.canvasCtrl.getCanvas()

    /** Redraws the canvas. */
    fun repaintCanvas() {
        completePack.repaintCanvas()
    }

    /** Nothing can be edited in the view (it plays a motion). */
    open fun isAllLock(): Boolean = false

    /**
     * Reads the overridable function, so subclasses override the function, not this property.
     */
    @get:JvmName("isAllLockValue")
    val isAllLock: Boolean
        get() = isAllLock()

    //------------------------------------------------------------
    // hints, grid, guides
    //------------------------------------------------------------

    /**
     * Shows [text] over the bottom of the view for [duration] seconds; a hint with the same
     * [hintKey] is replaced.
     */
    fun showHint(text: String, duration: Float, hintKey: String? = text): HintEntity? =
        ViewOverlays.showHint(this, text, duration, hintKey)

    /** Like [showHint]; clicking the hint calls [func]. */
    fun showHintWithFunc(text: String, duration: Float, hintKey: String?, func: ((GButtonEntity) -> Unit)?): HintEntity? =
        ViewOverlays.showHint(this, text, duration, hintKey, func)

    fun isGridVisible(): Boolean = appearanceSetting.grid_enabled

    open fun setGridVisible(visible: Boolean) {
        appearanceSetting.grid_enabled = visible
        repaintCanvas()
    }

    fun isGuideVisible(): Boolean = appearanceSetting.guide_enabled

    open fun setGuideVisible(visible: Boolean) {
        appearanceSetting.guide_enabled = visible
        repaintCanvas()
    }

    /** The parameters of [model] changed while the view drew it: the parameter palette follows. */
    fun updateParameterPalette(model: CModel) {
        // Only the current view updates the palette; other views leave it alone.
        if (completePack.currentViewContext === this) {
            completePack.updateParameter(false)
        }
    }

    //------------------------------------------------------------
    // options, tree
    //------------------------------------------------------------

    /** Values kept per view by the updaters (physics time ...). */
    @HideInInspector
    override var _optionOfIOption: HashMap<Any, Any?>? = HashMap()

    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = contextName

        // The inspector tree shows the camera, the scene graph and the action manager under the
        // view.
        override fun getChildren(selector: TreeSelector): List<Any?> =
            listOf(cameraManager, sceneGraph, actionManager)
    }

    override fun toString(): String = "${javaClass.simpleName}($contextName)"

    /**
     * How the view area is drawn: the frame and background of the area ([viewAreaOverlay]), the
     * grid, the guides and the strength of the glue display.
     */
    class AppearanceSetting {
        val viewAreaOverlay = ViewDebugState.ViewAreaOverlay()

        /**
         * Shortcuts into viewAreaOverlay; they hold no state of their own.
         */
        val lineCamera get() = viewAreaOverlay.lineCamera
        val lineBox get() = viewAreaOverlay.viewAreaLineBox
        val backgroundCamera get() = viewAreaOverlay.backgroundCamera
        val backgroundPanel get() = viewAreaOverlay.viewAreaBackgroundPanel

        /**
         * The grid starts hidden and the guides start shown.
         */
        var grid_enabled: Boolean = false
        var guide_enabled: Boolean = true

        /** How strongly glued points are shown (0 hides the glue). */
        var glueStrength: Float
            get() = viewAreaOverlay.glueLevel
            set(value) {
                viewAreaOverlay.glueLevel = value
            }

        /**
         * Aliases of glueStrength.
         */
        fun glueOpacity(): Float = glueStrength

        fun getGlueOpacity(): Float = glueStrength

        fun setGlueOpacity(value: Float) {
            glueStrength = value
        }
    }

    /** The snapshots of the view: [index] is the slot being captured, [isPending] asks for a capture. */
    class TempSnapShotData {
        var isPending: Boolean = false
        /**
         * -1 while no slot is being captured; valid slots run from 0 to SLOT_COUNT - 1.
         */
        var index: Int = -1
        /**
         * All four slots exist from the start, with empty entries.
         */
        val entries: Array<SnapShotManager.SnapShotEntry> = Array(SLOT_COUNT) { SnapShotManager.SnapShotEntry(null, null) }

        companion object {
            const val SLOT_COUNT = 4
        }
    }

    companion object {
        /**
         * Shared by every view, so switching it affects all of them.
         */
        private var profileEnabled = false

        /** Whether the views measure and show their drawing time. */
        @JvmStatic
        fun isProfileEnabled(): Boolean = profileEnabled

        @JvmStatic
        fun setProfileEnabled(enabled: Boolean) {
            profileEnabled = enabled
        }
    }
}
