package com.telvifen.cubism.view.context

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.MotionSyncAudioPlayer
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.appCtrlImpl.ui.dialog.TargetVersionSelectDialog
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.ModelImageRenderer
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.RotationDeformer_DrawNormal
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_EditableMesh
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.modeling.ui.template.gl_testDraw.DeformerDrawer
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Main
import app.text.Messages
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.selection.ACGuidSelection
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.action.BrushSelectionTools
import com.telvifen.cubism.doc.model.extension.controller.CControllerExtension
import com.telvifen.cubism.doc.model.extension.controller.ControllerPointRef
import com.telvifen.cubism.doc.model.extension.controller.ControllerToolAction
import com.telvifen.cubism.view.context.action.LassoActions
import com.telvifen.cubism.view.context.action.DeformBrushAction
import com.telvifen.cubism.view.context.action.PointDragActions
import com.telvifen.cubism.view.context.action.ViewActions
import com.telvifen.cubism.view.context.action.action_meshEditor.MeshEditorActions
import com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh.StrokeMeshEditor
import com.telvifen.cubism.view.context.action.camera.ArcAroundActionGroup
import com.telvifen.cubism.view.context.action.camera.CameraActions
import com.telvifen.cubism.view.context.action.camera.DepthActions
import com.telvifen.cubism.view.context.action.camera.FocusActionGroup
import com.telvifen.cubism.view.context.action.camera.RotateActionGroup
import com.telvifen.cubism.view.context.action.camera.ScaleActionGroup
import com.telvifen.cubism.view.context.action.camera.WheelActions
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionPack
import com.telvifen.cubism.view.context.actionManager.TransformActionPack
import com.telvifen.cubism.view.context.boundingBox.BoundingBoxDrawEntity
import com.telvifen.cubism.view.context.boundingBox.BoundingBoxDrawEntity_forModel
import com.telvifen.cubism.view.context.drawImpl.EditableMeshSelectionEntity
import com.telvifen.cubism.view.context.drawImpl.MeshEditOverlay
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandlerManager
import com.telvifen.cubism.view.context.toolbar.ModelingToolbar
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_Controller
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual.MeshEditSubTool
import com.telvifen.cubism.doc.model.affecter.glue.GlueActionGroup
import com.telvifen.cubism.doc.model.deformer.rotation.RotationDeformerAction
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPenAction
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathToolAction
import com.telvifen.doc.IEditMode
import com.telvifen.doc.selection.ISelection
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.colormesh.ShapeDrawer
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.geometry.GImageEntity
import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.gridPanel.GridPanelEntity
import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CPoint
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.cubism.view.context.guiEntity.AGSimpleIconButtonEntity
import com.telvifen.util.UUConfig
import com.telvifen.util.log.AppLogger
import javax.swing.Timer

/**
 * モデリングビュー: the view that shows a model of a modeling document and edits it.
 *
 * The model instance ([model]) is drawn on the canvas of the view; the tools of the tool palette
 * act on it through the view's actions (point drag, brushes, deformers, art paths, glue). The view
 * can show only some objects ([isSolo]), hide or lock the drawables and the deformers, play the
 * random pose, record the parameters it plays ([startRecording]) and keep a snapshot of the canvas.
 */
