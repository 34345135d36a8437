/*
 * Holds the command handlers the app controller runs for modeling documents: building document
 * views, entering and leaving the mesh editor, visibility, lock, parameter, deformer, guide,
 * texture, art path and canvas-size commands. Most handlers refuse with a translated notice when
 * the form animation view is current, narrow view context, document and edit mode with safe casts,
 * return quietly when a cast fails, then call the edit mode or a helper and refresh palettes,
 * inspector and canvas. Mesh editing runs prepareMeshEditing into enterMeshEditMode and later
 * updateMeshEditorView into endMeshEdit, with the tool mode saved between the two in this object.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.CEUpdateManager
import com.telvifen.cubism.appCtrlImpl.ui.CanvasSizeUi.AnchorLayout
import com.telvifen.cubism.appCtrlImpl.ui.dialog.SearchAndReplaceDialog
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncCorrector
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncDialogs
import com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor.MultiKeyEditor
import com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor.MultiKeyEditorDialog
import com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor.MultiKeyEditorSelection
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.formAnimation.FormAnimationHelper
import com.telvifen.cubism.doc.animation.formAnimation.FormAnimationPartStateSync
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.affecter.glue.GlueAffecter
import com.telvifen.cubism.doc.model.affecter.glue.GlueHelper
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.deformer.autoDeformerCreate.AutoDeformerCreator
import com.telvifen.cubism.doc.model.deformer.autoYure.AutoYureDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.ConflictPolygon
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_ArtMesh_Selection
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathToolHandler
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPointToArtMeshExtension
import com.telvifen.cubism.doc.model.drawable.artPath.DrawEntity_ArtPath_Selection
import com.telvifen.cubism.doc.model.extension.controller.ControllerPointUtil
import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.cubism.doc.model.extension.meshGenerator.ui.AutoMeshGenerate_DialogType
import com.telvifen.cubism.doc.model.extension.structureObserver.CTopologyObserverExtension
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.interpolator.KeyformUtils
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetConstraintEditDialog
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetHelper
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.doc.modeling.ui.dialog.ModelingUiHelper
import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling
import com.telvifen.cubism.doc.modeling.ui.guide.GuideHelper
import com.telvifen.cubism.doc.modeling.ui.template.TemplateApplyDialog
import com.telvifen.cubism.doc.modeling.ui.template.chooser.TemplateChooser
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerModelData
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Main
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.OWViewerDropFrame
import com.telvifen.cubism.doc.modeling.util.ConstraintPasteDialog
import com.telvifen.cubism.doc.modeling.util.ModelingViewUtil
import com.telvifen.cubism.doc.modeling.util.PasteTargetList
import com.telvifen.cubism.doc.modeling.util.ReflectSettings
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.doc.webSocket.ExternalAppConnection
import com.telvifen.cubism.doc.webSocket.WebSocketViewerState
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.cubism.setting.OnionskinPreview
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_MeshEditor
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.context.CEViewContext_TextureEditor
import com.telvifen.cubism.view.context.ModelViewContext
import com.telvifen.cubism.view.context.ViewOverlays
import com.telvifen.cubism.view.context.action.StrokeAction
import com.telvifen.cubism.view.context.action.action_meshEditor.MeshEditorHelper
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.cubism.view.context.actionManager.TransformActionPack
import com.telvifen.cubism.view.context.boundingBox.BoundingBoxDrawEntity
import com.telvifen.cubism.view.context.boundingBox.CBoundingBox_forModel
import com.telvifen.cubism.view.context.gridPanel.GridPanelEntity
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandlerType
import com.telvifen.cubism.view.context.temporaryHandler.warp.WarpGrid
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutPanel
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.cubism.view.gl.render.CanvasView
import com.telvifen.cubism.view.guard.ActionGuard
import com.telvifen.cubism.view.palette.PaletteHelper.EmptyItemDeleter
import com.telvifen.cubism.view.palette.deformer.ACCtrl_Deformer
import com.telvifen.cubism.view.palette.parameter.ParamKeyFormActions
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.cubism.view.palette.parameter.dialog.ExtensionInterpolationDialog
import com.telvifen.cubism.view.palette.parameter.dialog.KeyboardHandler_ParameterSet
import com.telvifen.cubism.view.palette.parameter.dialog.ParameterDialogs
import com.telvifen.cubism.view.palette.parameter.ui.DoubleParameterRowWidget
import com.telvifen.cubism.view.palette.parameter.ui.SingleParameterRowWidget
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath
import com.telvifen.cubism.view.palette.tool.toolMode.glue.ToolGroup_Glue
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolGroup_MeshEditor
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual
import com.telvifen.doc.IEditMode
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics.CImageCanvas
import com.telvifen.graphics.cachedImage.CachedImageType
import com.telvifen.graphics3d.editableMesh.EditableMeshUtil
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CGridPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CColorChooserButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.FloatAnimator
import com.telvifen.util.GuiUtils
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.cancel.CancelToken
import com.telvifen.util.log.AppLogger
import com.telvifen.util.toArrayList
import jp.lanlanex.util.InputDialogs
import unnamed.ModeSwitcher
import unnamed.StrokeMeshExecutor
import java.awt.Component
import java.io.File
import java.util.ArrayList
import javax.swing.JOptionPane
import javax.swing.JTree

/**
 * As a Kotlin object there is exactly one instance, so every private var below is state shared by
 * all open documents and windows; for example, the tool mode saved when one document enters the
 * mesh editor is the one any later endMeshEdit restores.
 */
object ModelingActions {
    /**
     * The object itself, for callers that write ModelingActions.instance. All state below is kept
     * in this object and shared by every caller.
     */
    val instance get() = this

    /**
     * Set only through setPendingName, which also accepts null to clear it; the value starts as
     * null.
     */
    private var pendingName: String? = null

    /**
     * Built on the first showModelingDialog call from that call's complete pack and reused
     * afterwards, so later calls show the same helper even when they pass a different controller.
     */
    private var modelingDialog: ModelingUiHelper? = null

    /**
     * Created once with the object and shown again by every openGuideDialog call, so the guide
     * dialog keeps one instance across documents.
     */
    private var guideDialog = GuideHelper()

    /**
     * Likewise one search-and-replace helper, reused by each openSearchAndReplaceDialog call.
     */
    private var dialogHelper = SearchAndReplaceDialog()
    private val statusOk: String = "ok"

    /**
     * The tool mode active before the mesh editor opened. enterMeshEditMode writes it only when
     * the current tool lies outside ToolGroup_MeshEditor, and endMeshEdit restores it with a
     * non-null assertion when asked to, so it must have been written before any restore. The
     * savedToolMode property reads and writes this same field.
     */
    @JvmStatic private var currentToolMode: AToolMode? = null

    // ----- misc CEAppCtrl methods that target modeling -----

    fun setPendingName(name: String?) {
        pendingName = name
    }

    /**
     * Creates a blank model from the default template with the given canvas size, 1000 by 2000
     * when the caller passes none, and opens it through the controller under the source's own name
     * with no file.
     */
    fun openNewModel(ctrl: CEAppCtrl, canvasWidth: Int = 1000, canvasHeight: Int = 2000) {
        val source = CModelSource.createNew(
            CModelSource.defaultTemplate(),
            canvasWidth,
            canvasHeight
        )
        // Stamps the new source with the newest version known to CETargetVersion as the version of
        // its last modeler.
        source.latestVersionOfLastModeler = CETargetVersion.Versions.instance.latest()

        ctrl.openModelDocument(source.name, source, null, true, null)
    }

    /**
     * Builds a modeling document around an already loaded source, registers it in the current
     * project and creates its view. Progress goes to a callback derived from the optional
     * provider. The external app connection is paused for the whole setup and re-enabled in a
     * finally block, so an exception thrown while building still turns it back on before reaching
     * the caller; in that case the trailing collection request and the return are skipped.
     */
    fun createModelingDocument(
        ctrl: CEAppCtrl,
        name: String,
        modelSource: CModelSource,
        file: File?,
        isCurrent: Boolean,
        provider: ActionCallback?,
        isFormAnimation: Boolean
    ): CModelingDocument {
        // Requests a garbage collection before the model and view objects are built; the JVM is
        // free to ignore the request.
        System.gc()
        val doc: CModelingDocument
        try {
            // The external app connection stays paused while the document is set up
            ExternalAppConnection.instance.current()?.setEnabled(false)
            // The wrapped callback is used without null checks for every progress step below and
            // is also passed to setupModelingView, so one progress display covers both stages.
            var callback = SwingTaskRunner.instance.ensureContext(provider)

            doc = CModelingDocument(ctrl.completePack, modelSource)

            doc.file = file

            // Each stage marks the task cancelable before posting its translated progress message.
            callback.setCancelable(true)
            callback.setMessage(Messages.instance.translate("CUB3-0010"))

            // The document joins the project before its view is made, so setupModelingView and the
            // view task already find it there.
            ctrl.currentProject.add(doc)


            callback.setCancelable(true)
            callback.setMessage(Messages.instance.translate("CUB3-0012"))
            // isCurrent is passed on as the selection flag for the new view, and isFormAnimation
            // chooses which kind of view is built.
            setupModelingView(
                ctrl,
                doc,
                isCurrent,
                isFormAnimation,
                callback
            )

            // Registers the source with ViewStateGate under the gate's present state, after the
            // view exists.
            ViewStateGate.instance.bind(modelSource, ViewStateGate.instance.state())

            MotionSyncCorrector.warnIfCorrectionNeeded(modelSource)

        } finally {
            // The safe call skips re-enabling when no connection is open, mirroring the disable
            // above.
            ExternalAppConnection.instance.current()?.setEnabled(true)
        }
        // A second collection request, reached only when setup finished without throwing.
        System.gc()
        return doc
    }

    /**
     * Creates the runtime model from the document's source and the view context that shows it,
     * then attaches that view through AddModelingViewToDocument. A form animation view is built
     * only when isFormAnimation is set and the timeline's current scene track is a Live2D model
     * track; with the flag set and no such track, the error is logged and a plain modeling view is
     * built instead.
     */
    fun setupModelingView(
        ctrl: CEAppCtrl,
        doc: CModelingDocument,
        isSelect: Boolean,
        isFormAnimation: Boolean,
        callback: ActionCallback
    ) {
        val model = CModel.fromSource(doc.modelSource)
        callback.setCancelable(true)
        callback.setMessage(Messages.instance.translate("CUB3-0011"))


        // Any missing link in the chain, from scene to timeline info to track source, yields null,
        // and a track source of another type also becomes null through the safe cast.
        val selectedTrack = TimelineState.instance.currentSceneSource()
        val sourceInfo = selectedTrack?.timelineInfo
        val trackSource = sourceInfo?.trackSource

        val track : CMvTrack_Live2DModel_Source? = trackSource as? CMvTrack_Live2DModel_Source
        // Only logged: execution continues and the else branch below builds a modeling view.
        if (isFormAnimation && track == null) {
            AppLogger.instance.error(
                "Illegal state : FA mode but selected Track is null"
            )
        }

        // Morph target data is prepared for the modeling path only; a form animation document
        // skips it.
        if (isFormAnimation.not()) {
            MorphTargetHelper.instance.prepare(model.source)
        }

        val v =
            if (isFormAnimation && track != null) {
                // The model's form animation handler is linked to the track before the view is
                // constructed, so the view's setup already sees the scene link.
                model.formAnimationHandler.updateSceneLink(track)
                val view = CEViewContext_FormAnimationView(doc, model, ctrl.completePack, track)
                // Each branch finishes setup before the view leaves this method, so the task below
                // receives a view that is already set up.
                view.setup()
                view
            } else {
                val view = CEViewContext_ModelingView(doc, model, ctrl.completePack)
                view.setup()
                view
            }

        var addModelingViewTask =
            AddModelingViewToDocument(v, doc, ctrl, isSelect, model)

        // The view is attached to the document by AddModelingViewToDocument, run through
        // UiThreads.invokeAndReturn rather than called directly here.
        UiThreads.instance.invokeAndReturn(addModelingViewTask)
    }

    /**
     * Adds another modeling view of the current document to a given layout panel, returning
     * without effect when the current document is not a modeling document. The view gets a new
     * runtime model, the source's canvas size as its document size, and a fresh view area from the
     * window manager; the area is stored on the view before addViewArea receives it, so manager
     * and view hold the same object, and the view joins the document's view list last.
     */
    fun addModelingViewToLayout(
        ctrl: CEAppCtrl,
        layoutPanel: SGLayoutPanel?,
        isModeling: Boolean,
        isCurrent: Boolean,
        isCompactSize: Boolean
    )
    {
        val doc = ctrl.completePack.currentDoc
        if (doc !is CModelingDocument)return

        val model = CModel.fromSource(doc.modelSource)

        val v = CEViewContext_ModelingView(doc, model, ctrl.completePack)
        v.setup()
        val ceResultDocSize = doc.getModelSource().getCanvas().toCSize()
        v.setDocumentSize(ceResultDocSize)
        // The returned area is cast with as, so it must be a CanvasView here and an SGViewArea
        // when handed to addViewArea; any other type throws ClassCastException.
        val viewArea = ctrl.mainFrameCtrl.viewManager.windowManager().createViewArea__testImpl()
        v.viewArea = viewArea as CanvasView
        ctrl.mainFrameCtrl.viewManager.windowManager()
            .addViewArea(layoutPanel, v.viewArea!! as SGViewArea, isModeling, isCurrent, isCompactSize)
        doc.viewContexts.add(v)
    }

    /**
     * Opens a mesh editor view for the document in a new view area with no layout panel. After
     * registering it, the current view context is set to the document's first view, not the new
     * editor, and inspector, project, parameter palette and canvas are refreshed.
     */
    fun openMeshEditor(ctrl: CEAppCtrl, doc: CModelingDocument): CEViewContext_MeshEditor {
        val v = CEViewContext_MeshEditor(doc, ctrl.completePack)

        val viewArea = ctrl.mainFrameCtrl.viewManager.windowManager().createViewArea__testImpl()
        v.viewArea = viewArea as CanvasView
        ctrl.mainFrameCtrl.viewManager.windowManager().addViewArea(
            null,
            v.viewArea!! as SGViewArea,
            true
        )

        doc.viewContexts.add(v)
        // The list holds at least the editor just added, so index 0 exists; when the document
        // already had views, this is the earliest of them.
        ctrl.completePack.currentViewContext = doc.viewContexts[0] as CEViewContext
        ctrl.completePack.updateManager.updateInspector()
        ctrl.completePack.updateManager.updateProject()
        ctrl.mainFrameCtrl.paletteCtrl_param.palette().updateForDebug()
        ctrl.completePack.repaintCanvas()

        return v
    }

    /**
     * Same sequence as openMeshEditor for a texture editor view, except that addViewArea receives
     * a fourth argument, false.
     */
    fun openTextureEditor(ctrl: CEAppCtrl, doc: CModelingDocument): CEViewContext_TextureEditor {
        val v = CEViewContext_TextureEditor(doc, ctrl.completePack)

        var viewArea = ctrl.mainFrameCtrl.viewManager.windowManager().createViewArea__testImpl()
        v.viewArea = viewArea as CanvasView
        ctrl.mainFrameCtrl.viewManager.windowManager().addViewArea(
            null,
            v.viewArea!! as SGViewArea,
            true,
            false
        )

        doc.viewContexts.add(v)
        // As with the mesh editor, the current view context becomes the first view of the
        // document, not the new texture editor, and its tab stays in front.
        ctrl.completePack.currentViewContext = doc.viewContexts[0] as CEViewContext
        ctrl.completePack.updateManager.updateInspector()
        ctrl.completePack.updateManager.updateProject()
        ctrl.mainFrameCtrl.paletteCtrl_param.palette().updateForDebug()
        ctrl.completePack.repaintCanvas()

        return v
    }

