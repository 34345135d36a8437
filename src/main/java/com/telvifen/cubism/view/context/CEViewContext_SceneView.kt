package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.action.ViewActions
import com.telvifen.cubism.view.context.action.camera.ArcAroundActionGroup
import com.telvifen.cubism.view.context.action.camera.CameraActions
import com.telvifen.cubism.view.context.action.camera.FocusActionGroup
import com.telvifen.cubism.view.context.action.camera.RotateActionGroup
import com.telvifen.cubism.view.context.action.camera.ScaleActionGroup
import com.telvifen.cubism.view.context.action.camera.WheelActions
import com.telvifen.cubism.view.context.action.markerSelection.ParamCtrlMarkerAction
import com.telvifen.cubism.view.context.action.markerSelection.ParamCtrlMarkerAction2
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.cubism.view.context.boundingBox.BoundingBoxDrawEntity
import com.telvifen.cubism.view.context.boundingBox.BoundingBoxDrawEntity_forScene
import com.telvifen.cubism.view.palette.scene.parameterBookmark.CustomParameterBookmarkLabelController
import com.telvifen.cubism.view.palette.scene.parameterBookmark.ParameterBookmarkActions
import com.telvifen.doc.IEditMode
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.colormesh.ShapeDrawer
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CPoint
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.WidgetMouseEvent

/**
 * シーンのビュー: shows the scene of an animation document at the current frame of the timeline,
 * with its tracks (models, images, sounds) and the markers of the parameter controllers.
 */