open class CEViewContext_ModelingView(
    doc: CModelingDocument,
    model: CModel,
    completePack: CECompletePack
) : CEViewContext(doc, completePack), ModelViewContext {

    /**
     * Narrows the document to a modeling document for this view.
     */
    @HideInInspector
    override val doc: CModelingDocument = doc

    /** 選択の外接矩形（モデリングのセレクタのもの） */
    val boundingBox_2
        get() = doc.selector.boundingBox

    @get:JvmName("modelValue")
    val model: CModel = model

    /** The file name of the document, or the model's name before it is saved. */
    override val contextName: String
        get() = doc.file?.nameWithoutExtension ?: doc.modelName

    override fun getModel(): CModel = model

    /** How the meshes are drawn. */
    enum class ViewMode { Normal, Outline, Textured }

    /**
     * Every change of the mode redraws.
     */
    var currentViewMode: ViewMode = ViewMode.Normal
        set(value) {
            field = value
            repaintCanvas()
        }

    /** The toolbar drawn over the top and the bottom of the view. */
    @HideInInspector
    val toolbar: ModelingToolbar by lazy { ModelingToolbar(this) }

    /**
     * Created on first use.
     */
    override fun getViewContextMenu(): ModelingToolbar = toolbar

    /** The overlays of the view (mesh edit panel, bounding box) and their state. */
    @HideInInspector
    val drawImpl = DrawImpl()

    /** The temporary handlers (scale, rotate, free deform, warp, path) on the selection. */
    @get:JvmName("temporaryHandlerManagerValue")
    @HideInInspector
    val temporaryHandlerManager: TemporaryHandlerManager = TemporaryHandlerManager(this)

    fun getTemporaryHandlerManager(): TemporaryHandlerManager = temporaryHandlerManager

    /** The guides the dragged points snapped to. */
    @HideInInspector
    val snapGuideGuids: MutableSet<Any> = LinkedHashSet()

    /** The selection last shown in the inspector. */
    @HideInInspector
    var lastModelSelection: List<ISelection> = emptyList()

    /** The depth the layers are spread to when the camera arcs around the model. */
    val layerDepthVisualizer = LayerDepthVisualizer()

    /** The audio of the motion sync that drives the lip sync of the view's model. */
    @get:JvmName("motionSyncAudioPlayerValue")
    @set:JvmName("motionSyncAudioPlayerAssign")
    @HideInInspector
    var motionSyncAudioPlayer: MotionSyncAudioPlayer? = null

    fun getMotionSyncAudioPlayer(): MotionSyncAudioPlayer? = motionSyncAudioPlayer

    //------------------------------------------------------------
    // visibility and lock of the objects in the view
    //------------------------------------------------------------

    private var drawableVisible = true
    /**
     * These flags belong to the view. The model's drawables are turned off in updateScene each
     * frame, not here.
     */
    private var deformerVisible = true

    /**
     * Renamed so the property accessors do not clash with isDrawableLocked and setDrawableLocked
     * below.
     */
    @get:JvmName("isDrawableLockedValue")
    @set:JvmName("setDrawableLockedValue")
    var isDrawableLocked: Boolean = false
        set(value) {
            field = value
            repaintCanvas()
        }

    @get:JvmName("isDeformerLockedValue")
    @set:JvmName("setDeformerLockedValue")
    var isDeformerLocked: Boolean = false
        set(value) {
            field = value
            repaintCanvas()
        }

    fun isDrawableLocked(): Boolean = isDrawableLocked

    fun setDrawableLocked(locked: Boolean) {
        isDrawableLocked = locked
    }

    fun isDrawableVisible(): Boolean = drawableVisible

    fun setDrawableVisible(visible: Boolean) {
        drawableVisible = visible
        repaintCanvas()
    }

    fun isDeformerVisible(): Boolean = deformerVisible

    fun setDeformerVisible(visible: Boolean) {
        deformerVisible = visible
        repaintCanvas()
    }

    /** Nothing can be edited while the view plays a motion (the random pose or a recording). */
    override fun isAllLock(): Boolean = randomPoseAnimation || recording

    /** Whether [selection] is of an object the view shows and lets edit. */
    fun isEditableInView(selection: ISelection): Boolean {
        // Selections without a guid are always editable. So are objects the model does not find
        // and objects that are neither drawables nor deformers.
        val guid = (selection as? ACGuidSelection)?.guid ?: return true
        return when (model.getObject(guid)) {
            is ACDrawable -> drawableVisible && !isDrawableLocked
            is ACDeformer -> deformerVisible && !isDeformerLocked
            else -> true
        }
    }

    //------------------------------------------------------------
    // solo
    //------------------------------------------------------------

    /** Only [soloTargetObjects] are shown. */
    @get:JvmName("isSoloValue")
    @set:JvmName("setSoloValue")
    var isSolo: Boolean = false

    fun setSolo(solo: Boolean) {
        isSolo = solo
    }

    @get:JvmName("soloTargetObjectsValue")
    val soloTargetObjects: MutableList<ACParameterControllable> = ArrayList()

    fun getSoloTargetObjects(): MutableList<ACParameterControllable> = soloTargetObjects

    /** In solo, the other objects are drawn faint (with their opacity) instead of hidden. */
    private var enableApplyOpacityForSolo = false

    /** In solo, the other objects keep their colour instead of being drawn grey. */
    private var enableApplyColorForSolo = false

    fun getEnableApplyOpacityForSolo(): Boolean = enableApplyOpacityForSolo

    fun setEnableApplyOpacityForSolo(enabled: Boolean) {
        enableApplyOpacityForSolo = enabled
        updateSoloState()
    }

    fun getEnableApplyColorForSolo(): Boolean = enableApplyColorForSolo

    fun setEnableApplyColorForSolo(enabled: Boolean) {
        enableApplyColorForSolo = enabled
        updateSoloState()
    }

    /**
     * Applies the solo to the drawn objects: in solo, a drawable is drawn when it is a target, is
     * under a target part or deformer, or (with the opacity option) faintly as the others.
     */
    fun updateSoloState() {
        // A set, so each target test is a lookup.
        val targets = soloTargetObjects.toSet()
        for (drawable in model.allDrawables) {
            // Outside solo, or with the opacity option, every drawable is enabled; otherwise only
            // the targets and what lies under them.
            drawable.setEnabled(!isSolo || enableApplyOpacityForSolo || isSoloTarget(drawable, targets))
        }
        repaintCanvas()
    }

    private fun isSoloTarget(obj: ACParameterControllable, targets: Set<ACParameterControllable>): Boolean {
        if (obj in targets) return true
        val parents = obj.source.getAllParents()
        // An object is also a target when a target is one of its ancestors or the deformer it is
        // bound to.
        return targets.any { target -> target.source in parents || target.source.guid == obj.source.targetDeformerGuid }
    }

    //------------------------------------------------------------
    // animation, recording
    //------------------------------------------------------------

    /** The random pose plays in the view. */
    private var randomPoseAnimation = false

    fun isRandomPoseAnimation(): Boolean = randomPoseAnimation

    fun setRandomPoseAnimation(play: Boolean) {
        randomPoseAnimation = play
        // Starts or stops the continuous redraw.
        updateCanvasRefreshRate()
    }

    /** The sample animation the random pose plays (the toolbar's choice, at first the one its menu checks). */
    private var sampleAnimationName: ModelingToolbar.RandomPoseMode? = ModelingToolbar.RandomPoseMode.RANDOM_POSES

    fun getSampleAnimationName_testImpl(): ModelingToolbar.RandomPoseMode? = sampleAnimationName

    fun setSampleAnimationName_testImpl(name: ModelingToolbar.RandomPoseMode?) {
        sampleAnimationName = name
    }

    /** The model follows the animation sent by an external application. */
    private var externalAppAnimation = true

    fun isExternalAppAnimation(): Boolean = externalAppAnimation

    /** Parameters were changed by the external application: the palette and canvas follow. */
    fun updateExternalAppAutoAnimation() {
        updateParameterPalette(model)
        repaintCanvas()
    }

    private var recording = false
    /**
     * The recording makes a new animation by default.
     */
    private var createNewAnimation = true
    private val recordingFrames = ArrayList<RecordingFrame>()

    fun isRecording(): Boolean = recording

    fun getRecodingFrames(): MutableList<RecordingFrame> = recordingFrames

    /** The recording makes a new animation (true) or is added to the current one. */
    fun isCreateNewAnimation(): Boolean = createNewAnimation

    fun setCreateNewAnimation(createNew: Boolean) {
        createNewAnimation = createNew
    }

    /** Starts recording the parameters the view plays ([ModelUpdater] adds a frame per update). */
    fun startRecording() {
        // The frames of the previous recording are dropped before a new one starts.
        recordingFrames.clear()
        recording = true
        updateCanvasRefreshRate()
    }

    /** Stops the recording and makes a scene of the frames recorded ([createAnimation]). */
    fun stopRecordingAndCreateAnimation() {
        // Recording stops before the frames are copied, so no frame is added while the scene is
        // made. The copy keeps the scene apart from the list, which the next recording clears.
        recording = false
        updateCanvasRefreshRate()
        AppLogger.info("recording stopped : ${recordingFrames.size} frames")
        createAnimation(ArrayList(recordingFrames))
    }

    /**
     * Redraws the canvas continuously while the view plays (random pose, recording, motion sync
     * audio), otherwise only when something changes.
     */
    fun updateCanvasRefreshRate() {
        // Also continuous while the debug refresh is on.
        val continuous = randomPoseAnimation || recording || developSetting.isRefreshEnabled()
        // refreshTimer is a Swing timer, so its repaints run on the event thread. It is started or
        // stopped only when its state must change.
        if (continuous && !refreshTimer.isRunning) refreshTimer.start()
        if (!continuous && refreshTimer.isRunning) refreshTimer.stop()
        repaintCanvas()
    }

    /** Redraws the canvas about 30 times a second while the view plays. */
    private val refreshTimer = Timer(33) { repaintCanvas() }

    //------------------------------------------------------------
    // snapshot
    //------------------------------------------------------------

    private val uiImpl = UiImpl()

    fun getUiImpl(): UiImpl = uiImpl

    /** Draws the model as it is now into the snapshot shown over the canvas. */
    fun snapshot() {
        // Rendered at the model canvas's pixel size on a fully transparent background.
        val size = model.source.canvas
        // When no image is made, the old snapshot stays and nothing is redrawn.
        val image = ModelImageRenderer.renderSolidImageOnCurrentFrameBackground(
            model.source, size.pixelWidth, size.pixelHeight, model.parameterSet, CColor(0f, 0f, 0f, 0f)) ?: return
        // Replaces any snapshot shown before.
        uiImpl.setSnapshot(GTexture2D(image), size.pixelWidth.toFloat(), size.pixelHeight.toFloat())
        repaintCanvas()
    }

    fun setSnapShotVisibility(visible: Boolean) {
        // Does nothing before the first snapshot.
        uiImpl.getSnapshotImage()?.enabled = visible
        repaintCanvas()
    }

    //------------------------------------------------------------
    // setup, actions
    //------------------------------------------------------------

    /** Sets the view up for its model: the canvas, the model on it, the toolbar and the actions. */
    fun setup() {
        // The document size comes first: it sizes the canvas entity that the model is then added
        // to.
        documentSize = model.source.canvas.toCSize()
        // Room for the toolbar: 60 px above, 40 below and 20 on each side.
        cameraManager.setViewMarginPxOnComponent(CInsets(MENU_MARGIN_TOP, 20, MENU_MARGIN_BOTTOM, 20))
        sceneGraph.canvasEntity.children.add(model)
        toolbar.syncButtonStates()
        drawImpl.meshOverlay().addToScene(sceneGraph, doc, completePack) { repaintCanvas() }
        // The grid starts from the saved setting, and is off when there is none.
        setGridVisible(UUConfig.get("view_context_setting_grid_visible", false))
        // Actions are registered before the edit mode is applied.
        initAction()
        internal_setEditMode(doc.currentEditMode, null)
    }

    /** Frames the whole canvas in the view. */
    fun resetLayout() {
        cameraManager.cameraWrapper.reset()
        // Set to null so the next layout picks the zoom again.
        canvasScale = null
        repaintCanvas()
    }

    /** Registers the actions of the view. */
    open fun initAction() {
        // Cleared first, so calling initAction again does not register any group twice.
        actionManager.clearActions()
        actionManager += CameraActions
        actionManager += WheelActions
        actionManager += RotateActionGroup
        actionManager += ScaleActionGroup
        actionManager += ArcAroundActionGroup
        actionManager += DepthActions
        actionManager += FocusActionGroup
        actionManager += PointDragActions
        actionManager += ControllerToolAction
        actionManager += BrushSelectionTools
        actionManager += LassoActions
        actionManager += DeformBrushAction
        actionManager += RotationDeformerAction
        actionManager += ArtPathToolAction
        actionManager += ArtPathPenAction
        actionManager += GlueActionGroup
        actionManager += MeshEditorActions
        actionManager += ViewActions
    }

    /** The actions of the view work on transform action packs (the temporary handlers need them). */
    override fun createActionPack(event: CInputEvent?, point: CPoint?): TransformActionPack =
        TransformActionPack(completePack, this, event ?: CInputEvent.dummy, point)

    /**
     * Unlike the base, this never throws: without a pack it makes one at the last mouse point (or
     * at none) and keeps it.
     */
    @HideInInspector
    override val lastActionPack: TransformActionPack
        get() = (_lastActionPack as? TransformActionPack) ?: createActionPack(null, lastMouseEvent?.localPoint).also { _lastActionPack = it }

    override fun decideAction(actionContext: ActionContext, finish: Boolean) {
        // While locked, only presses are dropped. Drags and releases still pass, so a gesture
        // begun before the lock can end.
        if (isAllLock() && actionContext.isMousePressed()) {
            return
        }
        super.decideAction(actionContext, finish)
    }

    /** A press landed on a button of the toolbar or the box: the events up to the release are the button's. */
    private var toolbarPressed = false

    /**
     * The buttons of the toolbar and of the selection's box get the mouse first (their rollover,
     * press and click); a press on one of them does not reach the view's actions, nor do the events
     * after it up to the release.
     */
    override fun onInputEvent(event: CInputEvent) {
        // Input that is not from the mouse goes straight to the base handling.
        val mouse = (event as? DragGesture)?.getCurrent() ?: event as? WidgetMouseEvent
        if (mouse != null) {
            // Buttons are hit-tested in component coordinates.
            val point = GVector2(mouse.localX.toFloat(), mouse.localY.toFloat())
            val pack = createActionPack(event, mouse.localPoint)
            val pressed = event.isMousePressed()
            val released = event.isMouseReleased()
            var onButton = false
            // The box's buttons are put on the canvas only while each frame is drawn.
            val boxButtons = drawImpl.boundingBoxEntity().let { if (it.enabled) it.buttons else emptyList() }
            // Every button gets the event, even after one reports a hit, so the rollover of the
            // other buttons is updated too.
            for (button in sceneGraph.objectsOnComponent.traverseAll().filterIsInstance<AGSimpleIconButtonEntity>() + boxButtons) {
                if (button.updateMouse(point, pressed, released, pack)) onButton = true
            }
            // The toolbar handles every mouse event, whether it is on a button or not.
            toolbar.handleAction(pack, sceneGraph)
            // Decided on the press only; the later events of that gesture follow it.
            if (pressed) toolbarPressed = onButton
            // Events of a gesture begun on a button are swallowed up to and including the release,
            // which ends it.
            if (toolbarPressed) {
                if (released) toolbarPressed = false
                repaintCanvas()
                return
            }
        }
        super.onInputEvent(event)
    }

    override fun popupContextMenu(actionContext: ActionContext) {
        // A new menu object is made for each popup.
        ModelingContextMenu(this).showContextMenu(actionContext)
    }

    override fun activateView() {
        // The toolbar buttons are brought up to date when the view becomes current.
        toolbar.syncButtonStates()
        repaintCanvas()
    }

    override fun deactivateView() {
        // A temporary handler left open is finished when the view stops being current.
        temporaryHandlerManager.finish(completePack)
        repaintCanvas()
    }

    override fun internal_setEditMode(mode: IEditMode, tag: ViewContextTag?) {
        currentEditMode = mode
        // The mesh overlay's mode menu follows the new mode.
        drawImpl.meshOverlay().updateModeMenuItem(doc)
        repaintCanvas()
    }

    //------------------------------------------------------------
    // drawing
    //------------------------------------------------------------

    override fun updateScene(renderContext: RenderContext) {
        // The shapes of the view's draw commands (deformer grids, overlay texts) are drawn anew each frame.
        renderSystem.drawCommands.dispose()
        ModelUpdater.updateModel(this, model, hideExcept3D = true)
        drawImpl.drawOnionskin()
        // Solo is applied after the model update and before the visibility pass, so hidden
        // drawables stay hidden in solo too.
        if (isSolo) updateSoloState()
        for (drawable in model.allDrawables) {
            if (!drawableVisible) drawable.setEnabled(false)
        }
        // Depths follow the draw order that the model update just worked out.
        layerDepthVisualizer.apply(this)
        // May make the action pack when no input has come yet.
        toolbar.handleAction(lastActionPack, sceneGraph)
        drawImpl.updateGridAndGuides()
        drawImpl.meshOverlay().drawOverlay(doc, completePack)
        drawImpl.drawEditedMeshes()
        ViewOverlays.drawVertexLabels(this)
        drawImpl.drawTemporaryHandler()
        drawImpl.drawControllers()
        drawImpl.drawDeformers()
        updateBoundingBox()
        toolbar.syncButtonStates()
        // Cleared at the end, so a requested rebuild happens once, on this frame.
        drawImpl.renderState().resetFlg = false
    }

    override fun updateBoundingBox() {
        val entity = drawImpl.boundingBoxEntity()
        // The box is shown only in the modeling edit mode.
        entity.enabled = doc.currentEditMode === doc.editMode_modeling
        // The selection's points move with the parameters too, so the box is worked out each frame.
        boundingBox_2.setDirty()
        if (entity.enabled) entity.update(lastActionPack, sceneGraph)
    }

    /**
     * The overlays of the view: the mesh edit panel ([meshOverlay]), the panels of the toolbar
     * ([mainOverlay]) and the bounding box of the selection ([boundingBoxEntity]).
     */
    inner class DrawImpl {
        /**
         * Made on first use; its panel starts below the toolbar's top margin.
         */
        private val meshOverlay by lazy { MeshEditOverlay(this@CEViewContext_ModelingView, CInsets(MENU_MARGIN_TOP, 0, 0, 0)) }
        private val mainOverlay = MainOverlay()
        private val renderState = RenderState()
        private val boundingBoxEntity = BoundingBoxDrawEntity_forModel(this@CEViewContext_ModelingView)

        fun meshOverlay(): MeshEditOverlay = meshOverlay

        fun mainOverlay(): MainOverlay = mainOverlay

        fun renderState(): RenderState = renderState

        fun boundingBoxEntity(): BoundingBoxDrawEntity = boundingBoxEntity

        /** The grid over the canvas ([GridPanelEntity.GridSetting] spacing). */
        val gridEntity = GridPanelEntity().also {
            // The front layer draws the grid over the model.
            it.lineRenderer.sortingLayer = SortingLayer.Front
            sceneGraph.objectsOnCanvas.children.add(it)
        }

        /** The guides of the model, across the canvas. */
        val guidesEntity = GSimpleLinesEntity("Guides", BuiltinShaders.simpleLine).also {
            it.lineRenderer.sortingLayer = SortingLayer.Front
            sceneGraph.objectsOnCanvas.children.add(it)
        }

        /**
         * The settings the grid was last built for; null until the first build.
         */
        private var gridBuiltFor: List<Any>? = null

        /** The meshes edited in the mesh edit mode (their edges, points and selected points). */
        val editedMeshesEntity = EditableMeshSelectionEntity().also { sceneGraph.objectsOnCanvas.children.add(it) }

        /** The strokes drawn for the stroke mesh (merged into one path). */
        val strokeEntity = GSimpleLinesEntity("Stroke Mesh Path", BuiltinShaders.simpleLine).also {
            it.lineRenderer.sortingLayer = SortingLayer.Front
            sceneGraph.objectsOnCanvas.children.add(it)
        }

        /**
         * While the document is in mesh edit, draws each edited mesh in the active style, and the
         * strokes drawn with the stroke mesh sub-tool; otherwise drops the drawing.
         */
        internal fun drawEditedMeshes() {
            // Null outside mesh edit, or when the debug setting turns the drawing off; the entity
            // is then cleared.
            val editDataList = doc.editMode_meshEdit.editDataList.takeIf { doc.currentEditMode === doc.editMode_meshEdit && developSetting.isMeshSelectionDrawEnabled() }
            if (editDataList == null) editedMeshesEntity.reset()
            editDataList?.forEachIndexed { drawIndex, editData ->
                val mesh = editData.editableMesh
                // drawIndex is the mesh's place in the edit list.
                editedMeshesEntity[editData.artMeshSource, mesh].drawEntity.update(lastActionPack, editData.artMeshSource, mesh, mesh.selection, DrawEntity_EditableMesh.activeStyle(), drawIndex)
            }
            // Strokes show only in mesh edit with the stroke mesh sub-tool.
            strokeEntity.enabled = editDataList != null && ToolMode_MeshEdit_Manual.currentMeshEditSubTool == MeshEditSubTool.STROKE_MESH
            // The merged path comes first, then each separate stroke, 2 px wide.
            if (strokeEntity.enabled) strokeEntity.setupLineFromLines(listOf(strokeDataManager.getMergedPath()) + strokeDataManager.strokeData.separatePaths, STROKE_COLOR, 2f, BuiltinShaders.simpleLine, 3)
        }

        /**
         * Shows the grid while the view's grid is on, built again when its spacing, its colour or
         * the canvas changed or a rebuild was asked for; shows the model's guides while guides are
         * shown.
         */
        internal fun updateGridAndGuides() {
            val size = documentSize
            gridEntity.enabled = isGridVisible()
            if (gridEntity.enabled) {
                // Lists compare element by element, so a change of the grid setting version, the
                // colour or the document size builds the grid again.
                val key = listOf(GridPanelEntity.GridSetting.version, AppSetting.DeveloperSetting.gridSelectColor.toString(), size)
                if (renderState.resetFlg || key != gridBuiltFor) {
                    gridEntity.setupGrid(GRectF(0f, 0f, size.width.toFloat(), size.height.toFloat()))
                    gridBuiltFor = key
                }
            }
            guidesEntity.enabled = isGuideVisible() && completePack.isVisibleGuideModeling
            if (guidesEntity.enabled) {
                val w = size.width.toFloat()
                val h = size.height.toFloat()
                // A horizontal guide spans the width with its position as y; a vertical one spans
                // the height with its position as x. With no guides the entity is set up empty.
                val lines = doc.modelSource.guides.guidesModeling.map { guide ->
                    if (guide.type == CGuide_Modeling.GuideType.HORIZONTAL) listOf(GVector2(0f, guide.position), GVector2(w, guide.position))
                    else listOf(GVector2(guide.position, 0f), GVector2(guide.position, h))
                }
                guidesEntity.setupLineFromLines(lines, GUIDE_COLOR, 1f, BuiltinShaders.simpleLine, 3)
            }
        }

        /** The shapes of the temporary handler, emptied and drawn anew each frame (apart from the view's other draw commands). */
        private val handlerDrawer = ShapeDrawer(renderSystem)

        /** Draws the temporary handler of the view over the canvas while there is one. */
        internal fun drawTemporaryHandler() {
            // Emptied every frame, so a finished handler leaves nothing behind.
            handlerDrawer.dispose()
            handlerDrawer.mode = SortingLayer.Front
            temporaryHandlerManager.currentHandler?.let { it.render(this@CEViewContext_ModelingView, handlerDrawer, it.grabbed) }
        }

        /** The curves and handles of the controllers, emptied and drawn anew each frame. */
        private val controllerDrawer = ShapeDrawer(renderSystem)

        /**
         * Draws the curves of the art meshes' controllers (stippled) and their handles while the
         * controller tool is on, the selected handles in their own colour.
         */
        internal fun drawControllers() {
            controllerDrawer.dispose()
            // Returns only after the disposal, so the curves vanish when another tool is picked.
            if (completePack.toolGroup != ToolGroup_Controller) return
            controllerDrawer.mode = SortingLayer.Front
            val setting = AppSetting.tool.controllerSetting
            // Selected handles are matched by identity below.
            val selected = doc.editMode_modeling.selector.selectedPoints.mapNotNull { (it as? ControllerPointRef)?.getControlPoint() }
            for (curve in doc.modelSource.allArtMeshes.mapNotNull { it.findExtension<CControllerExtension>() }.flatMap { it.controlCurves }) {
                // Every control point must have a canvas position, or the assertion throws. n
                // points give n - 1 segments, so a single point draws none.
                curve.points.map { it.getPosOnCanvas(model)!! }.zipWithNext { a, b ->
                    controllerDrawer.drawGradientLine2D(a, b, setting.lineStippleColor1, setting.lineWidthPixel, toColor = setting.lineStippleColor2)
                }
                for (point in curve.points) {
                    val pos = point.getPosOnCanvas(model)!!
                    val color = if (selected.any { it === point }) setting.pointColorSelected else setting.pointColorNormal
                    // pointSizePixel is the radius of the handle; the point is drawn as a square of its diameter
                    controllerDrawer.drawPoint(pos.x, pos.y, 0f, color, setting.pointSizePixel * 2)
                }
            }
        }

        /**
         * Draws the deformers of the model while deformers are shown, through [DeformerDrawer] (a
         * warp's grid, a rotation deformer's bone), a rotation deformer as [RotationDeformer_DrawNormal]'s
         * ring under [AppSetting.RotationDeformer.Mode.FORCE_21]; the drawers leave hidden deformers out.
         */
        internal fun drawDeformers() {
            // on the canvas, over the drawables (the overlays before leave the commands on the component)
            renderSystem.drawCommands.reset()
            renderSystem.drawCommands.mode = SortingLayer.Front
            // In ring mode, rotation deformers are drawn as rings instead of through
            // DeformerDrawer.
            val ring = AppSetting.RotationDeformer.mode == AppSetting.RotationDeformer.Mode.FORCE_21
            // the ring reads the modeling selection, which the mesh edit mode has not
            val selector = lastActionPack.selection()
            for (deformer in model.allDeformers) {
                val drawer = DeformerDrawer(deformer)
                // Turned off in ring mode for every deformer, not only for rotation deformers.
                drawer.findDraw().enabled = deformerVisible && !ring
                val normal = deformer.children.filterIsInstance<RotationDeformer_DrawNormal>().firstOrNull()
                    ?: (deformer as? CRotationDeformer)?.takeIf { ring }?.let { RotationDeformer_DrawNormal(it).also { deformer.children.add(it) } }
                // A ring needs a selection to read; without one it is hidden.
                normal?.enabled = deformerVisible && ring && selector != null
                // Hidden deformers are skipped after both drawings have been turned off.
                if (!deformerVisible) continue
                if (ring && normal != null) {
                    if (selector != null) normal.update(lastActionPack, selector.isSelected(deformer.source.selection))
                } else drawer.draw(sceneGraph, renderSystem)
            }
        }

        /** The ghosts of the onion skin, emptied and drawn anew each frame. */
        private val onionskinDrawer = ShapeDrawer(renderSystem)

        /** Draws the ghosts of the onion skin of the view while it is on ([ViewOverlays.onionskinGhosts]). */
        internal fun drawOnionskin() {
            onionskinDrawer.dispose()
            onionskinDrawer.mode = SortingLayer.Front
            // Emptied and redrawn each frame, so the ghosts vanish when the onion skin is turned
            // off.
            ViewOverlays.drawOnionskin(onionskinDrawer, ViewOverlays.onionskinGhosts(this@CEViewContext_ModelingView))
        }

        /** Rebuilds the drawing of the view on the next frame. */
        fun requestRedraw() {
            // Only sets the flag; the rebuild happens in the next updateScene.
            renderState.resetFlg = true
            repaintCanvas()
        }
    }

    /** The panels of the toolbar: a popup over them is the toolbar's, not the canvas's. */
    inner class MainOverlay {
        fun handlePopup(action: ActionContext): Boolean {
            // Before any mouse event, the popup belongs to the canvas.
            val p = lastMouseEvent?.localPoint ?: return false
            val x = p.x.toFloat()
            val y = p.y.toFloat()
            val bar = toolbar
            // && binds tighter than ||, so each panel counts only while it is enabled.
            return bar.topPanelEntity.enabled && bar.topPanelEntity.rectOnComponent.contains(x, y) ||
                    bar.bottomPanelEntity.enabled && bar.bottomPanelEntity.rectOnComponent.contains(x, y)
        }
    }

    /** [resetFlg] asks for the drawing caches (grid, guides) to be built again. */
    class RenderState {
        /**
         * True at the start, so the first frame builds the drawing caches.
         */
        var resetFlg: Boolean = true
    }

    /** The snapshot of the canvas shown over the model. */
    inner class UiImpl {
        private var snapshotTexture: GTexture2D? = null
        private var snapshotImage: GImageEntity? = null

        fun getSnapshotTexture(): GTexture2D? = snapshotTexture

        fun getSnapshotImage(): GImageEntity? = snapshotImage

        internal fun setSnapshot(texture: GTexture2D, width: Float, height: Float) {
            // The previous image leaves the scene and its texture is disposed before the new one
            // is added, so at most one snapshot is shown.
            snapshotImage?.let { sceneGraph.objectsOnCanvas.children.remove(it) }
            snapshotTexture?.dispose()
            val image = GImageEntity("SnapShot Entity", texture, false, GRectF(0f, 0f, width, height))
            // The overlay layer draws the snapshot over the model.
            image.meshRenderer.sortingLayer = SortingLayer.Overlay
            sceneGraph.objectsOnCanvas.children.add(image)
            snapshotTexture = texture
            snapshotImage = image
        }
    }

    /**
     * Places the drawables in depth by their relative draw order (worked out by the model update
     * before), the later drawn nearer to the camera: the view draws them in that order, and when
     * the camera looks at the model from the side, the layers ([depth] apart, from [baseDepth])
     * can be told apart.
     */
    class LayerDepthVisualizer {
        private var baseDepth = 1e-6f
        private var depth = 1e-3f

        fun getBaseDepth(): Float = baseDepth

        fun setBaseDepth(value: Float) {
            baseDepth = value
        }

        fun getDepth(): Float = depth

        fun setDepth(value: Float) {
            depth = value
        }

        internal fun apply(view: CEViewContext_ModelingView) = placeByDrawOrder(view.model, baseDepth, depth)

        companion object {
            /**
             * Puts the drawables of [model] [depth] apart from [baseDepth] by their relative draw
             * order, so that whatever draws the model draws them in that order.
             */
            fun placeByDrawOrder(model: CModel, baseDepth: Float = 1e-6f, depth: Float = 1e-3f) {
                for (drawable in model.allDrawables) {
                    // For example, relative draw order 3 with the defaults gives 0.000001 + 0.003
                    // = 0.003001.
                    drawable.transform.position.z = baseDepth + depth * drawable.relativeDrawOrder
                }
            }
        }
    }

    /** The parameter values of one moment of a recording ([time] in milliseconds). */
    open class ParameterFrame(val time: Long) {
        private val values = HashMap<CParameterId, Float>()

        fun values(): MutableMap<CParameterId, Float> = values

        fun getValues(): MutableMap<CParameterId, Float> = values
    }

    /** A frame recorded by the view while it plays. */
    class RecordingFrame(time: Long) : ParameterFrame(time)

    /** An item listed for the view (an object with its count). */
    class ModelingItem(val target: ACParameterControllable, var count: Int = 0)

    /** The view's edits started from outside its mouse actions ([applyParamValueList]). */
    val actionImpl: CEViewContext_ModelingView
        get() = this

    /**
     * Makes a scene of the frames recorded in the viewer ([ui]), as [createAnimation] does.
     */
    fun applyParamValueList(frames: List<ParameterFrame>, ui: ViewerUI_Main) = createAnimation(frames)

    /**
     * Makes a scene of recorded [frames]: a track of this model (its file) with a key per recorded
     * frame on each parameter. The scene goes into a new animation, for the target version the
     * user picks ([isCreateNewAnimation]), or into the animation open now.
     */
    private fun createAnimation(frames: List<ParameterFrame>) {
        // No frames: nothing is made.
        val first = frames.firstOrNull() ?: return
        // An unsaved model has no file for the track, so nothing is made.
        val modelFile = doc.file ?: return
        // The animation of the first open scene document is reused only when the user chose not to
        // make a new one. Otherwise, or when none is open, a new animation is made.
        val content = completePack.currentProject.documents.filterIsInstance<CSceneDocument>()
            .firstOrNull()?.animationContent?.takeIf { !createNewAnimation } ?: run {
            val animation = CAnimation(Messages.identity("New Animation"))
            TargetVersionSelectDialog.show(animation, true)
            // Leaving the target version unselected in the dialog cancels; nothing is made.
            if (animation.targetVersion == CETargetVersion.Animation.UNSELECTED) return
            CAnimationFileContent(completePack, animation, null)
        }
        // Numbered after the scenes already there: with two scenes, the new one ends with 3.
        val scene = CSceneSource(content.animation, Messages.identity("Scene") + (content.animation.scenes.size + 1))
        val track = CMvTrack_Live2DModel_Source.create(scene, modelFile)
        scene.rootTrack.addChild(track)
        val attrs = track.keyParamEffect?.attrList.orEmpty().filterIsInstance<CMvAttrF>()
            .associateBy { CParameterId(it.id.idString.removePrefix(CMvEffect_Live2DParameter.getAttrIdPrefix())) }
        var last = 0
        for (frame in frames) {
            // The frame index counts from the first frame: 500 ms at 30 fps is round(15.0) = 15.
            // Parameters without an attribute are skipped.
            last = Math.round((frame.time - first.time) / 1000.0 * scene.movieInfo.fps).toInt()
            for ((id, value) in frame.getValues()) {
                (attrs[id]?.valueData as? CMutableSequence)?.setDoubleValueAuto(last, value.toDouble())
            }
        }
        // The last key sits at frame last, so the length is last + 1: a last key at 15 gives 16
        // frames.
        track.setDuration(last + 1)
        scene.movieInfo.duration = last + 1
        scene.movieInfo.workspaceEnd = last + 1
        content.addScene(scene)
        completePack.updateManager.updateScene(content)
    }

    companion object {
        private const val MENU_MARGIN_TOP = 60
        private const val MENU_MARGIN_BOTTOM = 40

        /** The colour of the guide lines. */
        private val GUIDE_COLOR = CColor(0f, 0.75f, 1f, 1f)

        /** The colour of the strokes drawn for the stroke mesh. */
        private val STROKE_COLOR = CColor(1f, 0.5f, 0f, 1f)

        /** Set while a popup menu of a modeling view is shown (the hover display pauses). */
        @JvmStatic
        var isPopupShowing: Boolean = false
            /**
             * From outside the class it is set only through setPopupShowing.
             */
            private set

        @JvmStatic
        fun setPopupShowing(showing: Boolean) {
            isPopupShowing = showing
        }
    }
}