    /**
     * Switches the document into the mesh editor for the given art meshes after a chain of checks,
     * each showing a message or returning silently: no form animation view, the document in its
     * modeling edit mode, every mesh editable and unlocked, and art path binding allowed. It then
     * opens edit mode on the attached glues, builds one edit target per mesh from a copy of its
     * editable mesh, starts the mesh edit mode and makes it current in both document and main
     * frame.
     */
    private fun enterMeshEditMode(
        ctrl: CEAppCtrl,
        doc: CModelingDocument,
        meshes: List<CArtMeshSource>,
        isAdditionalScene: Boolean
    ) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(
                Messages.instance.translate("CUB3-2246")
            )
            return
        }

        // Compared by identity with the document's own modeling mode object, so any other current
        // mode, the mesh editor included, is refused.
        if (doc.currentEditMode != doc.editMode_modeling) {
            UUOption.instance.showNotice(
                Messages.instance.translate("CUB3-0013")
            )

            return
        }


        // A mesh without an editable mesh, or with a locked one, blocks the edit mode
        if (meshes.any { it.getEditableMeshExtension()?.isLocked != false }) {
            UUOption.instance.showMessage(
                Messages.instance.translate("CUB3-1655"),
                5
            )
            return
        }

        // Returns without a message of its own; any feedback is left to ArtPathToolHandler.
        if (!ArtPathToolHandler.instance.isArtPathBindingAllowed(doc.completePack))
            return


        // Glues of all meshes are gathered into one list and de-duplicated, so a glue shared by
        // two meshes starts edit mode once: meshes A and B both glued to G give [G, G], then [G].
        val list = ArrayList<CGlueSource>()
        for (artMeshSource in meshes) {
            list.addAll(GlueHelper.instance.glueSourcesFor(doc.modelSource, artMeshSource))
        }
        val glueSources = list.distinct()
        for (glueSource in glueSources) {
            glueSource.beginEditMode()
        }

        val arrayList = ArrayList<CModelingEditMode_MeshEditor.EditTarget>()
        // The earlier check guarantees every mesh has an editable mesh extension, so each mesh
        // yields exactly one target. The target holds the result of copyExact instead of the
        // extension's own mesh; endMeshEdit later remaps the source from that edited copy when
        // applying, or drops it when cancelling.
        for (mesh in meshes) {
            (mesh as? CArtMeshSource)?.extensions?.filterIsInstance<CEditableMeshExtension>()
                ?.firstOrNull()?.let { em ->
                    arrayList.add(
                        CModelingEditMode_MeshEditor.EditTarget(
                            mesh,
                            em.editableMesh.copyExact() as GEditableMesh2
                        )
                    )
                }
        }



        val axisAlignedViewAreaWrapper = arrayList
        // The shader overlay is applied only when mesh editor symmetry is turned on in the
        // settings.
        if (AppSetting.artMesh.meshEditor.symmetryEnabled) {
            ViewOverlays.applyShaderToMeshes(
                doc,
                meshes,
                BlendCompatibility.instance.currentShader()
            )
        }
        // The mode is started with its targets before it becomes current, so it already holds its
        // edit data when document and main frame switch to it.
        doc.editMode_meshEdit.startMode(axisAlignedViewAreaWrapper)
        doc.internal_setEditMode(doc.editMode_meshEdit as CModelingEditMode_Base)
        ctrl.mainFrameCtrl.setEditMode(doc.editMode_meshEdit as IEditMode?)

        // Saves the tool only when it is not already a mesh editor tool, so the tool restored on
        // leaving is never one of the mesh editor's own. Entering from the arrow tool saves the
        // arrow tool; entering while a mesh editor tool is active keeps the earlier saved value.
        if (ctrl.getToolMode().toolGroup != ToolGroup_MeshEditor) {
            currentToolMode = ctrl.getToolMode()
        }
        // Turns hiding of the selected state off on entry; toggleHideSelectedState refuses to
        // change it while the mesh editor is current.
        if (AppSetting.canvas.hideSelectedState) {
            AppSetting.canvas.hideSelectedState = false
        }


        // Puts the symmetry axis at the canvas center only when no axis position exists yet, so an
        // axis placed earlier is kept.
        if (!MeshSymmetry.instance.hasAxisPosition()) {
            ToolMode_MeshEdit_Manual.toolPanel_2.setCenterByCanvas()
        }
        // prepareMeshEditing passes its isUserOp flag here; only then does the method switch to
        // the manual mesh edit tool, mark its button and repaint.
        if (isAdditionalScene) {
            ToolMode_MeshEdit_Manual.setMeshEditModeButton(true)
            ctrl.setupCurrentTool(
                ToolGroup_MeshEditor,
                ToolMode_MeshEdit_Manual as AToolMode,
                true
            )
            ctrl.completePack.updateManager.repaintCanvas(true)
        }
    }

    /**
     * The tool mode kept while the mesh editor is open. As a property it compiles to the same
     * getSavedToolMode and setSavedToolMode, and serves callers that write savedToolMode.
     */
    var savedToolMode: AToolMode?
        get() {
            // Both accessors go straight to currentToolMode, so a value set here is what
            // endMeshEdit restores.
            return currentToolMode
        }
        set(newToolMode) {
            currentToolMode = newToolMode
        }

    /**
     * Leaves the mesh editor. With apply set, it validates the edited meshes, records one undo
     * group on the modeling edit mode holding the mesh editor history and per-mesh undo, remaps
     * each source mesh from its edited copy, ends glue edit mode, removes glues left empty and
     * notifies topology observers before and after. Without apply, it undoes the mesh editor
     * history and ends glue edit mode. Both paths return to the modeling edit mode, reselect the
     * edited meshes and, when restoreToolMode is set, restore the saved tool.
     */
    private fun endMeshEdit(appCtrl: CEAppCtrl, doc: CModelingDocument, apply: Boolean, restoreToolMode: Boolean) {
        if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationDialog(Messages.translate("CUB3-2246"))
            return
        }

        // The edit list must exist, as it does once enterMeshEditMode has started the mode; the
        // non-null assertion throws otherwise.
        val editDataList = doc.editMode_meshEdit.editDataList!!
        val artMeshes = editDataList.map { it.artMesh }

        if (apply) {
            // Every edited mesh needs at least three points
            var minPointCount = Int.MAX_VALUE
            // Finds the smallest point count among edited meshes. For counts 12 and 2 the minimum
            // is 2, so the message is shown and the method returns with the mesh editor still
            // active. An empty list leaves Int.MAX_VALUE and passes.
            for (data in editDataList) {
                val pointCount = data.editableMesh.pointCount
                if (pointCount < minPointCount) {
                    minPointCount = pointCount
                }
            }
            if (minPointCount < 3) {
                UUOption.showInformationDialog(Messages.translate("CUB3-1366"))
                return
            }
        }

        if (apply) {
            // A mesh whose outline collection comes back empty also stops the apply, again leaving
            // the editor open.
            if (editDataList.any { EditableMeshUtil.collectOutline(it.editableMesh).isEmpty() }) {
                UUOption.showInformationDialog(Messages.translate("COR3-0291"))
                return
            }
        }

        // Stroke editing is refreshed before either branch changes the meshes and once more after
        // the mode switch at the end.
        StrokeMeshExecutor.refreshStrokeEdit(appCtrl.completePack)

        if (apply) {
            // Opens the modeling undo group first; the mesh editor's whole history is collapsed
            // into one group and added only when it holds at least one edit, so an apply without
            // edits adds no empty step.
            val undo = doc.editMode_modeling.beginEdit(Messages.translate("CUB3-0014"))
            val meshEditUndo = doc.editMode_meshEdit.undoManager
                .createGroupUndoForAllHistory(Messages.translate("CUB3-0014"), true)
            if (meshEditUndo.editCount > 0) {
                undo += meshEditUndo
            }

            for (data in editDataList) {
                val source = data.artMesh
                // Each source records its undo state before it is remapped, so undoing the group
                // brings the old mesh back.
                undo += source.handler.recordUndo(Messages.translate("CUB3-0014"))

                val topologyObserver = source.extensions.firstNotNullOfOrNull { it as? CTopologyObserverExtension }
                // Observers hear of the coming change while the old topology still exists; the
                // current instance must be non-null here.
                topologyObserver?.fireTopologyWillChange(source.modelSource.currentInstance!!)

                // Each remap gets its own new default cancel token.
                MeshEditorHelper.remapSourceMesh(source, data.editableMesh, cancelToken = CancelToken.Default.create())
                data.artMesh.extensions.firstNotNullOfOrNull { it as? CEditableMeshExtension }!!
            }

            // Glues are found again through GlueHelper.findGlues and de-duplicated, so each ends
            // edit mode once even when shared by several meshes.
            val glues = artMeshes.flatMap { GlueHelper.findGlues(doc.modelSource, it) }.distinct()
            for (glue in glues) {
                glue.endEditMode()
            }

            // Glues left without any connection are removed from the model
            val emptyGlues = glues.filter { it.isEmpty() }
            // The flag is handed to fireModelChanged when the edit closes, telling it whether
            // glues were removed.
            val removedEmptyGlues = emptyGlues.isNotEmpty()
            if (removedEmptyGlues) {
                undo += doc.modelSource.handler.removeObjects(emptyGlues, null)
            }

            // Art path links to art mesh points are refreshed after the remap and recorded into
            // the same undo group.
            CArtPathPointToArtMeshExtension.refreshAll(doc.modelSource, undo)
            // Closing the edit runs fireModelChanged with the removal flag as its completion step.
            doc.editMode_modeling.endEdit { doc.fireModelChanged(removedEmptyGlues) }

            // Topology-changed notices go out after the edit is closed, so observers see the
            // remapped meshes and the finished undo group.
            for (data in editDataList) {
                val source = data.artMesh
                val topologyObserver = source.extensions.firstNotNullOfOrNull { it as? CTopologyObserverExtension }
                topologyObserver?.fireTopologyChanged(source.modelSource.currentInstance!!, true)
            }
        } else {
            // The cancel path rolls back every step in the mesh editor's own undo manager; nothing
            // is added to the modeling undo history.
            doc.editMode_meshEdit.undoManager.undoAll()
            val glues = editDataList.map { it.artMesh }
                .flatMap { GlueHelper.findGlues(doc.modelSource, it) }
                .distinct()
            for (glue in glues) {
                glue.endEditMode()
            }
        }

        // Both paths set the modeling mode on the document and then on the main frame, the same
        // order used on entry.
        doc.internal_setEditMode(doc.editMode_modeling)
        appCtrl.mainFrameCtrl.setEditMode(doc.editMode_modeling)

        // The selection is replaced by the edited meshes, so they remain selected after leaving
        // the editor.
        val selector = doc.editMode_modeling.selector
        selector.clearSelection()
        for (data in editDataList) {
            selector.addSelected(data.artMesh.id)
        }

        if (restoreToolMode) {
            // Restores the saved tool with a non-null assertion; updateMeshEditorView passes its
            // switchFrom flag as restoreToolMode.
            appCtrl.setToolMode(currentToolMode!!)
            ToolMode_MeshEdit_Manual.setMeshEditModeButton(false)
        }

        StrokeMeshExecutor.refreshStrokeEdit(appCtrl.completePack)
        appCtrl.completePack.updateManager.updatePart(true)
        appCtrl.completePack.updateManager.repaintCanvas(CEUpdateManager.RepaintMode.NORMAL)
    }

    /**
     * Shows the document's texture editor, reusing an existing texture editor view when the
     * document has one and asking the controller to open one otherwise. setup runs on a reused
     * view too, so each call sets the view up again before the repaint. Refused in the form
     * animation view and outside the modeling edit mode.
     */
    fun openTextureEditor2(appCtrl: CEAppCtrl, doc: CModelingDocument) {
        if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationDialog(
                Messages.translate("CUB3-2246")
            )
            return
        }

        if (doc.currentEditMode != doc.editMode_modeling) {
            UUOption.showMessageDialog(
                Messages.translate("CUB3-0013")
            )
            return
        }

        var viewContext: CEViewContext_TextureEditor? = null
        for (ctx in doc.viewContexts) {
            if (ctx is CEViewContext_TextureEditor) {
                viewContext = ctx
                break
            }
        }

        if (viewContext == null) {
            viewContext = appCtrl.openTextureEditorView(doc)
        }

        viewContext.setup()
        appCtrl.completePack.updateManager.repaintCanvas(true)
    }

    /**
     * Calls repaintCanvas(true) unless the form animation view is current; applyEditModeToDocument
     * uses it for the mesh editor case.
     */
    fun refreshCanvas(appCtrl: CEAppCtrl, doc: CModelingDocument, redraw: Boolean) {
        if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationDialog(
                Messages.translate("CUB3-2246")
            )
            return
        }

        appCtrl.completePack.updateManager.repaintCanvas(true)
    }

    /**
     * Fades the glue display between hidden and shown. Works only in the main modeling edit mode
     * with a current view context; a null document fails the type check and returns.
     */
    fun animateGlueAppearance(appCtrl: CEAppCtrl, doc: IDocument?) {
        if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationDialog(
                Messages.translate("CUB3-2246")
            )
            return
        }

        if (doc?.currentEditMode !is CModelingEditMode_Main) {
            return
        }

        val viewCtx = appCtrl.completePack.currentViewContext ?: return
        val appearance = viewCtx.appearanceSetting.glueOpacity()
        // The direction depends on which side of 0.5 the current opacity lies: 0.2 animates up to
        // 1.0, 0.8 animates down to 0.0.
        val target = if (appearance < 0.5f) 1.0f else 0.0f

        // Fades the glue display towards the opposite state
        FloatAnimator.Shared.animate(
            appearance,
            target,
            AppSetting.glue.glueAnimationSec
        ) { value, _ ->
            viewCtx.appearanceSetting.setGlueOpacity(value)
            // Every animation step repaints and shows a canvas message whose key switches when the
            // animated value crosses 0.5, so a fade from 0.2 to 1.0 shows one message in its first
            // steps and the other in its later steps.
            appCtrl.completePack.updateManager.repaintCanvas(true)

            val resourceId = if (value < 0.5f) "CUB3-0024" else "CUB3-0023"
            appCtrl.showCanvasMessage(Messages.translate(resourceId))
        }
    }

    /**
     * Turns glue on or off through the last action pack of the current modeling view. An
     * ActionContext2 pack sets it for its actions and also selects the glue tool group; a
     * SelectionGroupAction pack sets it for its selection; any other pack changes nothing, though
     * the canvas still repaints.
     */
    fun setGlueEnabled(appCtrl: CEAppCtrl, enabled: Boolean) {
        if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationDialog(
                Messages.translate("CUB3-2246")
            )
            return
        }

        val viewCtx = appCtrl.completePack.currentViewContext
        // Both the current document and the current view must be of modeling type; otherwise
        // nothing is done.
        if (appCtrl.completePack.currentDoc !is CModelingDocument || viewCtx !is CEViewContext_ModelingView) {
            return
        }

        val actionCtx = viewCtx.lastActionPack
        if (actionCtx is ActionContext2) {
            GlueAffecter.setGlueEnabledForActions(actionCtx, enabled)
            viewCtx.lastActionPack.selectToolGroup(ToolGroup_Glue)
        } else if (actionCtx is SelectionGroupAction) {
            GlueAffecter.setGlueEnabledForSelection(actionCtx, enabled)
        }

        appCtrl.completePack.repaintCanvas()
    }

    /**
     * Hides every part not selected in the current modeling document, then refreshes parts and
     * deformer palettes, repaints and applies visibility to form animation. Palette refresh and
     * repaint also run when the current document is not a modeling document.
     */
    fun hideNotSelectedParts(appCtrl: CEAppCtrl) {
        val viewCtx = appCtrl.mainFrameCtrl.completePack.currentViewContext
        (viewCtx?.doc as? CModelingDocument)?.setVisibleNotSelectedParts(false)

        appCtrl.mainFrameCtrl.paletteCtrl_parts.getViewCtrl().refresh()
        appCtrl.mainFrameCtrl.paletteCtrl_deformer.getViewCtrl().refresh()

        appCtrl.mainFrameCtrl.completePack.repaintCanvas()
        FormAnimationHelper.applyVisibility(appCtrl.mainFrameCtrl.completePack)
    }

    /**
     * Locks every part not selected, with the same refresh order as hideNotSelectedParts, ending
     * with the lock state applied through FormAnimationHelper.
     */
    fun lockNotSelectedParts(appCtrl: CEAppCtrl) {
        val viewCtx = appCtrl.mainFrameCtrl.completePack.currentViewContext
        (viewCtx?.doc as? CModelingDocument)?.setLockNotSelectedParts()

        appCtrl.mainFrameCtrl.paletteCtrl_parts.getViewCtrl().refresh()
        appCtrl.mainFrameCtrl.paletteCtrl_deformer.getViewCtrl().refresh()

        appCtrl.mainFrameCtrl.completePack.repaintCanvas()
        FormAnimationHelper.applyLock(appCtrl.mainFrameCtrl.completePack)
    }

    /**
     * Calls setVisibleSelectedParts with false on the current modeling document, then refreshes
     * like hideNotSelectedParts.
     */
    fun showOnlySelectedParts(appCtrl: CEAppCtrl) {
        val viewCtx = appCtrl.mainFrameCtrl.completePack.currentViewContext
        (viewCtx?.doc as? CModelingDocument)?.setVisibleSelectedParts(false)

        appCtrl.mainFrameCtrl.paletteCtrl_parts.getViewCtrl().refresh()
        appCtrl.mainFrameCtrl.paletteCtrl_deformer.getViewCtrl().refresh()

        appCtrl.mainFrameCtrl.completePack.repaintCanvas()
        FormAnimationHelper.applyVisibility(appCtrl.mainFrameCtrl.completePack)
    }

    // Holds the menu-command and canvas-command handlers for the app controller.
    // It runs editor actions on the current document, toggles visibility,
    // locking and highlighting, and keeps the palettes in step with those changes.
    private var toolMode: AToolMode? = null

    /** "Show selected parts" command */
    fun showSelectedParts(ctrl: CEAppCtrl) {
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val vc = mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc
        (doc as? CModelingDocument)?.setVisibleSelectedParts(true)

        val cPaletteCtrlParts = mainFrameCtrl.paletteCtrl_parts
        val cPaletteCtrlDeformer = mainFrameCtrl.paletteCtrl_deformer

        cPaletteCtrlParts.getViewCtrl().refresh()
        cPaletteCtrlDeformer.getViewCtrl().refresh()

        mainFrameCtrl.completePack.repaintCanvas()

        // Notifies form animation through FormAnimationPartStateSync, whereas hideNotSelectedParts
        // and showOnlySelectedParts use FormAnimationHelper.applyVisibility.
        FormAnimationPartStateSync.onVisibilityChanged(mainFrameCtrl.completePack)
    }

    /**
     * Calls setLockSelectedParts without an argument, leaving the value to that method's default,
     * whereas unlockSelectedPartsAndRefresh passes false. Afterwards palettes, canvas and the
     * update manager's selection are refreshed and the lock change is sent to form animation.
     */
    fun unlockSelectedParts(ctrl: CEAppCtrl) {
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val vc = mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc
        (doc as? CModelingDocument)?.setLockSelectedParts()

        val cPaletteCtrlParts = mainFrameCtrl.paletteCtrl_parts
        val cPaletteCtrlDeformer = mainFrameCtrl.paletteCtrl_deformer

        cPaletteCtrlParts.getViewCtrl().refresh()
        cPaletteCtrlDeformer.getViewCtrl().refresh()

        mainFrameCtrl.completePack.repaintCanvas()

        // Passes this object as the origin of the selection update.
        ctrl.completePack.updateManager.updateSelectionBySelectorSelected(this)

        FormAnimationPartStateSync.onLockChanged(mainFrameCtrl.completePack)
    }

    /**
     * Same steps as unlockSelectedParts, with false passed explicitly to setLockSelectedParts.
     */
    fun unlockSelectedPartsAndRefresh(ctrl: CEAppCtrl) {
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val vc = mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc
        (doc as? CModelingDocument)?.setLockSelectedParts(false)

        val cPaletteCtrlParts = mainFrameCtrl.paletteCtrl_parts
        val cPaletteCtrlDeformer = mainFrameCtrl.paletteCtrl_deformer

        cPaletteCtrlParts.getViewCtrl().refresh()
        cPaletteCtrlDeformer.getViewCtrl().refresh()

        mainFrameCtrl.completePack.repaintCanvas()

        ctrl.completePack.updateManager.updateSelectionBySelectorSelected(this)

        FormAnimationPartStateSync.onLockChanged(mainFrameCtrl.completePack)
    }

    /**
     * Unlocks every part of the current modeling document; here the selection update comes first,
     * ahead of palettes, inspector and canvas.
     */
    fun unlockAllParts(ctrl: CEAppCtrl) {
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val vc = mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc

        (doc as? CModelingDocument)?.unlockAllParts(true)

        val completePack = mainFrameCtrl.completePack

        completePack.updateManager.updateSelectionBySelectorSelected(this)
        ctrl.mainFrameCtrl.paletteCtrl_parts.getViewCtrl().refresh()
        ctrl.mainFrameCtrl.paletteCtrl_deformer.getViewCtrl().refresh()

        ctrl.mainFrameCtrl.completePack.updateInspector()
        ctrl.mainFrameCtrl.completePack.repaintCanvas()

        FormAnimationPartStateSync.onLockChanged(ctrl.mainFrameCtrl.completePack)
    }

    /**
     * Makes all parts visible and refreshes palettes, inspector and canvas before notifying form
     * animation.
     */
    fun showAllParts(ctrl: CEAppCtrl) {
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val vc = mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc

        (doc as? CModelingDocument)?.setVisibleAllParts(true)

        ctrl.mainFrameCtrl.paletteCtrl_parts.getViewCtrl().refresh()
        ctrl.mainFrameCtrl.paletteCtrl_deformer.getViewCtrl().refresh()

        ctrl.mainFrameCtrl.completePack.updateInspector()
        ctrl.mainFrameCtrl.completePack.repaintCanvas()

        FormAnimationPartStateSync.onVisibilityChanged(ctrl.mainFrameCtrl.completePack)
    }

    /**
     * Reloads the document's visibility map, then updates both palettes through the complete pack
     * with true, repaints and notifies form animation.
     */
    fun reloadVisibleMap(ctrl: CEAppCtrl) {
        val vc = ctrl.mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc

        (doc as? CModelingDocument)?.loadVisibleMap()

        ctrl.mainFrameCtrl.completePack.updatePartPalette(true)
        ctrl.mainFrameCtrl.completePack.updateDeformerPalette(true)

        ctrl.mainFrameCtrl.completePack.repaintCanvas()

        FormAnimationPartStateSync.onVisibilityChanged(ctrl.mainFrameCtrl.completePack)
    }

    /**
     * These commands forward to the main frame controller or its canvas controller without any
     * checks of their own.
     */
    fun toggleDefaultKeyformLocked(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.command_changeDefaultKeyformLocked()
    }

    fun syncParametersAcrossTabs(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.command_syncParametersAcrossTabs()
    }

    fun canvasResetZoom(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.canvasCtrl.resetZoom()
    }

    fun canvasFitToWindow(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.canvasCtrl.fitToWindow()
    }

    fun canvasRotateClockwise(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.canvasCtrl.rotateClockwise()
    }

    fun canvasFlipHorizontal(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.canvasCtrl.flipHorizontal()
    }

    fun canvasCenterView(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.canvasCtrl.centerView()
    }

    /**
     * The context-menu commands below act only when the current view is a modeling view with a
     * context menu; any other view turns the call into a no-op through the safe casts.
     */
    fun resizeToFitContent(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.resizeToFitContent()
    }

    fun resizeToFitContentAllParameters(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.resizeToFitContentAllParameters()
    }

    /** Shows a message instead when the form animation view is current. */
    fun menuCommandGuardedByFormAnimation(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            // Unlike most guards here, this one shows a warning rather than an information
            // message; otherwise the part chooser of the context menu opens.
            UUOption.showWarning(Messages.translate("CUB3-2246"))
        } else {
            (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
                ?.viewContextMenu?.choosePartFromList()
        }
    }

    fun bindKeyform(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.bindKeyform()
    }

    fun showVertexView(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.showVertexView()
    }

    fun multiplyOpacity(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.multiplyOpacity()
    }

    fun applyZDepth(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.applyZDepth()
    }

    fun applyDrawOrder(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.applyDrawOrder()
    }

    fun applyQuadTransform(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.applyQuadTransform()
    }

    /**
     * Morph target commands are delegated whole to MorphTargetUtils and the constraint dialog,
     * which receive the controller itself.
     */
    fun applyMorphTargets(ctrl: CEAppCtrl) {
        MorphTargetUtils.applyMorphTargets(ctrl)
    }

    fun clearMorphTargets(ctrl: CEAppCtrl) {
        MorphTargetUtils.clearMorphTargets(ctrl)
    }

    fun openMorphTargetConstraintDialog(ctrl: CEAppCtrl) {
        MorphTargetConstraintEditDialog.open(ctrl)
    }

    /** Replaces the selection with the objects that own the selected points. */
    fun selectParametersOfSelectedPoints(ctrl: CEAppCtrl) {
        val editMode = ctrl.completePack.currentEditMode

        (editMode as? CModelingEditMode_Main)?.let { ea ->
            val partSelector = ea.selector

            val selectedPoints = partSelector.selectedPoints

            // Walks every point reference of every object in the current model and keeps those in
            // the selector's selected points. Without a current model the list is empty, so the
            // selection below is cleared and nothing is added.
            val pts: List<IPointRefEx> = ea.currentModel?.allObjects
                ?.flatMap { it.allPointRefEx }
                ?.filter { it in selectedPoints }
                ?: mutableListOf()

            // Owners that are not parameter-controllable sources are dropped; several selected
            // points on one owner yield its id once per point.
            val parameterIds = pts
                .mapNotNull { it.owner as? ACParameterControllableSource }
                .map { it.id }

            // The old selection is cleared before the owners are added, so the result replaces
            // rather than extends it.
            partSelector.clearSelection()

            parameterIds.forEach {
                partSelector.addSelected(it)
            }

            // The selection update names this object as origin, with both flags true, before
            // parameters and canvas refresh.
            ea.completePack.updateManager.updateSelectionBySelectorSelected(
                this, true, true
            )
            ea.completePack.updateParameter()
            ea.completePack.repaintCanvas()

        } ?: UUOption.showInformation(
            Messages.translate("CUB3-0722")
        )
    }

    /**
     * Flips the developer setting for highlighting deformer children and repaints.
     */
    fun toggleHighlightDeformerChild(ctrl: CEAppCtrl) {
        AppSetting.developer.highLightDeformerChild =
            !AppSetting.developer.highLightDeformerChild

        ctrl.completePack.repaintCanvas()
    }

    /**
     * Refused with a warning while the mesh editor is the current edit mode; enterMeshEditMode
     * turns the setting off on entry, and this guard keeps it off during editing.
     */
    fun toggleHideSelectedState(ctrl: CEAppCtrl) {
        if (ctrl.currentEditMode is CModelingEditMode_MeshEditor) {
            UUOption.showWarning(
                Messages.translate("CUB3-0013"),
                Messages.translate("CUBI-0003")
            )
            return
        }

        AppSetting.canvas.hideSelectedState = !AppSetting.canvas.hideSelectedState

        ctrl.completePack.repaintCanvas()
    }

    /**
     * Locks the default keyform of the current modeling document unless ActionGuard blocks the
     * default keyform lock, then refreshes only the inspector.
     */
    fun lockDefaultKeyform(ctrl: CEAppCtrl) {
        val doc = ctrl.currentDoc as? CModelingDocument ?: return

        if (ActionGuard.isBlocked(ActionGuard.defaultKeyformLock())) return
        doc.modelSource.setDefaultKeyformLocked(true)

        doc.completePack.updateInspector()
    }

    // Menu command handlers for the modeling view: grid settings, guide, conflict polygon,
    // deformer, bounding box and movement commands, plus the grid settings window builder.
    fun unlockDefaultKeyform(ctrl: CEAppCtrl) {
        val doc = ctrl.currentDoc ?: return
        val modelingDoc = doc as? CModelingDocument ?: return
        // The unlock checks ViewStateGate.isGated instead of the ActionGuard used by
        // lockDefaultKeyform.
        if (ViewStateGate.isGated(ViewStateGate.currentMode())) return
        modelingDoc.modelSource.setDefaultKeyformLocked(false)
        modelingDoc.completePack.updateInspector()
    }
    /**
     * Opens the motion sync dialog for the parameter selected in the parameter palette, passed as
     * selectedParameter returns it.
     */
    fun openMotionSyncDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val paletteCtrl = ctrl.mainFrameCtrl.paletteCtrl_param
        val palette = paletteCtrl.parameterPalette()
        MotionSyncDialogs.show(palette.selectedParameter())
    }
    /**
     * Same as openMotionSyncDialog, opening the parameter dialog instead.
     */
    fun openParameterDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val paletteCtrl = ctrl.mainFrameCtrl.paletteCtrl_param
        val palette = paletteCtrl.parameterPalette()
        ParameterDialogs.show(palette.selectedParameter())
    }
    /**
     * Copies the state of the art mesh selection check box from the view controller into
     * DrawEntity_ArtMesh_Selection, then repaints the current view when there is one.
     */
    fun setArtMeshSelection(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val checkBox = mainFrameCtrl.viewCtrl.artMeshSelectBox()
        val selected = checkBox.isSelected
        DrawEntity_ArtMesh_Selection.setArtMeshSelected(selected)
        val viewContext = ctrl.completePack.currentViewContext
        if (viewContext != null) {
            viewContext.repaintCanvas()
        }
    }
    /**
     * Same as setArtMeshSelection for the art mesh option check box.
     */
    fun applyArtMeshSelectionOption(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val checkBox = mainFrameCtrl.viewCtrl.artMeshOptionBox()
        val selected = checkBox.isSelected
        DrawEntity_ArtMesh_Selection.setArtMeshOption(selected)
        val viewContext = ctrl.completePack.currentViewContext
        if (viewContext != null) {
            viewContext.repaintCanvas()
        }
    }
    /**
     * Flips whether art path controls are shown, reading the current value from
     * DrawEntity_ArtPath_Selection rather than from a check box.
     */
    fun toggleArtPathSelection(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        DrawEntity_ArtPath_Selection.setShowControl(!DrawEntity_ArtPath_Selection.isShowControl())
        val viewContext = ctrl.completePack.currentViewContext
        if (viewContext != null) {
            viewContext.repaintCanvas()
        }
    }
    /**
     * Flips the art path option display in the same way.
     */
    fun toggleArtPathOption(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        DrawEntity_ArtPath_Selection.setShowOption(!DrawEntity_ArtPath_Selection.isShowOption())
        val viewContext = ctrl.completePack.currentViewContext
        if (viewContext != null) {
            viewContext.repaintCanvas()
        }
    }
    /**
     * Builds the grid settings dialog for the current view and shows it with the bounds stored
     * under the GridSettingDialog key.
     */
    fun openGridSettingsDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val viewContext = ctrl.completePack.currentViewContext ?: return
        val windowBuilder = createGridSettingsWindow(ctrl, viewContext)
        val appDialog = windowBuilder
        val boundsKey = BoundsKeyManager.BoundsKey.GridSettingDialog
        appDialog.showWithBounds(boundsKey)
    }
    /**
     * Builds the grid settings dialog: a size slider plus a color row with chooser button and hex
     * text field, in a two-by-two grid. The slider reports changes through ApplyGridSizeChange,
     * the OK condition always accepts, and cancelling runs ApplyGridColorAndReset built from the
     * default color and minimum grid size. The dialog is built and brought to the front before its
     * content exists; the content is attached with setMainWidget and the dialog packed at the end.
     */
    private fun createGridSettingsWindow(
        ctrl: CEAppCtrl,
        viewContext: CEViewContext
    ): AppDialog {
        val spacingPx = 5
        val minGridSize = GridPanelEntity.minGridSize()
        val defaultColor = AppSetting.DeveloperSetting.gridSelectColor
        val docW = viewContext.documentSize.width
        val docH = viewContext.documentSize.height
        // The slider starts at the smaller document side: a 1000 by 2000 document starts it at
        // 1000, within the range from GridPanelEntity.minGridSize to maxGridSize with step 1.0.
        val initialValueRaw = if (docW < docH) docW else docH
        val initialValue = initialValueRaw
        val maxGrid = GridPanelEntity.maxGridSize()
        val sizeSlider = CSlidableInt(initialValue, minGridSize, maxGrid, 1.0f)
        
        val onChangeHandler = ApplyGridSizeChange(ctrl)
        sizeSlider.setOnChanged(onChangeHandler)

        val colorButton = CColorChooserButton(Messages.translate("CUB3-2102"))
        val hexCodeField  = CTextField()
        val windowBuilder = AppDialog.Builder(GuiUtils.findCxWindow())
        val appDialog = windowBuilder
        appDialog.title(Messages.translate("CUB3-3436"))
        // OK is always accepted through AlwaysTrueHandler.
        val okCondition = AlwaysTrueHandler.instance
        appDialog.setOkCondition(okCondition)
        val cancelCondition = ApplyGridColorAndReset(defaultColor, minGridSize, ctrl)
        appDialog.setCancelCondition(condition = cancelCondition)
        val gridDialog = windowBuilder.build()
        val dialog = gridDialog.getDialog()
        GuiUtils.bringWindowsToFront(dialog)
        
        val gridRows = 2
        val gridCols = 2
        val gridWidgets = arrayOf<CWidget>()
        // An empty widget array is passed and cells are filled in order by the unary plus inside
        // the with blocks: label and slider on the first row, label and color row on the second.
        val gridPanel = CGridPane(gridRows, gridCols, *gridWidgets)
        gridPanel.setHgap(spacingPx)
        with(gridPanel) { +CLabel(Messages.translate("CUB3-0019")) }
        with(gridPanel) { +CHBox(sizeSlider) }
        
        with(gridPanel) { +CLabel(Messages.translate("CUB3-2102")) }
        val colorRowBox = CHBox()
        val colorRow = colorRowBox
        
        with(colorButton) {
            setPrefWidth(32)
            setColor(defaultColor)
            // The color button's handler receives the hex field as well as the controller.
            setOnColorChanged(ApplyGridColorChange(hexCodeField, ctrl))
        }

        with(colorRow) { +colorButton }
        
        with(hexCodeField) {
            // The field starts with the default color's toString text.
            setText(defaultColor.toString())
            // The field's action applies its text through ApplyGridColorFromField, which also
            // receives the color button.
            setOnAction(ApplyGridColorFromField(hexCodeField, colorButton, ctrl))
        }
        
        with(colorRow) { +hexCodeField }
        
        with(gridPanel) { +colorRowBox }
        
        val mainPanel = CVBox()
        val mainContent = CHBox()
        mainContent.setMargin(CInsets(30, 40, 30, 40))
        with(mainContent) { +gridPanel }
        with(mainPanel) { +mainContent }
        gridDialog.setMainWidget(mainPanel)
        gridDialog.pack()
        return gridDialog
    }

    /**
     * Flips the conflict polygon display and repaints.
     */
    fun toggleConflictPolygon(ctrl: CEAppCtrl) {
        ConflictPolygon.setEnabled(!ConflictPolygon.isEnabled())
        ctrl.mainFrameCtrl.completePack.repaintCanvas()
    }

    /**
     * Locks all deformers of the current modeling document, marks the parts palette as locked,
     * clears the current edit mode's selection and repaints. The palette and selection steps run
     * even when the document is not a modeling document.
     */
    fun lockDeformersAndClearSelection(ctrl: CEAppCtrl) {
        val viewContext = ctrl.mainFrameCtrl.completePack.currentViewContext
        val doc = viewContext?.doc
        val modelingDoc = doc as? CModelingDocument
        if (modelingDoc != null) {
            val lockAll = true
            modelingDoc.setLockAllDeformer(lockAll)
        }
        val paletteCtrl = ctrl.mainFrameCtrl.paletteCtrl_parts
        val viewCtrlParts = paletteCtrl.viewCtrlParts()
        viewCtrlParts.setLocked()
        val editMode = ctrl.mainFrameCtrl.completePack.currentEditMode
        if (editMode != null) {
            val selector = editMode.selector
            selector?.clearSelection()
        }
        ctrl.mainFrameCtrl.completePack.repaintCanvas()
    }

    /**
     * Flips modeling guide visibility on the complete pack, repaints, and stores the new value in
     * UUConfig under a fixed key.
     */
    fun toggleGuideModelingVisible(ctrl: CEAppCtrl) {
        val key = "cemainframectrl.MenuBar.Menu.Display.menu_display_guide_modeling.isGuideVisible"
        val newVisible = !ctrl.completePack.isVisibleGuideModeling
        ctrl.completePack.isVisibleGuideModeling = newVisible
        ctrl.completePack.repaintCanvas()
        UUConfig.set(key, newVisible)
    }

    /**
     * Flips snapping to guides and stores it the same way; no repaint follows here.
     */
    fun toggleSnapToGuide(ctrl: CEAppCtrl) {
        val key = "cemainframectrl.MenuBar.Menu.Display.menuSnapToGuideKey"
        val newSnap = !ctrl.completePack.isSnapToGuide
        ctrl.completePack.isSnapToGuide = newSnap
        UUConfig.set(key, newSnap)
    }

    /**
     * Runs DeformerCommands on the main edit mode of the current modeling document and repaints;
     * any other document or mode returns quietly.
     */
    fun executeDeformerCommand(ctrl: CEAppCtrl) {
        val doc = ctrl.completePack.currentDoc
        val cModelingDoc = doc as? CModelingDocument ?: return
        val editMode = cModelingDoc.currentEditMode
        val mainEditMode = editMode as? CModelingEditMode_Main ?: return
        DeformerCommands.execute(mainEditMode)
        ctrl.completePack.repaintCanvas()
    }

    /**
     * Fits the bounding box to the first selected deformer when it is a warp deformer. Needs an
     * ActionContext2 as last action pack and an available bounding box, else an information
     * message owned by the main frame appears. A first selection of another type, or none, returns
     * without a message.
     */
    fun fitBoundingBoxToWarpDeformer(ctrl: CEAppCtrl) {
        val viewContext = ctrl.completePack.currentViewContext
        val pack = viewContext?.lastActionPack as? ActionContext2 ?: return
        val isAvailable = CBoundingBox_forModel.isAvailable(pack)
        if (!isAvailable) {
            UUOption.showInformation(
                Messages.translate("CUB3-4150"),
                owner = ctrl.mainFrameCtrl.mainFrame
            )
            return
        }
        val deformerContext = pack.deformerContext()
        val selectedDeformers = deformerContext.getSelectedDeformers()
        val selected = selectedDeformers.firstOrNull()
        val warpDeformer = selected as? CWarpDeformerSource ?: return
        val deformerContext2 = pack.deformerContext()
        // The bounding box is set up from the pack before the selector's box is adjusted to the
        // warp deformer.
        deformerContext2.getBoundingBox().setupBoundingBox(pack)
        val editContext = pack.editContext()
        val selector = editContext.getSelector()
        val boundingBox = selector.boundingBox
        val adjusted = boundingBox.adjustFromWarpDeformer(warpDeformer)
        // A false result from adjustFromWarpDeformer shows a second message; the canvas repaints
        // either way.
        if (!adjusted) {
            UUOption.showInformation(
                Messages.translate("CUB3-4151"),
                owner = ctrl.mainFrameCtrl.mainFrame
            )
        }
        ctrl.completePack.repaintCanvas()
    }

    /**
     * Deletes the selected deformer and its children through the main edit mode; needs a modeling
     * view, a modeling document and the main edit mode, returning quietly otherwise.
     */
    fun deleteDeformerAndChildren(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val viewContext = ctrl.completePack.currentViewContext
        val modelingView = viewContext as? CEViewContext_ModelingView ?: return
        val doc = ctrl.completePack.currentDoc
        val modelingDoc = doc as? CModelingDocument ?: return
        val editMode = modelingDoc.currentEditMode
        val mainEditMode = editMode as? CModelingEditMode_Main ?: return
        mainEditMode.commandDeleteDeformerAndChildren()
    }

    fun deleteDeformerAndSetParam(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val viewContext = ctrl.completePack.currentViewContext
        val modelingView = viewContext as? CEViewContext_ModelingView ?: return
        val doc = ctrl.completePack.currentDoc
        val modelingDoc = doc as? CModelingDocument ?: return
        val editMode = modelingDoc.currentEditMode
        val mainEditMode = editMode as? CModelingEditMode_Main ?: return
        // Beyond the checks of deleteDeformerAndChildren, a gated ViewStateGate mode stops the
        // command.
        if (ViewStateGate.isGated(ViewStateGate.currentMode())) return
        mainEditMode.command_deleteDeformerAndSetParam()
    }

    /**
     * Inverts movement for the parameter selected in the parameter palette, using the main edit
     * mode of the current modeling document.
     */
    fun invertMovement(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val doc = ctrl.completePack.currentDoc
        val modelingDoc = doc as? CModelingDocument ?: return
        val editMode = modelingDoc.currentEditMode
        val mainEditMode = editMode as? CModelingEditMode_Main ?: return
        val paletteCtrl = ctrl.mainFrameCtrl.paletteCtrl_param
        val palette = paletteCtrl.parameterPalette()
        val selectedParameter = palette.selectedParameter()
        mainEditMode.command_inversionOfMovement(ctrl.completePack, selectedParameter)
    }

    /**
     * Selects the deformers that have at most one keyform binding (none for rotation deformers) and at most three
     * mapped sources, none of which is a deformer or a drawable with more than one keyform binding.
     */
    fun selectTargetDeformers(ctrl: CEAppCtrl)
    {
        val viewContext = ctrl.getCompletePack().getCurrentViewContext() as? CEViewContext_ModelingView ?: return
        val doc = ctrl.getCompletePack().getCurrentDoc() as? CModelingDocument ?: return
        val em = doc.getCurrentEditMode() as? CModelingEditMode_Main ?: return

        // A true result from ViewStateGate.check stops the command before anything is selected.
        if (ViewStateGate.check(ViewStateGate.getCurrent()))
        {
            return
        }

        // Maps each deformer guid to the sources bound under it; a deformer with no entry counts
        // as having none.
        val deformerNode2ParammeterNodesMap = doc.modelSource.handler.parameterSourcesByDeformer

        // Trace for a warp deformer with one keyform binding and two mapped art meshes of one
        // binding each: the guid is set, one binding passes, it is not a rotation deformer, two
        // sources are at most three, neither is a deformer nor has more than one binding, so it is
        // selected. A rotation deformer with one binding is rejected. The resulting list, possibly
        // empty, replaces the whole selection.
        doc.modelSource.allDeformers
            .filter { node ->
                if (node.guid == CDeformerGuid.unsetGuid())
                {
                    return@filter false
                }

                if (node.keyformGridSource.keyformBindings.size >= 2)
                {
                    return@filter false
                }

                if (node is CRotationDeformerSource && node.keyformGridSource.keyformBindings.size >= 1)
                {
                    return@filter false
                }

                val bindingNodes = deformerNode2ParammeterNodesMap[node.guid] ?: emptyList()

                if (3 < bindingNodes.size)
                {
                    return@filter false
                }

                // none is true only when no mapped source is a deformer and no drawable has more
                // than one keyform binding.
                bindingNodes.none { binding ->
                    if (binding is ACDeformerSource)
                    {
                        return@none true
                    }

                    if (binding is ACDrawableSource && binding.keyformGridSource.keyformBindings.size > 1)
                    {
                        return@none true
                    }

                    false
                }
            }
            .map { it.selection }
            .let { em.selector.replaceSelected(it) }
    }

    /**
     * Gives all selected parameter controllables the same morph target keys, blend weight constraints and
     * keyform grid keys.
     */
    fun applySameParameterConstraints2all(ctrl: CEAppCtrl)
    {
        // Prohibit operation in form animation view.
        if (ctrl.getCurrentViewContext() is CEViewContext_FormAnimationView)
        {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext = ctrl.getCompletePack().getCurrentViewContext() as? CEViewContext_ModelingView ?: return
        val doc = ctrl.getCompletePack().getCurrentDoc() as? CModelingDocument ?: return
        val editMode = doc.getCurrentEditMode() as? CModelingEditMode_Main ?: return
        val model = editMode.currentModel ?: return

        if (ViewStateGate.check(ViewStateGate.getCurrent()))
        {
            return
        }

        // Every selected item must be an ACParameterControllableSelection; the hard cast throws
        // for any other type.
        val sources = editMode.selector.selected.map { (it as ACParameterControllableSelection).source }

        // Constraints are looked up once per source and reused for grouping and for collecting
        // values below.
        val sourceToConstraints = sources.associateWith {
            it.keyformMorphTargetSet.blendWeightConstraintSet.constraints
        }

        // Morph target keys of all selected sources, per parameter.
        val parameterKeys = HashMap<CParameterSource, HashSet<Float>>()
        for (source in sources)
        {
            for (morphTarget in source.keyformMorphTargetSet.morphTargets)
            {
                val parameter = morphTarget.parameterSource ?: continue
                val keyValue = morphTarget.keyValue ?: continue

                // Morph target keys become one set per parameter across all sources; targets
                // without a parameter or key value are skipped.
                parameterKeys.getOrPut(parameter) { HashSet() }.add(keyValue)
            }
        }


        val constraintTargetsToSources = ArrayList<ACParameterControllableSource>()
        val map = HashMap<Pair<CParameterGuid, CParameterGuid>, ArrayList<ACParameterControllableSource>>()
        // Groups sources by their pair of morph target parameter and constraint parameter;
        // constraints missing either guid are skipped by the continue inside the Pair.
        for ((source, constraints) in sourceToConstraints)
        {
            for (constraint in constraints)
            {
                val key = Pair(constraint.morphTargetParameterGuid ?: continue, constraint.constraintParameterGuid ?: continue)
                map.getOrPut(key) { ArrayList() }.add(source)
            }
        }

        // A pair used by two or more distinct sources marks those sources as holding competing
        // constraints. Each such group adds at least two sources, so the distinct list below is
        // either empty or holds two or more.
        for (list in map.values)
        {
            val distinctList = list.toSet()
            if (distinctList.size >= 2)
            {
                constraintTargetsToSources.addAll(distinctList)
            }
        }

        val distinctTargetsToSources = constraintTargetsToSources.distinct()

        // Sources with no competing pair supply their constraints directly; competing ones wait
        // for the dialog.
        val constraintAppliedSources = sources.filter { distinctTargetsToSources.contains(it).not() }.toArrayList()

        // Ask the user which of distinctTargetsToSources to take the constraints from.
        if (distinctTargetsToSources.size >= 2)
        {
            // The dialog lists the competing sources ordered by ControllableSourceComparator and
            // then reversed, as runtime model objects; a source without a model object is left out
            // of the list.
            val constraintsAppliedTargets = distinctTargetsToSources
                .sortedWith(ControllableSourceComparator<ACParameterControllableSource>(doc))
                .reversed()
                .mapNotNull { model.getObject(it.guid) }

            // A null result from the dialog ends the command before beginEdit, so nothing is
            // changed.
            val selectGuids = ConstraintPasteDialog.showPasteDialog(PasteTargetList(constraintsAppliedTargets)) ?: return

            // Chosen guids map back to competing sources and unknown guids are dropped. Example: A
            // and B share pair (P, Q) and C has its own constraint; choosing B gives the source
            // list [C, B].
            val selectedControllableSources = selectGuids.mapNotNull { guid -> distinctTargetsToSources.firstOrNull { it.guid == guid } }

            constraintAppliedSources.addAll(selectedControllableSources)
        }


        // Collect applied constraint info from constraintAppliedSources
        val constraintInfo = HashMap<Pair<CParameterGuid, CParameterGuid>, List<Pair<Float, Float>>>()
        for (source in constraintAppliedSources)
        {
            val constraints = sourceToConstraints[source] ?: continue

            val map = HashMap<Pair<CParameterGuid, CParameterGuid>, ArrayList<Pair<Float, Float>>>()

            for (constraint in constraints)
            {
                val key = Pair(constraint.morphTargetParameterGuid ?: continue, constraint.constraintParameterGuid ?: continue)
                map.getOrPut(key) { ArrayList() }.add(Pair(constraint.constraintParameterValue, constraint.blendWeight))
            }

            for (entry in map)
            {
                // The first source in the list that defines a pair wins and later ones cannot
                // overwrite it: with [C, B], pairs of C come first and B only adds pairs C lacks.
                if (constraintInfo.containsKey(entry.key))
                {
                    continue
                }

                constraintInfo[entry.key] = entry.value
            }
        }


        // All changes below go into this one undo group, closed by endEditDefault at the end.
        val undoItem = editMode.beginEdit("Set Same Parameters")


        // Apply keyforms to all sources.
        for (source in sources)
        {
            // Every source gets the same ascending key list per parameter; keys {1.0, -1.0, 0.5}
            // become [-1.0, 0.5, 1.0].
            val keys = parameterKeys.entries.map { KeyformUtils.ParameterKeys(it.key, it.value.toList().sorted()) }
            KeyformUtils.applyKeyforms(source, keys, model, undoItem)
        }

        for (source in sources)
        {
            val set = source.keyformMorphTargetSet.blendWeightConstraintSet

            // The undo is captured before clear, so undoing restores each source's old
            // constraints.
            undoItem += set.createUndo()

            set.clear()

            for (entry in constraintInfo)
            {
                val parameter1 = entry.key.first
                val parameter2 = entry.key.second

                for (value in entry.value)
                {
                    // Every collected value pair is offered to tryAdd for every source, including
                    // sources that contributed no constraints.
                    set.tryAdd(parameter1, parameter2, value.first, value.second)
                }
            }
        }

        // Collect all grid keys.
        val allGridKeys = HashMap<CParameterSource, HashSet<Float>>()
        for (source in sources)
        {
            for (grid in source.keyformGridSource.keyformBindings)
            {
                // Grid keys are unioned per parameter across all sources, the same way as the
                // morph target keys.
                allGridKeys.getOrPut(grid.parameter) { HashSet() }.addAll(grid.keys)
            }
        }

        // Apply keyforms to all sources.
        for (source in sources)
        {
            // The grid undo is recorded before the grid keyforms change.
            undoItem += source.handler.createUndo_forKeyformGridSourceEdit()

            // Grid keys are passed by parameter guid and sorted ascending, so all sources end with
            // the same key grid.
            val guid_keys = allGridKeys.entries.map { KeyformUtils.GuidKeys(it.key.guid, it.value.toList().sorted()) }
            KeyformUtils.applyGridKeyforms(source, guid_keys)
        }


        // Closes the undo group, passing RefreshCompletePackAction as the deformer tree models
        // getter.
        editMode.endEditDefault(deformerTreeModelsGetter = RefreshCompletePackAction(ctrl))
    }

    /**
     * Sets every parameter of the current modeling view's model to its default, refreshes palette
     * values, marks the set updated, then refreshes parts palette, canvas, parameters and
     * inspector.
     */
    fun resetParameters(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val rModelingContext = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        rModelingContext.model.parameterSet.setDefaultValues()
        ParameterPaletteController.utils.refreshParameterValues(ctrl.completePack)
        rModelingContext.model.parameterSet.setUpdated()

        rModelingContext.completePack.updatePartPalette(true)
        rModelingContext.completePack.repaintCanvas()
        rModelingContext.completePack.updateManager.updateParameter(true)
        rModelingContext.completePack.updateManager.updateInspector()
    }

    fun resetPaletteRows(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        // Any throwable from resetting the parameter palette rows is printed and swallowed, so the
        // command never fails toward its caller.
        try {
            val ctrl_row = ctrl.mainFrameCtrl.paletteCtrl_param.getPalette().getCtrl()
            ctrl_row.resetRows()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun refreshPaletteRows(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        // Same handling as resetPaletteRows for refreshRows.
        try {
            val ctrl_row = ctrl.mainFrameCtrl.paletteCtrl_param.getPalette().getCtrl()
            ctrl_row.refreshRows()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun snapRowsToNearestKey(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        // A single-parameter row snaps only when its mouse value exists, with 0f as second value;
        // a two-parameter row needs both mouse values, and return@forEach skips just that row when
        // either is null.
        ctrl.mainFrameCtrl.paletteCtrl_param.getPalette().getCtrl().getRowWidgets().forEach {
            if (it is SingleParameterRowWidget) {
                it.mouseCurrentValue?.let { value ->
                    it.snapNearestKeyValue(value, 0f, false)
                }
            } else if (it is DoubleParameterRowWidget) {
                val defaultValue = it.mouseCurrentValue ?: return@forEach
                val defaultValue2 = it.mouseCurrentValueSec ?: return@forEach
                it.snapNearestKeyValue(defaultValue, defaultValue2, false)
            }
        }
    }

    // 選択中のオブジェクトの親デフォーマを選択する
    fun selectParentDeformers(ctrl: CEAppCtrl, selectEach: Boolean) {
        val rModelingContext = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView?: return
        val rModelingDoc = ctrl.completePack.currentDoc as? CModelingDocument?: return
        val rMainEdit = rModelingDoc.currentEditMode as? CModelingEditMode_Main?: return
        // Each selected guid maps to its target deformer; getDeformerSource may give null, which
        // mapNotNull also drops.
        val selectedGuids = rMainEdit.selector.selectedGuids
        val deformerList = selectedGuids.mapNotNull {
            // A selected guid with no source or no target deformer is skipped, so the other
            // selected objects still have their parent deformers selected.
            val selectedPcSource = rModelingDoc.modelSource.getObject(it) ?: return@mapNotNull null
            val guid = when (selectedPcSource) {
                is ACDrawableSource -> selectedPcSource.targetDeformerGuid
                is ACDeformerSource -> selectedPcSource.targetDeformerGuid
                else -> null
            } ?: return@mapNotNull null
            rModelingDoc.modelSource.getDeformerSource(guid)
        }

        // addSelectionEdit records the selection in the undo group opened here; the indented block
        // runs inside that edit until endEdit.
        rMainEdit.beginEdit(Messages.translate("CUBI-0401")).addSelectionEdit()
            val selection_list = deformerList.map { it.selection }
            // selectEach adds the parents to the existing selection; otherwise they replace it.
            if (selectEach) {
                for (select in selection_list) {
                    rMainEdit.selector.addSelection(select)
                }
            } else {
                rMainEdit.selector.clearAndAddAllSelected(selection_list)
            }

            // ルートのみが選択された場合はヒント表示
            if (selection_list.isEmpty()) {
                // Shown whenever no parent deformer was found, including when nothing was
                // selected.
                rModelingContext.showHint("[Root]", 3f, "AppCtrl_Modeling_rootDeformerSelected")
            }
        rMainEdit.endEdit()

        val pcSelectedList = deformerList.mapNotNull {
            rModelingContext.model.getObject(it.id)
        }

        // パレットを更新
        ctrl.completePack.updateManager.updateSelectionBySelectorSelected(this, true, true)
        ctrl.completePack.updatePartPalette()
        ctrl.completePack.updateDeformerPalette()
        ctrl.completePack.updateInspector()
        ctrl.completePack.updateParameter(false)
        ctrl.forceRepaintCanvas()
    }

    /**
     * 選択中のデフォーマはツリーで展開し、その子を選択する。
     * 何も選択されていない場合は、Rootの直下のオブジェクトを選択する。
     */
    fun selectDrawablesAndDeformers(ctrl: CEAppCtrl) {
        // 選択中のオブジェクトを取得
        val doc = ctrl.completePack.currentDoc as? CModelingDocument?: return
        val mainEdit = doc.currentEditMode as? CModelingEditMode_Main?: return
        val pc_list = ArrayList<ACParameterControllableSource>()
        // Only drawable and deformer guids are kept; a guid with no source skips the add through
        // return@forEach.
        mainEdit.selector.selectedGuids.filter {
            it is CDrawableGuid || it is CDeformerGuid }.forEach {
            pc_list.add(doc.modelSource.getObject(it) ?: return@forEach)
        }

        // ツリーコントローラーの取得
        val ctrl_def : ACCtrl_Deformer = ctrl.mainFrameCtrl.paletteCtrl_deformer.getPalette().getCtrl()
        val deformerTree: JTree = ctrl_def.getTreePanel().getTree()

        // The change is recorded for undo, and the selection is cleared before the new objects are
        // added.
        mainEdit.beginEdit(Messages.translate("CUB3-4152")).addSelectionEdit()
        mainEdit.selector.clearSelection()

        if (pc_list.isNotEmpty()) {
            pc_list.forEach {

                // デフォーマは子供も処理する。
                when (it) {
                    is ACDeformerSource -> {
                        // The deformer's tree row is expanded when found, -1 meaning not found,
                        // and its children are selected instead of the deformer itself; any other
                        // source is selected again as itself.
                        val index = ctrl_def.getRowIndex(it.guid)
                        if (index > -1) {
                            deformerTree.expandRow(index)
                        }
                        it.deformerChildren.forEach { child ->
                            mainEdit.selector.addSelected(child.id!!)
                        }
                    }
                    else -> {
                        mainEdit.selector.addSelected(it.id!!)
                    }
                }
            }
        // 選択がなければ、Rootの直下のみを選択する
        } else {
            // With nothing selected, objects whose target deformer is the root and whose id is a
            // drawable or deformer id are selected.
            doc.modelSource.allObjects.filter { it.targetDeformerGuid == CDeformerGuid.rootGuid() }.forEach {
                if (it.id is CDrawableId || it.id is CDeformerId) {
                    mainEdit.selector.addSelected(it.id!!)
                }
            }
        }

        mainEdit.endEdit()

        // セレクターからPCリストを選択状態にする。
        ctrl.completePack.updateManager.updateSelectionBySelectorSelected(this, false, true, true)


        ctrl.completePack.updatePartPalette()
        ctrl.completePack.updateDeformerPalette(true)
        ctrl.completePack.updateInspector()
        ctrl.completePack.updateParameter(false)
        ctrl.forceRepaintCanvas()
    }

    /**
     * 選択中のオブジェクトがすべてデフォーマなら、デフォーマパレットのリストに反映する。
     */
    fun setDeformerPaletteList(ctrl: CEAppCtrl) {
        // Needs the main edit mode and a selector; a null selector returns.
        val rMainEdit = (ctrl.currentEditMode) as? CModelingEditMode_Main?: return
        val pc_list = rMainEdit.selector?.selectedObjects ?: return
        // 全部デフォーマでなければ、何もしない。
        if (!pc_list.all { it is ACDeformerSource }) {
            return
        }

        // デフォーマーリストを更新する。
        val ctrl_row: ACCtrl_Deformer = ctrl.mainFrameCtrl.paletteCtrl_deformer.getPalette().getCtrl()
        // all is true for an empty list, so an empty selection also reaches here and passes an
        // empty deformer list.
        ctrl_row.getTreePanel().updateDeformerList(pc_list.map {it as ACDeformerSource})
    }

    /**
     * Reflects along the given axis in the main or mesh editor mode. AXIS_FOR_MESH_EDIT first
     * needs symmetry active for the current mode, else an information message appears. Other modes
     * do nothing.
     */
    fun reflectAxis(ctrl: CEAppCtrl, s: IDocument?, axis: AxisMode) {
        // Form Animation View では実行不可
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        // A null document returns before the axis is checked.
        val editMode = (s ?: return).currentEditMode
        if (axis == AxisMode.AXIS_FOR_MESH_EDIT &&
            MeshSymmetry.isSymmetryActive(editMode).not()) {
            UUOption.showInformation(Messages.translate("CUB3-3121"))
            return
        }
        when {
            editMode is CModelingEditMode_Main -> {
                editMode.reflect(axis)
                ctrl.updateManager.updateInspector()
                ctrl.updateManager.repaintCanvas()
            }
            editMode is CModelingEditMode_MeshEditor -> {
                editMode.reflect(axis)
                ctrl.updateManager.updateInspector()
                ctrl.updateManager.repaintCanvas()
            }
        }
    }

    /**
     * Merges in the mesh editor mode only; other modes and a null document do nothing.
     */
    fun mergeMeshEditor(ctrl: CEAppCtrl, s: IDocument?) {
        // Form Animation View では実行不可
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val editMode = (s ?: return).currentEditMode
        (editMode as? CModelingEditMode_MeshEditor)?.let {
            it.merge()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    /**
     * Expands the warp deformer in the main edit mode only.
     */
    fun expandWarpDeformer(ctrl: CEAppCtrl, s: IDocument?) {
        // Form Animation View では実行不可
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val editMode = (s ?: return).currentEditMode
        (editMode as? CModelingEditMode_Main)?.let {
            it.expandWarpDeformer()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    // Handlers that run editing actions on the modeling document and start the temporary handlers
    // of the warp, scale and rotate tools.
    fun restoreOriginalShape(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        // A null document returns after the form animation check; the main edit mode does the work
        // and inspector and canvas refresh, while other modes do nothing.
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.restoreOriginalShape()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    /**
     * Same pattern, calling resizeArtMeshWithScale on the main edit mode.
     */
    fun resizeArtMeshWithScale(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.resizeArtMeshWithScale()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    /**
     * Same pattern, updating the deformer's original shape.
     */
    fun updateDeformerShape(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.updateDeformerOriginalShape()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    /**
     * Same pattern, deleting the deformer's original shape.
     */
    fun deleteDeformerShape(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.deleteDeformerOriginalShape()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    /**
     * Same pattern, creating the face deformer automatically.
     */
    fun autoCreateFaceDeformer(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.autoCreateFaceDeformer()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    /**
     * Same pattern, moving the face deformer automatically.
     */
    fun autoMoveFaceDeformer(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.autoMoveFaceDeformer()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    /**
     * Same pattern, calling autoBlend_4Corner.
     */
    fun autoBlend4Corner(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.autoBlend_4Corner()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    /**
     * Runs AutoYureDeformer with the current model; a missing model returns, and no inspector or
     * canvas refresh follows here.
     */
    fun applyAutoYure(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            val mSource: CModel = mode.currentModel ?: return
            AutoYureDeformer.execute(mode.completePack, mSource, mode)
        }
    }

    /**
     * Needs the source's current instance; AutoDeformerCreator receives it with pack and mode, and
     * create does the work without a refresh here.
     */
    fun createAutoDeformer(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            val currentInstance = mode.doc.modelSource.currentInstance ?: return
            AutoDeformerCreator(currentInstance, mode.completePack, mode).create()
        }
    }

    fun blendShapes(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        // A blocked ViewStateGate state stops blending before the edit mode is checked.
        if (ViewStateGate.isBlocked(ViewStateGate.currentState())) return
        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.blendShape()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun pasteShape(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        // The same gate check stops pasting.
        if (ViewStateGate.isBlocked(ViewStateGate.currentState())) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.pasteShape()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun copyShape(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        if (ViewStateGate.isBlocked(ViewStateGate.currentState())) return
        // mode is assigned only when the document is in the main edit mode, so the cast below
        // always holds.
        val mode: IEditMode?
        if (document.currentEditMode is CModelingEditMode_Main) {
            mode = document.currentEditMode!!
        } else {
            return
        }

        (mode as CModelingEditMode_Main).copyShape()
        ctrl.updateManager.updateInspector()
        ctrl.updateManager.repaintCanvas()
    }

    /** パック操作系 */
    fun handlePack(pack: CECompletePack) {
        // The gate check comes first and is silent; then a form animation view or a mode other
        // than the main edit mode shows a message; only after both does ReflectSettings run on the
        // pack.
        if (ViewStateGate.isBlocked(ViewStateGate.currentState())) return
        if (pack.currentViewContext is CEViewContext_FormAnimationView ||
            pack.currentDoc?.currentEditMode !is CModelingEditMode_Main
        ) {
            UUOption.showMessage(Messages.translate("CUB3-0931"))
            return
        }

        ReflectSettings.execute(pack)
    }

    fun toggleAppSetting(){
        // Flips whether the multi-paste shape dialog is shown.
        AppSetting.MultiPasteSetting.isDisplayMultiPasteShapeDialog = !AppSetting.MultiPasteSetting.isDisplayMultiPasteShapeDialog
    }

    /**
     * Each start function gets a transform action pack and asks the view's temporary handler
     * manager to start one handler type: scale, rotate, free deform, perspective, warp, warp
     * handler or path handler.
     */
    fun startScaleHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.SCALE, pack)
    }

    fun startRotateHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.ROTATE, pack)
    }

    fun startFreeDeformHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.FREE_DEFORM, pack)
    }

    fun startPerspectiveHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.PERSPECTIVE, pack)
    }

    fun startWarpHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.WARP, pack)
    }

    /**
     * createActionPack receives null for both arguments; a pack that is not a TransformActionPack
     * gives null, and the caller does nothing.
     */
    private fun getCurrentActionPack(ctrl: CEAppCtrl): TransformActionPack? {
        val completePack = ctrl.completePack

        // An action pack is only created while an edit mode is active
        completePack.currentEditMode ?: return null
        return completePack.currentViewContext?.createActionPack(null, null) as? TransformActionPack
    }

    /**
     * Repeats the pack lookup of getCurrentActionPack inline and asks the manager to finish with
     * that pack.
     */
    fun endTemporaryHandler(ctrl: CEAppCtrl) {
        val completePack = ctrl.completePack

        completePack.currentEditMode ?: return
        val pack = completePack.currentViewContext?.createActionPack(null, null) as? TransformActionPack ?: return

        pack.viewContext().temporaryHandlerManager.finish(pack)
    }

    fun startWarpHandlerMode(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.WARP_HANDLER, pack)
    }

    fun startPathHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.PATH_HANDLER, pack)
    }

    /**
     * The four warp division commands share applyWarpGrid and differ only in the division
     * constant.
     */
    fun warpTwiceRow(ctrl: CEAppCtrl) {
        applyWarpGrid(ctrl, WarpGrid.Division.twiceRow)
    }

    fun warpHalfRow(ctrl: CEAppCtrl) {
        applyWarpGrid(ctrl, WarpGrid.Division.halfRow)
    }

    fun warpTwiceColumn(ctrl: CEAppCtrl) {
        applyWarpGrid(ctrl, WarpGrid.Division.twiceColumn)
    }

    fun warpHalfColumn(ctrl: CEAppCtrl) {
        applyWarpGrid(ctrl, WarpGrid.Division.halfColumn)
    }

    /**
     * Same pack lookup, then changeDivision is called on the manager with the pack and division.
     */
    private fun applyWarpGrid(ctrl: CEAppCtrl, division: WarpGrid.Division) {
        val completePack = ctrl.completePack

        completePack.currentEditMode ?: return
        val pack = completePack.currentViewContext?.createActionPack(null, null) as? TransformActionPack ?: return

        pack.viewContext().temporaryHandlerManager.changeDivision(pack, division)
    }

    /** モデル画像テクスチャかアトラス画像テクスチャの表示切り替えのアクション */
    fun applyTextureInputMode(
        ctrl: CEAppCtrl,
        b1: Boolean? = null,
        source: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource
    ) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        // A missing source throws IllegalStateException; the default argument takes the current
        // modeling document's source.
        val modelSource: CModelSource = source ?: throw IllegalStateException("illegal_state : ")
        // An explicit b1 wins; otherwise the texture manager's flag is used, and an unset flag
        // counts as model image mode. b1 null with the flag false switches to the atlas.
        val isModelImageTextureMode: Boolean = b1 ?: (modelSource.textureManager.isTextureInputModelImageMode ?: true)
        if (isModelImageTextureMode) {
            switchTextureToModelImage(ctrl, modelSource)
        } else {
            changeTextureToAtlas(ctrl, modelSource)
        }
    }

    /** テクスチャをアトラスに切り替える */
    fun changeTextureToAtlas(
        ctrl: CEAppCtrl,
        source: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource
    ) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        // A null source logs an error and returns through the let block.
        val model = source ?: (AppLogger.error("model is null")).let { return }

        model.textureManager.changeModelTextureInput_toAtlas()
        // The menu items are set to match: model image off, atlas on.
        ctrl.mainFrameCtrl.viewCtrl.modelImageModeItem().setSelected(false)
        ctrl.mainFrameCtrl.viewCtrl.atlasModeItem().setSelected(true)

        // The hint is called with applied false and count 1, which selects the atlas message.
        showAtlasHint(ctrl, false, 1)
        ctrl.completePack.repaintCanvas(true)
    }

    /**
     * Shows a texture mode hint with the shortcut text of the atlas toggle. With applied set, the
     * status is one translated text for count 1, or another followed by 1/count, so count 4
     * appends 1/4. Both branches use duration 5.0f and hint key AtlasOnOff.
     */
    fun showAtlasHint(ctrl: CEAppCtrl, applied: Boolean, count: Int) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(
                Messages.instance.translate("CUB3-2246")
            )
        } else {
            val shortcutText = getAtlasShortcutText(ctrl)
            if (applied) {
                val status = if (count == 1)
                    Messages.instance.translate("CORE-0155")
                else
                    Messages.instance.translate("CUBI-0795") + " 1/" + count
                ctrl.completePack.currentViewContext?.showHint(
                    Messages.instance.translate("CUB3-0023", status, shortcutText),
                    5.0f, "AtlasOnOff"
                )
            } else {
                ctrl.completePack.currentViewContext?.showHint(
                    Messages.instance.translate("CUB3-0022", shortcutText),
                    5.0f, "AtlasOnOff"
                )
            }
        }
    }

    /**
     * Looks up the key binding of the atlas toggle action in the current keymap; without a binding
     * the text no shortcut is used.
     */
    private fun getAtlasShortcutText(ctrl: CEAppCtrl): String =
        ctrl.mainFrameCtrl.shortcutManager.keymap().findBinding(
            ActionIds.atlasToggleAction()
        )?.keyText() ?: "no shortcut"

    fun switchTextureToModelImage(ctrl: CEAppCtrl, nullableSource: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val source = nullableSource ?: run {
            AppLogger.instance.error("model is null")
            return
        }
        // The reduction ratio is read before switching and passed to the hint as its count.
        val count = source.textureManager.previewReductionRatio
        val texMgr = source.textureManager
        texMgr.changeModelTextureInput_toModelImage()
        ctrl.mainFrameCtrl.viewCtrl.modelImageModeItem().setSelected(true)
        ctrl.mainFrameCtrl.viewCtrl.atlasModeItem().setSelected(false)
        showAtlasHint(ctrl, true, count)

        ctrl.completePack.repaintCanvas(true)
    }

    /**
     * Hands the source's document to the texture manager's handler; a missing source or document
     * logs an error and returns.
     */
    fun applyTextureHandler(ctrl: CEAppCtrl, nullableSource: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val source = nullableSource ?: run {
            AppLogger.instance.error("model is null")
            return
        }
        val doc = source.document ?: run {
            AppLogger.instance.error("model doc is null")
            return
        }
        source.textureManager.handler.handle(ctrl, doc)

        ctrl.completePack.repaintCanvas(true)
    }

    fun toggleTextureInputMode(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val doc = (ctrl.completePack.currentDoc as? CModelingDocument)
        val source = doc?.modelSource ?: run {
            AppLogger.instance.error("not modeling mode")
            return
        }
        // An unset flag counts as model image mode. Cached images switch to the type for the
        // current reduction ratio before the mode flips.
        val current = source.textureManager.isTextureInputModelImageMode != false
        val count = source.textureManager.previewReductionRatio
        for (modelImage_item in source.textureManager.allModelImages) {
            modelImage_item.cachedImageManager.useImageType(CachedImageType.forReductionRatio(count))
        }
        // Model image mode switches to atlas and the reverse; current true gives atlas, and the
        // items below end as model image off and atlas on, the same state changeTextureToAtlas
        // already set.
        if (!current) {
            switchTextureToModelImage(ctrl)
        } else {
            changeTextureToAtlas(ctrl)
        }
        ctrl.mainFrameCtrl.viewCtrl.modelImageModeItem().setSelected(!current)
        ctrl.mainFrameCtrl.viewCtrl.atlasModeItem().setSelected(current)
    }

    fun refreshCachedImages(ctrl: CEAppCtrl, nullableSource: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val source = nullableSource ?: run {
            AppLogger.instance.error("model is null")
            return
        }
        // Cached images move to the type for the ratio, then model image mode is applied again.
        val count = source.textureManager.previewReductionRatio
        for (modelImage_item in source.textureManager.allModelImages) {
            modelImage_item.cachedImageManager.useImageType(CachedImageType.forReductionRatio(count))
        }
        switchTextureToModelImage(ctrl, source)
    }

    fun refreshPreview(ctrl: CEAppCtrl, nullableSource: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val source = nullableSource ?: run {
            AppLogger.instance.error("model is null")
            return
        }
        // Applies atlas mode to the given source.
        changeTextureToAtlas(ctrl, source)
    }

    fun setPreviewReductionRatio(ctrl: CEAppCtrl, nullableSource: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource, count: Int) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val source = nullableSource ?: run {
            AppLogger.instance.error("model is null")
            return
        }
        val texMgr = source.textureManager
        // The ratio is stored in every case; images and textures reload only in model image mode
        // or when the mode is unset.
        texMgr.previewReductionRatio = count
        if (texMgr.isTextureInputModelImageMode != false) {
            for (modelImage_item in texMgr.allModelImages) {
                modelImage_item.cachedImageManager.useImageType(CachedImageType.forReductionRatio(count))
            }
            // The reload goes through CEAppCtrl.getInstance(), not the ctrl argument.
            reloadModelTextures(CEAppCtrl.getInstance(), source = source)
        }
    }


    fun toggleModelerOnionskin(ctrl: CEAppCtrl) {
        AppSetting.tool.onionskinSetting.previewEnabled_modeler.set(
            (!AppSetting.tool.onionskinSetting.previewEnabled_modeler.get())
        )
        // OnionskinPreview is prepared only when the modeler preview has just been turned on.
        if (AppSetting.tool.onionskinSetting.previewEnabled_modeler.get())
            OnionskinPreview.instance.prepare()
        ctrl.mainFrameCtrl.canvasCtrl.refreshOnionskin()
        ctrl.currentViewContext?.repaintCanvas()
    }

    /**
     * Also repaints the timeline view, which the modeler and form animation toggles do not.
     */
    fun toggleAnimatorOnionskin(ctrl: CEAppCtrl) {
        AppSetting.tool.onionskinSetting.previewEnabled_animator.set(
            (!AppSetting.tool.onionskinSetting.previewEnabled_animator.get())
        )
        ctrl.currentViewContext?.repaintCanvas()
        ctrl.mainFrameCtrl.canvasCtrl.refreshOnionskin()
        ctrl.mainFrameCtrl.paletteCtrl_timeline.timelineView().repaint()
    }

    fun toggleFormAnimationOnionskin(ctrl: CEAppCtrl) {
        AppSetting.tool.onionskinSetting.previewEnabled_formAnimation.set(
            (!AppSetting.tool.onionskinSetting.previewEnabled_formAnimation.get())
        )
        ctrl.mainFrameCtrl.canvasCtrl.refreshOnionskin()
        ctrl.currentViewContext?.repaintCanvas()
    }

    /**
     * Opens the texture atlas editor when the document is a modeling document in its main edit
     * mode.
     */
    fun showTextureAtlasEditorIfMain(ctrl: CEAppCtrl, rawDoc: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val mode = rawDoc?.currentEditMode
        val doc = rawDoc as? CModelingDocument ?: return
        if (mode is CModelingEditMode_Main && ctrl.currentViewContext !is CEViewContext_FormAnimationView) {
            ctrl.showTextureAtlasEditor()
        }
    }

    /**
     * The main edit mode opens or reuses the texture editor; the mesh editor mode repaints; other
     * modes do nothing.
     */
    fun applyEditModeToDocument(ctrl: CEAppCtrl, rawDoc: IDocument?, isUserOp: Boolean) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val mode = rawDoc?.currentEditMode
        val doc = rawDoc as? CModelingDocument ?: return
        if (mode is CModelingEditMode_Main) {
            openTextureEditor2(ctrl, doc)
        } else if (mode is CModelingEditMode_MeshEditor) {
            refreshCanvas(ctrl, doc, true)
        }
    }

    /**
     * Toggles mesh editing; refused in the form animation view and while a temporary handler is
     * active in the modeling view. Any mode other than the mesh editor goes to prepareMeshEditing;
     * the mesh editor calls updateMeshEditorView with pushToParent true, which applies the edit,
     * and isUserOp as switchFrom, which decides whether the saved tool returns.
     */
    fun dispatchEditMode(ctrl: CEAppCtrl, rawDoc: IDocument?, isUserOp: Boolean) {
        val viewContext = ctrl.currentViewContext
        if (viewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        } else if (viewContext is CEViewContext_ModelingView && viewContext.temporaryHandlerManager.hasActiveHandler()) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-3002"))
            return
        }
        val doc = rawDoc as? CModelingDocument ?: return
        val mode = doc.currentEditMode
        when (mode) {
            !is CModelingEditMode_MeshEditor -> prepareMeshEditing(ctrl, doc, isUserOp)
            is CModelingEditMode_MeshEditor -> updateMeshEditorView(ctrl, doc, true, isUserOp)
        }
    }

    /**
     * Prepares entry into the mesh editor and reports whether editing can go on. The auto-mesh
     * dialog type is reset on every call.
     */
    fun prepareMeshEditing(ctrl: CEAppCtrl, rawDoc: IDocument?, isUserOp: Boolean): Boolean {
        val doc = rawDoc as? CModelingDocument ?: return false
        val currentMode = doc.currentEditMode
        AutoMeshGenerate_DialogType.instance.reset()

        return when (currentMode) {
            is CModelingEditMode_Main -> {
                val selectedArtMeshes = currentMode.selector.selectedArtMeshes
                when {
                    // A mesh locked anywhere in its hierarchy stops entry with a message, and the
                    // tool group button is re-synced to the current group.
                    selectedArtMeshes.any { it.isLockedInHierarchy } -> {
                        UUOption.instance.showInformation(
                            Messages.instance.translate("CUB3-2767")
                        )
                        ctrl.mainFrameCtrl.updateSelectedToolGroupButton(ctrl.toolGroup)
                        false
                    }
                    // With selected meshes, enterMeshEditMode runs with isUserOp as its
                    // isAdditionalScene flag.
                    selectedArtMeshes.isNotEmpty() -> {
                        enterMeshEditMode(ctrl, doc, selectedArtMeshes, isUserOp)
                        true
                    }
                    else -> {
                        // With no mesh selected, the arrow tool is set up and a message is shown;
                        // the result is false.
                        ctrl.setupCurrentTool(null, ToolMode_Arrow, true)
                        UUOption.instance.showInformation(Messages.instance.translate("CUB3-0024"))
                        false
                    }
                }
            }

            is CModelingEditMode_MeshEditor -> true
            else -> throw UnsupportedOperationException("not implemented : $currentMode")
        }
    }

    /**
     * Cancels mesh editing through the mesh editor mode's editCancel; any other mode throws
     * UnsupportedOperationException.
     */
    fun cancelMeshEdit(ctrl: CEAppCtrl, rawDoc: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val doc = rawDoc as? CModelingDocument ?: return
        val currentMode = doc.currentEditMode
        when (currentMode) {
            is CModelingEditMode_MeshEditor -> currentMode.editCancel(ctrl)
            else -> throw UnsupportedOperationException("not implemented : $currentMode")
        }
    }

    /**
     * In the mesh editor, ends editing with pushToParent as apply and switchFrom as
     * restoreToolMode; in the main edit mode nothing happens; other modes throw.
     */
    fun updateMeshEditorView(ctrl: CEAppCtrl, rawDoc: IDocument?, pushToParent: Boolean, switchFrom: Boolean) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val doc = rawDoc as? CModelingDocument ?: return
        val mode = doc.currentEditMode

        when (mode) {
            is CModelingEditMode_Main -> {}

            is CModelingEditMode_MeshEditor -> {
                endMeshEdit(ctrl, doc, pushToParent, switchFrom)
                // After applying, the runtime model read from the mesh edit mode is pushed to the
                // current view through ModelUpdater, provided both exist.
                if (pushToParent) {
                    val viewCtx = ctrl.currentViewContext
                    val model: CModel? = mode.currentModel
                    if (viewCtx != null && model != null) {
                        ModelUpdater.instance.updateModel(viewCtx, model)
                    }
                }
            }

            else -> throw UnsupportedOperationException("not implemented : $mode")
        }
    }

    /**
     * Auto mesh generation runs only in the main edit mode; the in-editor variant below runs only
     * in the mesh editor mode.
     */
    fun autoGenerateMesh(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        } else {
            val viewContext = document?.currentEditMode as? CModelingEditMode_Main ?: return
            viewContext.autoGenerateMesh()
        }
    }

    fun autoGenerateMeshInMeshEditor(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        } else {
            val viewContext = document?.currentEditMode as? CModelingEditMode_MeshEditor ?: return
            viewContext.autoGenerateMesh_inMeshEditor()
        }
    }

    /**
     * Auto connect runs only in the mesh editor mode.
     */
    fun autoConnectMesh(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        } else {
            val viewContext = document?.currentEditMode as? CModelingEditMode_MeshEditor ?: return
            viewContext.commandAutoConnect()
        }
    }

    fun cancelMeshStroke(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        } else {
            val editMode = document?.currentEditMode as? CModelingEditMode_MeshEditor ?: return

            // The current view context must be a modeling view; the non-null assertion and hard
            // cast throw otherwise.
            val viewContext = editMode.completePack.currentViewContext!! as CEViewContext_ModelingView
            // Pending strokes are cleared first; only with no strokes does the command call
            // MeshEditorHelper.cancel.
            if (viewContext.strokeDataManager.hasStrokes()) {
                StrokeAction.Clear.instance.execute(viewContext)
            } else {
                MeshEditorHelper.instance.cancel(editMode)
            }
        }
    }

    /**
     * The subdivide and reflect commands below go through runMeshEditorAction, which runs the
     * controller's command only in the mesh editor mode.
     */
    fun subdivideMeshInto4(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandSubdivideInto4(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    fun subdivideMeshInto9(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandSubdivideInto9(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    fun subdivideMeshInto16(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandSubdivideInto16(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    fun reflectMeshHorizontally(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandReflectHorizontally(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    fun reflectMeshBothWays(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandReflectBothWays(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    fun reflectMeshVertically(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandReflectVertically(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    private fun runMeshEditorAction(
        ctrl: CEAppCtrl,
        document: IDocument?,
        function: () -> Unit
    ) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
        } else {
            // The cast result only gates the call; the command itself works through the
            // controller.
            document?.currentEditMode as? CModelingEditMode_MeshEditor ?: return

            function()
        }
    }

    /**
     * Sets the edit level on the controller and forces a repaint.
     */
    fun setEditLevel(ctrl: CEAppCtrl, level: Int) {
        ctrl.setEditLevel(level)

        ctrl.forceRepaintCanvas()
    }

    /**
     * Template commands hand off to their dialogs without any mode check.
     */
    fun applyTemplate(ctrl: CEAppCtrl) {
        TemplateApplyDialog.instance.show(ctrl.completePack, ctrl.mainFrameCtrl.mainFrame)
    }

    fun chooseTemplate(ctrl: CEAppCtrl) {
        TemplateChooser.instance.show(ctrl)
    }

    /**
     * Opens the viewer for the current model. Before showing it, parameter and part state are
     * recorded as one undo group; after showDialog returns, that group is reverted when the
     * document had no unsaved changes, and parameter values collected by the viewer are applied
     * later on the UI thread.
     */
    fun openViewerDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val model = (ctrl.completePack.currentViewContext as? ModelViewContext)?.model
            ?: run {
                UUOption.instance.showNotice(Messages.instance.translate("CUB3-0722"))
                return
            }

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        // Only the document's modeling edit mode is accepted; the check returns silently.
        if (doc.currentEditMode != doc.editMode_modeling) return

        // The group joins the document's undo history before the viewer can change parameters.
        val group = GroupUndo(Messages.instance.translate("CUB3-0983"))
        group += doc.modelSource.handler.createParameterUndo()
        group += doc.modelSource.handler.createPartUndo()
        doc.undoManager.addEdit(group)

        val data = ViewerData(ctrl.completePack, doc).apply {
            // Adds the model's source as the viewer model labelled Dst, then removes blending
            // entries for scenes that no longer exist.
            addModel(ViewerModelData(model.source, null, "Dst"))

            pruneSceneBlendingData(this)
        }

        val ui = ViewerUI_Main(data)

        // Keyboard parameter state is reset and the viewer marked open in the websocket state
        // before the dialog is shown.
        KeyboardHandler_ParameterSet.instance.reset()

        WebSocketViewerState.instance.setViewerOpen(true)

        ui.showDialog(GuiUtils.instance.getTopFrame()!!)

        // When the document had no unsaved changes, the undo manager's revert runs after the
        // viewer returns.
        if (!doc.isModifiedAfterSaving) {
            doc.undoManager.revert()
        }

        val paramValueListForUndo = ui.collectParamValueListForUndo()

        val viewContext = ctrl.currentViewContext as? CEViewContext_ModelingView
        if (viewContext != null) {
            val action = viewContext.actionImpl
            // Viewer parameter values are applied only when there are any, deferred to a later UI
            // event with invokeLater.
            if (paramValueListForUndo.isNotEmpty()) {
                UiThreads.instance.invokeLater {
                    action.applyParamValueList(paramValueListForUndo, ui)
                }
            }
        }
    }

    fun showOriginalWorkflowViewer(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        OWViewerDropFrame.getInstance().mainFrame.show()
    }

    // Drops playlist and scene group entries whose scenes no longer exist
    private fun pruneSceneBlendingData(data: ViewerData) {
        // Does nothing without animation content. Playlist items stay only when their guid matches
        // a scene document or a scene group; scene group items stay only when they match a scene
        // document. Each loop walks a copy made by toList, so items can be removed from the live
        // list during the walk.
        data.animationContent?.run {
            val sceneGroupModels = animation.sceneBlendingSettings.sceneGroups.map {
                it.guid
            }

            animation.sceneBlendingSettings.playlists.forEach { playlist ->
                playlist.list.toList().forEach { item ->
                    if (!sceneDocs.map { it.sceneSource.guid }.contains(item.guid)
                        && !sceneGroupModels.contains(item.guid)
                    ) playlist.list.remove(item)
                }
            }

            animation.sceneBlendingSettings.sceneGroups.forEach { sceneGroup ->
                sceneGroup.list.toList().forEach { item ->
                    if (!sceneDocs.map { it.sceneSource.guid }.contains(item.sceneGuid)) sceneGroup.list.remove(item)
                }
            }
        }
    }

    /**
     * Like the delete actions, this is wrapped in beginEdit, so the apply is one undo step.
     */
    fun applySelectedPointsToModel(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewContext = ctrl.currentViewContext as? CEViewContext_ModelingView

        if (viewContext == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val mainMode = viewContext.doc.currentEditMode as? CModelingEditMode_Main

        if (mainMode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        mainMode.run {
            val undo = beginEdit("Apply Selected Points")
            // Undo for the selected points is added before they are applied, so the apply can be
            // undone.
            ControllerPointUtil.instance.addUndo(selector.selectedPoints, undo)

            ControllerPointUtil.instance.applySelectedPoints(
                model = viewContext.model,
                selectedPoints = selector.selectedPoints
            )

            // endEditDefault closes the group and repaints through the lambda.
            endEditDefault { ctrl.completePack.repaintCanvas() }
        }
    }

    /**
     * Deletes the selected control points inside one undo group and then drops them from the
     * selector, so no deleted point stays selected.
     */
    fun deleteSelectedControlPoints(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewContext = ctrl.currentViewContext as? CEViewContext_ModelingView

        if (viewContext == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val mainMode = viewContext.doc.currentEditMode as? CModelingEditMode_Main

        if (mainMode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        mainMode.run {
            val undo = beginEdit("Delete Selected ControlPoints")

            ControllerPointUtil.instance.deleteSelectedPoints(
                model = viewContext.model,
                selectedPoints = selector.selectedPoints,
                modelUndo = undo
            )

            selector.removeAllSelectedPoint(selector.selectedPoints)

            endEditDefault { ctrl.completePack.repaintCanvas() }
        }
    }

    /**
     * Deletes selected mesh points at the controller's edit level; each selected art mesh first
     * records a full undo, and the points leave the selector afterwards.
     */
    fun deleteSelectedMeshPoints(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewContext = ctrl.currentViewContext as? CEViewContext_ModelingView

        if (viewContext == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val mainMode = viewContext.doc.currentEditMode as? CModelingEditMode_Main

        if (mainMode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        mainMode.run {
            val undo = beginEdit("Delete Selected ControlPoints")

            selector.selectedObjects.forEach {
                // Record the art meshes' full state so the deletion can be undone
                if (it is CArtMeshSource) {
                    undo += it.handler.createUndo_forAllEdit()
                }
            }

            ControllerPointUtil.instance.deleteSelectedMeshPoints(
                mesh = viewContext.model.source,
                guidList = selector.selectedGuids,
                selectedPoints = selector.selectedPoints,
                modelUndo = undo,
                level = ctrl.editLevel
            )

            selector.removeAllSelectedPoint(selector.selectedPoints)

            endEditDefault { ctrl.completePack.repaintCanvas() }
        }
    }

    // Modeling and parameter palette actions.
    fun openMultiKeyEditor(ctrl: CEAppCtrl) {
        // Opens the multi-key editor for the drawables and parameters that MultiKeyEditorSelection
        // collects from the main edit mode; a null collection ends the command. The guard chain
        // repeats getModelingEditMode inline.
        if (ctrl.getCurrentViewContext() is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewModelingTmp = ctrl.getCurrentViewContext()
        val viewModeling = if (viewModelingTmp is CEViewContext_ModelingView) viewModelingTmp else null
        if (viewModeling == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val modeFromView = viewModeling.doc.getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        val selectedModel = viewModeling.getModel()
        val selectedExt = MultiKeyEditorSelection.instance.collect(mode) ?: return
        val selectedDrawables = selectedExt.first
        val selectedParams = selectedExt.second

        MultiKeyEditor(
            viewModeling,
            mode,
            selectedModel,
            selectedDrawables,
            selectedParams,
            ctrl.getMainFrameCtrl().paletteCtrl_param.getViewCtrl()
        ).show()
    }

    /**
     * Same as openMultiKeyEditor, showing MultiKeyEditorDialog instead.
     */
    fun openMultiKeyEditorAlt(ctrl: CEAppCtrl) {
        if (ctrl.getCurrentViewContext() is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewModelingTmp = ctrl.getCurrentViewContext()
        val viewModeling = if (viewModelingTmp is CEViewContext_ModelingView) viewModelingTmp else null
        if (viewModeling == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val modeFromView = viewModeling.doc.getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        val selectedModel = viewModeling.getModel()
        val selectedExt = MultiKeyEditorSelection.instance.collect(mode) ?: return
        val selectedDrawables = selectedExt.first
        val selectedParams = selectedExt.second

        MultiKeyEditorDialog(
            viewModeling,
            mode,
            selectedModel,
            selectedDrawables,
            selectedParams,
            ctrl.getMainFrameCtrl().paletteCtrl_param.getViewCtrl()
        ).show()
    }

    /**
     * Lets the user pick parameters for the current model through a new ParameterPaletteController
     * bound to the complete pack and owned by the window GuiUtils finds.
     */
    fun applyParameterPalette(ctrl: CEAppCtrl) {
        if (ctrl.getCurrentViewContext() is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewModelingTmp = ctrl.getCurrentViewContext()
        val viewModeling = if (viewModelingTmp is CEViewContext_ModelingView) viewModelingTmp else null
        if (viewModeling == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val modeFromView = viewModeling.doc.getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        val selectedModel = viewModeling.getModel()
        ParameterPaletteController().apply {
            setPack(ctrl.getCompletePack())
            pickParameters(selectedModel, null, GuiUtils.instance.findCxWindow())
        }
    }

    /**
     * The dialog receives lambdas, so parameter guids are read from the palette view each time the
     * dialog calls them, not when it opens.
     */
    fun showExtensionInterpolationDialog(ctrl: CEAppCtrl) {
        if (ctrl.getCurrentViewContext() is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewModelingTmp = ctrl.getCurrentViewContext()
        val viewModeling = if (viewModelingTmp is CEViewContext_ModelingView) viewModelingTmp else null
        if (viewModeling == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val modeFromView = viewModeling.doc.getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        val paletteCtrlParamHolder = ctrl.getMainFrameCtrl().paletteCtrl_param.getViewCtrl()
        val paletteScr = paletteCtrlParamHolder.getView()

        ExtensionInterpolationDialog.instance.show(
            ctrl.getCompletePack(),
            { paletteScr.getParameterGuids() },
            { paletteScr.resetParameters() }
        )
    }

    /**
     * Binds the single parameter selected in the parameter palette to keys of the model's objects.
     */
    fun bindParameterToSelection(ctrl: CEAppCtrl) {
        if (ctrl.getCurrentViewContext() is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewModelingTmp = ctrl.getCurrentViewContext()
        val viewModeling = if (viewModelingTmp is CEViewContext_ModelingView) viewModelingTmp else null
        if (viewModeling == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val modeFromView = viewModeling.doc.getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        val paletteCtrlParam = ctrl.getMainFrameCtrl().paletteCtrl_param.getViewCtrl()
        val selectedParams = paletteCtrlParam.getView().getSelectedGuids()
        // Exactly one selected parameter is required; zero or several show a message.
        if (selectedParams.size != 1) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-4002"))
            return
        }

        val modelOrNull = mode.getCurrentModel()
        if (modelOrNull == null) {
            AppLogger.instance.warn("currentModel is null")
            return
        }
        val model = modelOrNull

        val parameterOrNull = model.getParameterSet().getParameters().firstOrNull { it.getGuid() == selectedParams.first() }
        if (parameterOrNull == null) {
            AppLogger.instance.warn("parameter is not found")
            return
        }
        val parameter = parameterOrNull

        val palette = ParameterPaletteController().apply {
            setPack(ctrl.getCompletePack())
        }
        val keyForms = palette.pickParameterKeys(model.getSource().getAllObjects(), parameter)
        // Existing key values of the parameter from the model source's key value map; a missing
        // entry gives null.
        val groupKeys = parameter.getSource().getModelSource().getHandler().getKeyValueMap()[parameter.getId()]
        // Warn when nothing is keyed and the current value is not one of the existing keys
        if (keyForms.isEmpty() &&
            (groupKeys == null || groupKeys.none { it.toFloat() == parameter.getValue() })
        ) {
            // Only a warning: the keys are applied below either way. Example: no keyforms,
            // existing keys 0 and 10, current value 5; none equals 5, so the message shows. Values
            // are compared as floats with ==.
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-4003"))
        }

        palette.applyParameterKeys(parameter.getSource(), model.getSource().getAllObjects(), keyForms)

        // The selection update carries no origin, then parameters refresh.
        ctrl.getMainFrameCtrl().completePack.getUpdateManager().updateSelectionBySelectorSelected(
            null,
            false,
            true
        )
        ctrl.getMainFrameCtrl().completePack.getUpdateManager().updateParameter()
    }

    /**
     * Dispatches a parts palette action id to the palette view or EmptyItemDeleter; an id that
     * matches none does nothing. getModelingEditMode supplies the guards and the mode.
     */
    fun handlePartsAction(ctrl: CEAppCtrl, action: String) {
        val mode = getModelingEditMode(ctrl) ?: return
        val paletteScr = ctrl.getMainFrameCtrl().paletteCtrl_parts.getViewCtrl().getView()
        val deleter = EmptyItemDeleter.instance
        when (action) {
            ActionIds.Parts.instance.showGroupDialogId() -> paletteScr.showGroupDialog(true)
            ActionIds.Parts.instance.openPartsEditorId() -> paletteScr.openPartsEditor()
            ActionIds.Parts.instance.removeSelectedPartsId() -> paletteScr.removeSelectedParts(false)
            ActionIds.Parts.instance.removeSelectedPartsAllId() -> paletteScr.removeSelectedParts(true)
            ActionIds.Parts.instance.deleteEmptyPartsId() -> deleter.deleteEmptyParts(mode)
            ActionIds.Parts.instance.deleteSelectedPartsId() -> deleter.deleteSelectedParts(mode)
            ActionIds.Parts.instance.deleteRootDeformerId() -> deleter.deleteRootDeformer(mode)
            ActionIds.Parts.instance.toggleSketchVisibilityId() -> paletteScr.toggleSketchVisibility()
            ActionIds.Parts.instance.toggleLockDragId() -> paletteScr.toggleLockDrag()
        }
    }

    /**
     * Same dispatch for deformer palette ids.
     */
    fun handleDeformerAction(ctrl: CEAppCtrl, action: String) {
        val mode = getModelingEditMode(ctrl) ?: return
        val scr = ctrl.getMainFrameCtrl().paletteCtrl_deformer.getViewCtrl().getView()
        val deleter = EmptyItemDeleter.instance

        when (action) {
            ActionIds.Deformer.instance.runActionId() -> scr.runAction()
            ActionIds.Deformer.instance.deleteSelectedDeformerId() -> deleter.deleteSelectedDeformer(mode)
        }
    }

    /**
     * Passes the action id, model and parameter palette view to ParamKeyFormActions after the same
     * guards as getModelingEditMode.
     */
    fun handleParamAction(ctrl: CEAppCtrl, action: String) {
        if (ctrl.getCurrentViewContext() is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewModelingTmp = ctrl.getCurrentViewContext()
        val viewModeling = if (viewModelingTmp is CEViewContext_ModelingView) viewModelingTmp else null
        if (viewModeling == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val modeFromView = viewModeling.doc.getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        ParamKeyFormActions.instance.handle(action, viewModeling.getModel(), ctrl.getMainFrameCtrl().paletteCtrl_param.getViewCtrl())
    }

    fun noOp(ctrl: CEAppCtrl) {
    }

    /**
     * Shared guard chain: form animation view, then modeling view, then main edit mode, each
     * failure showing its own message and giving null.
     */
    private fun getModelingEditMode(ctrl: CEAppCtrl): CModelingEditMode_Main? {
        if (ctrl.getCurrentViewContext() is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return null
        }

        val viewModelingTmp = ctrl.getCurrentViewContext()
        val viewModeling = if (viewModelingTmp is CEViewContext_ModelingView) viewModelingTmp else null
        if (viewModeling == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return null
        }

        val modeFromView = viewModeling.doc.getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return null
        }
        return mode
    }

    /**
     * The helper is made once from the first caller's pack; the top frame must exist, as the
     * non-null assertion throws otherwise.
     */
    fun showModelingDialog(ctrl: CEAppCtrl) {
        if (modelingDialog == null) {
            modelingDialog = ModelingUiHelper(ctrl.getCompletePack())
        }
        modelingDialog!!.show(GuiUtils.instance.getTopFrame()!!)
    }

    // This part of the object holds the menu actions that work on modeling documents:
    // scaling, guide placement, art path generation, and pack flag handling.
    /**
     * モデルのスケールを変更する。
     */
    fun scaleModel(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        if (ViewStateGate.isBlocked(ViewStateGate.currentState()))
        {
            return
        }

        val modelingViewContext: CEViewContext_ModelingView?
        val context = ctrl.currentViewContext
        modelingViewContext = context as? CEViewContext_ModelingView

        val editMode = modelingViewContext?.doc?.currentEditMode as? CModelingEditMode_Main

        if (editMode == null)
        {
            UUOption.showInformation(Messages.translate("CUB3-0931"))
            return
        }

        val editMode_main = editMode
        val doc = editMode_main.doc

        // Asks for a percentage starting at 100 with bounds 1 and 5000; cancelling gives null and
        // ends the command.
        val strLastValue = InputDialogs.showNumberInputDialog(
            GuiUtils.getTopFrame(),
            Messages.translate("CUBI-0460"),
            false, 2, "100",
            1, 5000
        ) ?: return


        // Converts percent to a factor: 150 becomes 1.5, 50 becomes 0.5.
        val scale = strLastValue.toDouble() * 0.01

        // modelingViewContext is non-null here because the edit mode was found through it.
        doc.modelSource.handler.resizeDocument(
            ctrl.completePack,
            editMode_main,
            modelingViewContext!!.model,
            scale.toFloat()
        )
        // The modified time is updated after the resize.
        doc.updateLastModifiedTime()
    }

    /**
     * Shows the shared guide dialog for a modeling view, owned by the main frame cast to CWindow;
     * other views get a message.
     */
    fun openGuideDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingViewContext: CEViewContext_ModelingView?
        val context = ctrl.currentViewContext
        modelingViewContext = context as? CEViewContext_ModelingView

        if (modelingViewContext != null){
            guideDialog.show(ctrl.mainFrameCtrl.mainFrame as CWindow, modelingViewContext.completePack)
        } else {
            UUOption.showInformation(Messages.translate("CUB3-0931"))
        }
    }

    /**
     * Only HORIZONTAL, VERTICAL and BOTH have labels.
     */
    enum class AxisMode {
        HORIZONTAL,           // 水平
        VERTICAL,             // 垂直
        BOTH,                 // 水平/垂直
        WITH_DIALOG,
        /**
         * reflectAxis treats this value specially, requiring active mesh symmetry first.
         */
        AXIS_FOR_MESH_EDIT
    }

    /**
     * Adds a horizontal guide at the position's y and a vertical guide at its x, as requested,
     * inside one undo group. The position comes from the map's addGuidPosition entry when it is a
     * GVector2, else from the last position of the last action pack; with neither, nothing is
     * added. Example: (120, 340) puts a horizontal guide at 340 and a vertical one at 120.
     */
    fun addGuides(map: Map<Any, Any?>, ctrl: CEAppCtrl, horizontal: Boolean, vertical: Boolean) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        var addGuidPosition = map["addGuidPosition"] as? GVector2
        if (addGuidPosition == null) {
            val pack = viewContext._lastActionPack
            addGuidPosition = pack?.lastPosition()
            if (addGuidPosition == null) {
                return
            }
        }

        // With no current edit mode the undo is null and passed as such to GuideHelper.
        val undo = ctrl.completePack.currentEditMode?.beginEdit(Messages.translate("CUB3-1883"))

        if (horizontal) {
            GuideHelper.addGuide(ctrl.completePack, CGuide_Modeling.GuideType.HORIZONTAL, addGuidPosition.y, undo)
        }
        if (vertical) {
            GuideHelper.addGuide(ctrl.completePack, CGuide_Modeling.GuideType.VERTICAL, addGuidPosition.x, undo)
        }

        ctrl.completePack.currentEditMode?.endEdit()
    }

    // 中央に追加
    fun addCenterGuides(ctrl: CEAppCtrl) {
        // Also refused with the same message when the current view is not a modeling view.
        if (ctrl.currentViewContext !is CEViewContext_ModelingView
            || ctrl.currentViewContext is CEViewContext_FormAnimationView
        ) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = viewContext.doc ?: return

        val undo = ctrl.completePack.currentEditMode?.beginEdit(
            Messages.translateText("中央にガイドを追加")
        )

        // Guides go through the canvas center: for a canvas 1000 wide and 2000 high, the
        // horizontal guide sits at 1000 and the vertical one at 500, both in one undo group.
        GuideHelper.addGuide(
            ctrl.completePack,
            CGuide_Modeling.GuideType.HORIZONTAL,
            doc.modelSource.canvas.pixelHeight.toFloat() / 2,
            undo
        )
        GuideHelper.addGuide(
            ctrl.completePack,
            CGuide_Modeling.GuideType.VERTICAL,
            doc.modelSource.canvas.pixelWidth.toFloat() / 2,
            undo
        )
        ctrl.completePack.currentEditMode?.endEdit()
    }

    /* 選択点にガイドを追加 */
    fun addGuidesAtSelectedPoints(ctrl: CEAppCtrl) {
        // Adds guides through every selected point of each selected object by dispatching the
        // add-horizontal and add-vertical guide actions with the point's position in the action
        // map. Anything but the main edit mode throws IllegalStateException.
        if (ctrl.currentViewContext !is CEViewContext_ModelingView
            || ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val pack = ctrl.completePack
        val editMode = ctrl.currentDoc?.currentEditMode as? CModelingEditMode_Main ?: throw IllegalStateException("illegal state : ${pack.currentEditMode}")
        val selector = editMode.selector

        val selectedList_param: List<ACParameterControllableSelection> = selector.selected
        val selectedParam = selector.selectedObjects
        if (selectedList_param.isNotEmpty()) {

            for (source in selectedParam) {
                // 対応するSelextionのPointを取得
                val selection = selectedList_param.firstOrNull { it == source.paramSelection } ?: continue

                // The current view must be a modeling view here; the assertion and cast throw
                // otherwise.
                val model = (pack.currentViewContext!! as CEViewContext_ModelingView).model
                val obj = model.getObject(source.guid)
                val keyform = obj?.currentKeyform

                val editMode = pack.currentEditMode ?: throw IllegalStateException("illegal_state : ")
                // One undo group per object, opened before its points and closed after them; the
                // group travels in the map under GroupUndo.
                val undo = editMode.beginEdit(Messages.translate("CUB3-1714")) ?: throw IllegalStateException("illegal_state : ")
                for (pointRef in selection.pointSelector.selectedPoints) {
                    // With a current keyform the position comes from the compatible point of that
                    // keyform on canvas; without one the stored position is used.
                    val pos = if (keyform != null) {
                        val currentPoint = keyform.getCompatiblePointRefEx(pointRef, model)!!
                        currentPoint.posOnCanvas()
                    } else {
                        pointRef.pos
                    }

                    val mapData = hashMapOf<Any?, Any?>()
                    mapData["addGuidPosition"] = pos
                    mapData["GroupUndo"] = undo

                    // Both actions receive the same map, so each point gets a horizontal and a
                    // vertical guide.
                    pack.actionPerformed(ActionIds.addHorizontalGuideAction(), mapData)
                    pack.actionPerformed(ActionIds.addVerticalGuideAction(), mapData)
                }
                pack.currentEditMode?.endEdit()
            }
        }
    }

    /**
     * モデリングビューのダイアログを表示する。
     */
    fun openSearchAndReplaceDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingViewContext: CEViewContext_ModelingView?
        val context = ctrl.currentViewContext
        modelingViewContext = context as? CEViewContext_ModelingView

        // Shows the shared search-and-replace helper for a modeling view; other views get a
        // message.
        if (modelingViewContext != null){
            dialogHelper.show(ctrl.mainFrameCtrl.mainFrame as CWindow, modelingViewContext.completePack)
        } else {
            UUOption.showInformation(Messages.translate("CUB3-0931"))
            return
        }
    }


    /**
     * アートパスを個別に生成するコマンドを実行
     */
    fun generateArtPathIndividually(ctrl: CEAppCtrl) {
        // The art path commands below share one guard sequence: form animation refused with a
        // message, then a modeling view, a modeling document and the main edit mode, returning
        // quietly otherwise, before the edit mode command runs with the complete pack.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return

        val currentEditMode = doc.currentEditMode as? CModelingEditMode_Main ?: return
        currentEditMode.command_generateArtPath_indivisually(ctrl.completePack)
    }

    /**
     * アートパスをまとめて生成するコマンドを実行
     */
    fun generateArtPathCollectively(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return

        val currentEditMode = doc.currentEditMode as? CModelingEditMode_Main ?: return
        currentEditMode.command_generateArtPath_collect(ctrl.completePack)
    }

    /**
     * アートメッシュの輪郭にフィットさせるコマンドを実行
     */
    fun fitArtMeshContour(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return

        val currentEditMode = doc.currentEditMode as? CModelingEditMode_Main ?: return
        currentEditMode.command_fitArtMeshContour(ctrl.completePack)
    }

    /**
     * 線の情報を取得するダイアログを開くコマンドを実行
     */
    fun openLineInfoPickDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return

        val currentEditMode = doc.currentEditMode as? CModelingEditMode_Main ?: return
        currentEditMode.command_openLineInfoPickDialog(ctrl.completePack)
    }

    /**
     * Applies the flag through ModeSwitcher unless the form animation view is current.
     */
    fun applyPackFlag(pack: CECompletePack, flag: Boolean) {
        if (pack.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        ModeSwitcher.applyFlag(pack, flag)
    }

    /**
     * Reverts the flag the same way.
     */
    fun revertPackFlag(pack: CECompletePack, flag: Boolean) {
        if (pack.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        ModeSwitcher.revertFlag(pack, flag)
    }

    /**
     * アートパスのブラシ設定ダイアログを表示するコマンドを実行
     */
    fun showArtPathBrushSettingDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return

        val currentEditMode = doc.currentEditMode as? CModelingEditMode_Main ?: return
        currentEditMode.command_showArtPathBrushSettingDialog(ctrl.completePack)
    }

    enum class FlipType {
        HORIZONTAL,
        VERTICAL,
        BOTH,
        WITH_DIALOG,
        AXIS_FOR_MESH_EDIT
    }

    //==========================================================================
    // ArtPath.
    //==========================================================================

    /**
     * アートパスの操作点の幅の変更
     */
    fun editArtPathControlPointWidth(ctrl: CEAppCtrl, width: Float) {
        // Changes the width of the art path control points through the main edit mode, then
        // refreshes the inspector.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainMode.command_editWidthArtPathControlPoint(ctrl.completePack, width)

        mainMode.completePack.updateInspector()
    }

    /**
     * アートメッシュの色をピック
     */
    fun pickArtMeshColorForArtPath(ctrl: CEAppCtrl) {
        // Picks the art mesh color for the art path through the main edit mode.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_pickArtMeshColorForArtPath(ctrl.completePack)
    }

    /**
     * アートメッシュの透明度をピック
     */
    fun pickArtMeshAlphaForArtPath(ctrl: CEAppCtrl) {
        // Picks the art mesh alpha the same way.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_pickArtMeshAlphaForArtPath(ctrl.completePack)
    }

    /**
     * 線幅の推定
     */
    fun estimateLineWidth(ctrl: CEAppCtrl) {
        // Runs the line width estimate through the main edit mode.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_estimateLineWidth(ctrl.completePack)
    }

    /**
     * アートメッシュの線情報をピック
     */
    fun pickArtMeshLineInfo(ctrl: CEAppCtrl) {
        // Picks art mesh line information the same way.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_pickArtMeshLineInfo(ctrl.completePack)
    }

    /**
     * アートパスの操作点の補正
     */
    fun calibrateArtPathCtrlPoint(ctrl: CEAppCtrl) {
        // Calibrates art path control points through the main edit mode.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_calibrateArtPathCtrlPoint(ctrl.completePack)
    }


    /**
     * 選択されているアートメッシュに対して近傍の制御点を追加する
     */
    fun addNearCtrlPointForSelectedArtMesh(ctrl: CEAppCtrl) {
        // Calls the counter variant of the near control point command in the main edit mode.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_addNearCtrlPointForSelectedArtMeshCounter(ctrl.completePack)
    }

    /**
     * Inserts intermediate art path points for all paths; the next command limits it to the
     * selected points.
     */
    fun insertInterArtPathPointsToAll(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_insertInterArtPathPoints_toAll(ctrl.completePack)
    }

    fun insertInterArtPathPointsToSelected(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_insertInterArtPathPoints_toSelectedPoints(ctrl.completePack)
    }

    fun genControllerExtensionByArtPath(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        // モデリングツールのアートパスの処理を呼ぶ.
        ToolGroup_ArtPath.genControllerExtensionByArtPath(mainEditMode.completePack)
    }


    //==========================================================================
    // View Context.
    //==========================================================================

    fun applyModelingViewContext(newViewContext: CEViewContext?) {
        // Applying and releasing a view context check only that the view state gate is not busy;
        // they skip the form animation check that refresh and reset make.
        if (ViewStateGate.isBusy(ViewStateGate.currentState())) return
        ModelingViewUtil.applyViewContext(newViewContext)
    }

    fun releaseModelingViewContext(viewContext: CEViewContext?) {
        if (ViewStateGate.isBusy(ViewStateGate.currentState())) return
        ModelingViewUtil.releaseViewContext(viewContext)
    }

    /**
     * Refresh and reset check the passed context itself for a form animation view, not the
     * controller's current one.
     */
    fun refreshModelingViewContext(newViewContext: CEViewContext?) {
        if (newViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        if (ViewStateGate.isBusy(ViewStateGate.currentState())) return
        ModelingViewUtil.refreshViewContext(newViewContext)
    }

    fun resetModelingViewContext(newViewContext: CEViewContext?) {
        if (newViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        if (ViewStateGate.isBusy(ViewStateGate.currentState())) return
        ModelingViewUtil.resetViewContext(newViewContext)
    }


    //==========================================================================
    // BoundingBox Hiding.
    //==========================================================================

    /**
     * バウンディングボックスの一時的な非表示化
     */
    fun toggleBoundingBoxTemporaryHiding(viewContext: CEViewContext?) {

        // Finds the bounding box entity of a modeling view or scene view; any other view or a null
        // view yields none and returns. The cast requires the entity to be a
        // BoundingBoxDrawEntity.
        var entityObj: Any? = null

        viewContext.let { view ->
            when (view) {
                is CEViewContext_ModelingView -> {
                    entityObj = view.drawImpl.boundingBoxEntity()
                }
                is CEViewContext_SceneView -> {
                    entityObj = view.eBoundingBox
                }
                else -> {}
            }
        }

        val entity = entityObj as BoundingBoxDrawEntity? ?: return

        val boundingBox = entity.lastBoundingBox
        // An unset flag counts as false, so the first toggle hides; with no last bounding box
        // nothing flips, yet the view still repaints.
        boundingBox?.temporaryHiding = !(entity.lastBoundingBox?.temporaryHiding ?: false)

        viewContext?.repaintCanvas()
    }


    //==========================================================================
    // Popup Hovering.
    //==========================================================================

    /**
     * ポップアップホバリング
     */
    fun toggleShowPopupHoveringObject() {
        // Flips popup display for the hovered object.
        val b = !AppSetting.canvas.isShowPopupHoveringObject
        AppSetting.canvas.isShowPopupHoveringObject = b
    }

    //==========================================================================
    // Canvas Size.
    //==========================================================================

    /**
     * キャンバスサイズの変更
     */
    fun changeCanvasSize(ctrl: CEAppCtrl) {
        // Changes the canvas size through the anchor layout dialog. After approval the new size is
        // written to the canvas inside one undo group, and when the anchor gives a non-zero offset
        // the model is moved by that offset; endEdit then updates the document size through
        // UpdateDocumentSize.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext? = ctrl.currentViewContext
        val modelingView = viewContext as? CEViewContext_ModelingView

        val doc =
            if (modelingView != null) {
                modelingView.doc
            } else {
                null
            }

        val baseEditMode = modelingView?.let { doc?.currentEditMode }

        val editMode: CModelingEditMode_Main = baseEditMode as? CModelingEditMode_Main ?: run {
            UUOption.showInformation(Messages.translate("CUB3-0931"))
            return
        }

        // Dialog.
        val document: CModelingDocument = editMode.doc
        val modelSource = document.modelSource
        // A copy of the canvas supplies the original size, so srcWidth and srcHeight keep the old
        // values after the live canvas changes.
        val canvasSource: CImageCanvas = modelSource.canvas.copy() as CImageCanvas

        val srcWidth: Int = canvasSource.pixelWidth
        val srcHeight: Int = canvasSource.pixelHeight

        val dialog: AnchorLayout = AnchorLayout(GuiUtils.getTopFrame(), false)
        dialog.setupLayout()
        dialog.setCanvasSize(canvasSource.pixelWidth, canvasSource.pixelHeight)
        dialog.pack()
        // Shows the dialog at its packed size under the AppCtrl_Modeling_3 bounds key; the code
        // after reads its approval state.
        WindowShowHelper.showSized(dialog, BoundsKeyManager.BoundsKey.AppCtrl_Modeling_3, dialog.width, dialog.height)
        if (dialog.isApproved()) {
            val newWidth: Int = dialog.resultWidth()
            val newHeight: Int = dialog.resultHeight()

            // Undo.
            val undo: GroupUndo = editMode.beginEdit("Change Canvas Size")
            // The canvas undo is added before width and height change.
            undo += SimpleUndo("canvas", modelSource.canvas)

            // Sets the conversion size on CImageCanvas before the canvas fields change.
            CImageCanvas.setPixelSizeForConvert(newWidth, newHeight)
            (modelSource).also { source ->
                source.canvas.pixelWidth = newWidth
                source.canvas.pixelHeight = newHeight
            }

            // オフセット分モデルを移動.
            val info: AnchorLayout.Anchor = dialog.anchor()
            // Offsets come from the chosen anchor with old and new sizes; both zero skips the
            // model move.
            val cx_offset: Double =
                calcOffsetX(info, srcWidth, newWidth)
            val cy_offset: Double =
                calcOffsetY(info, srcHeight, newHeight)
            if (cx_offset != 0.0 || cy_offset != 0.0) {
                try {
                    // The model moves with scale 1.0 by the offset, recorded into the same undo
                    // group.
                    modelSource.handler.resizeModel(
                        modelingView!!.model, 1.0f,
                        GVector2(cx_offset.toFloat(), cy_offset.toFloat()), GVector2(),
                        undo)
                } catch (ngre: Exception) {
                    // A failed move prints the stack trace and shows an error dialog with the
                    // exception's localized message appended; the size change stays and the group
                    // is still closed below.
                    ngre.printStackTrace()
                    JOptionPane.showMessageDialog(GuiUtils.getTopFrame() as Component,
                            Messages.translate("CUBI-1742") + ngre.localizedMessage)
                }
            }

            // Undo.
            editMode.endEdit { UpdateDocumentSize(document, ctrl).invoke(it) }
        }

        document.updateLastModifiedTime()
    }

    /** Loads the model images again as the model's textures (after their reduction ratio changed). */
    private fun reloadModelTextures(ctrl: CEAppCtrl, source: CModelSource) = switchTextureToModelImage(ctrl, source)
}