class CEViewContext_SceneView(
    doc: CSceneDocument,
    completePack: CECompletePack
) : CEViewContext(doc, completePack), HasSceneInstance {

    /**
     * Redeclared with the scene document's type so the scene members below can be reached without
     * casts.
     */
    @HideInInspector
    override val doc: CSceneDocument = doc

    /** The scene the view shows. */
    val sceneSource: CSceneSource
        get() = doc.sceneSource

    /** The instance of the scene drawn by the view. */
    @HideInInspector
    override val sceneInstance: CSceneInstance = CSceneInstance(doc.sceneSource)

    /** The windows of the parameter bookmarks of the scene's document. */
    val windowManager
        get() = doc.windowManager

    /** The labels of the parameter bookmarks shown over the view. */
    @HideInInspector
    val parameterBookmarkLabelController = CustomParameterBookmarkLabelController(this)

    /** Redraws the scene while a marker of a parameter controller is dragged. */
    @HideInInspector
    val paramCtrlDragUpdater = ParamCtrlDragUpdater()

    init {
        // Read only here, at construction: a later change to the canvas size does not resize the
        // document area.
        documentSize = sceneSource.canvas.toCSize()
        // The instance hangs under the canvas entity, so the scene is drawn as part of the canvas.
        sceneGraph.canvasEntity.children.add(sceneInstance)
        setGuideVisible(true)
        actionManager += CameraActions
        actionManager += WheelActions
        actionManager += RotateActionGroup
        actionManager += ScaleActionGroup
        actionManager += ArcAroundActionGroup
        actionManager += FocusActionGroup
        actionManager += ParamCtrlMarkerAction
        actionManager += ParamCtrlMarkerAction2
        actionManager += ParameterBookmarkActions
        actionManager += ViewActions
    }

    override val contextName: String
        get() = sceneSource.sceneName

    /**
     * A null event becomes CInputEvent.dummy, so an action manager can be made outside input
     * handling (as updateBoundingBox does); the point may stay null.
     */
    override fun createActionPack(event: CInputEvent?, point: CPoint?): MovieTrackActionManager =
        MovieTrackActionManager(completePack, this, event ?: CInputEvent.dummy, point)

    /**
     * The instance is rebuilt on every activation, so changes made while another tab was current
     * show up.
     */
    override fun activateView() {
        sceneInstance.resetInstance_testImpl()
        repaintCanvas()
    }

    /** Builds the instance of the scene again (after its tracks changed) and redraws it. */
    fun resetSceneInstance() {
        sceneInstance.resetInstance_testImpl()
        repaintCanvas()
    }

    /**
     * The instance is kept; only a redraw is needed.
     */
    override fun deactivateView() {
        repaintCanvas()
    }

    /**
     * The tag is not read; the mode is stored and the canvas redrawn.
     */
    override fun internal_setEditMode(mode: IEditMode, tag: ViewContextTag?) {
        currentEditMode = mode
        repaintCanvas()
    }

    /** The ghosts of the onion skin, emptied and drawn anew each frame. */
    private val onionskinDrawer = ShapeDrawer(renderSystem)

    /**
     * The instance is brought to the current frame first, so the ghosts and the box below are
     * worked out from the tracks as they stand at that frame.
     */
    override fun updateScene(renderContext: RenderContext) {
        sceneInstance.update(this, sceneInstance.currentTime.framePos)
        // Drops the previous frame's ghosts before the new ones are drawn.
        onionskinDrawer.dispose()
        onionskinDrawer.mode = SortingLayer.Front
        ViewOverlays.drawOnionskin(onionskinDrawer, ViewOverlays.sceneOnionskinGhosts(this))
        updateBoundingBox()
    }

    override fun updateBoundingBox() {
        // With no box set, nothing is worked out; setting eBoundingBox to null also turns off the
        // box buttons in onInputEvent.
        val entity = eBoundingBox ?: return
        // The tracks move with the frame, so the box is worked out each frame, from a new action
        // context (one reads the selected tracks only once).
        doc.sceneEditMode.selector.boundingBox.setDirty()
        entity.update(createActionPack(null, null), sceneGraph)
    }

    /** A press landed on a button of the box: the events up to the release are the button's. */
    private var boxButtonPressed = false

    /**
     * The buttons of the box get the mouse first (their rollover, press and click); a press on one
     * of them does not reach the view's actions, nor do the events after it up to the release.
     */
    override fun onInputEvent(event: CInputEvent) {
        // A drag is read through its current mouse event; events that are not mouse events skip
        // the buttons and go straight to the view's actions.
        val mouse = (event as? DragGesture)?.getCurrent() ?: event as? WidgetMouseEvent
        val buttons = eBoundingBox?.buttons
        if (mouse != null && buttons != null) {
            val point = GVector2(mouse.localX.toFloat(), mouse.localY.toFloat())
            val pack = createActionPack(event, mouse.localPoint)
            var onButton = false
            // Every button is updated, not only the first hit, so each one's rollover state
            // follows the pointer.
            for (button in buttons) {
                if (button.updateMouse(point, event.isMousePressed(), event.isMouseReleased(), pack)) onButton = true
            }
            // Only a press sets the flag: a drag that starts off the buttons and passes over one
            // still reaches the view's actions.
            if (event.isMousePressed()) boxButtonPressed = onButton
            if (boxButtonPressed) {
                // The release clears the flag but is still kept from the view's actions, as it
                // ends the button's press.
                if (event.isMouseReleased()) boxButtonPressed = false
                // Redraws so the buttons' new rollover and press states show.
                repaintCanvas()
                return
            }
        }
        super.onInputEvent(event)
    }

    /** Brings the scene to the dragged values of the markers and redraws it. */
    inner class ParamCtrlDragUpdater {
        /**
         * Uses the same frame as updateScene; the redraw follows at once so the drag shows while
         * it goes on.
         */
        fun update() {
            sceneInstance.update(this@CEViewContext_SceneView, sceneInstance.currentTime.framePos)
            repaintCanvas()
        }
    }

    /** The box drawn around the selected tracks of the scene. */
    @HideInInspector
    var eBoundingBox: BoundingBoxDrawEntity? = BoundingBoxDrawEntity_forScene()

    companion object {
        /** A view of [doc] as a new tab of the main window (the caller makes it current). */
        fun open(doc: CSceneDocument, completePack: CECompletePack): CEViewContext_SceneView {
            val view = CEViewContext_SceneView(doc, completePack)
            // The view area comes from the main window's manager and is registered there before
            // the view is returned.
            val windowManager = completePack.mainFrameCtrl.viewManager.windowManager()
            view.viewArea = windowManager.createViewArea__testImpl()
            // Non-null here, as viewArea was set on the line above.
            windowManager.addViewArea(null, view.viewArea!!, false)
            return view
        }
    }
}
