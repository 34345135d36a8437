package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.appCtrlImpl.ui.dialog.SearchAndReplaceDialog
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncCorrector
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.affecter.glue.GlueHelper
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathToolHandler
import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetHelper
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.doc.modeling.ui.dialog.ModelingUiHelper
import com.telvifen.cubism.doc.modeling.ui.guide.GuideHelper
import com.telvifen.cubism.doc.webSocket.ExternalAppConnection
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_MeshEditor
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.CEViewContext_TextureEditor
import com.telvifen.cubism.view.context.ViewOverlays
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutPanel
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.cubism.view.gl.render.CanvasView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolGroup_MeshEditor
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual
import com.telvifen.doc.IEditMode
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.log.AppLogger
import java.io.File

class ModelingActions private constructor() {

    companion object {
        /**
         * Single shared instance; all state below is kept in the companion object and shared by
         * every caller.
         */
        @JvmField val instance = ModelingActions()

        private var pendingName: String? = null

        private var modelingDialog: ModelingUiHelper? = null

        private var guideDialog = GuideHelper()

        private var dialogHelper = SearchAndReplaceDialog()
        private val statusOk: String = "ok"

        @JvmStatic private var currentToolMode: AToolMode? = null
    }

    // ----- misc CEAppCtrl methods that target modeling -----

    fun setPendingName(name: String?) {
        pendingName = name
    }

    /**
     * Default canvas is 1000 wide by 2000 high unless the caller passes other sizes.
     */
    fun openNewModel(ctrl: CEAppCtrl, canvasWidth: Int = 1000, canvasHeight: Int = 2000) {
        val source = CModelSource.createNew(
            CModelSource.defaultTemplate(),
            canvasWidth,
            canvasHeight
        )
        // The new source is stamped with the latest target version as its last modeler version.
        source.latestVersionOfLastModeler = CETargetVersion.Versions.instance.latest()

        ctrl.openModelDocument(source.name, source, null, true, null)
    }

    fun createModelingDocument(
        ctrl: CEAppCtrl,
        name: String,
        modelSource: CModelSource,
        file: File?,
        isCurrent: Boolean,
        provider: ActionCallback?,
        isFormAnimation: Boolean
    ): CModelingDocument {
        // Collecting before and after document creation gives the new model source and its views
        // the most free memory to start from.
        System.gc()
        val doc: CModelingDocument
        try {
            // The external app connection stays paused while the document is set up
            ExternalAppConnection.instance.current()?.setEnabled(false)
            var callback = SwingTaskRunner.instance.ensureContext(provider)

            doc = CModelingDocument(ctrl.completePack, modelSource)

            doc.file = file

            callback.setCancelable(true)
            callback.setMessage(Messages.instance.translate("CUB3-0010"))

            // The document joins the project before its view is built, so the view setup already
            // finds it in the project.
            ctrl.currentProject.add(doc)


            callback.setCancelable(true)
            callback.setMessage(Messages.instance.translate("CUB3-0012"))
            setupModelingView(
                ctrl,
                doc,
                isCurrent,
                isFormAnimation,
                callback
            )

            // The view state gate is bound to the model source after the view exists, using the
            // gate's present state.
            ViewStateGate.instance.bind(modelSource, ViewStateGate.instance.state())

            MotionSyncCorrector.INSTANCE.warnIfCorrectionNeeded(modelSource)

        } finally {
            // Runs in finally, so the external app connection is enabled again even when document
            // setup throws or is cancelled.
            ExternalAppConnection.instance.current()?.setEnabled(true)
        }
        System.gc()
        return doc
    }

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


        val selectedTrack = TimelineState.instance.currentSceneSource()
        val sourceInfo = selectedTrack?.timelineInfo
        val trackSource = sourceInfo?.trackSource

        val track : CMvTrack_Live2DModel_Source? = trackSource as? CMvTrack_Live2DModel_Source
        // This only logs; with a null track the code below falls back to an ordinary modeling view
        // instead of a form animation view.
        if (isFormAnimation && track == null) {
            AppLogger.instance.error(
                "Illegal state : FA mode but selected Track is null"
            )
        }

        // Morph targets are prepared only for the plain modeling view; a form animation view
        // attaches the selected track instead.
        if (isFormAnimation.not()) {
            MorphTargetHelper.instance.prepare(model.source)
        }

        val v =
            if (isFormAnimation && track != null) {
                model.formAnimationHandler.attach(track)
                val view = CEViewContext_FormAnimationView(doc, model, ctrl.completePack, track)
                view.setup()
                view
            } else {
                val view = CEViewContext_ModelingView(doc, model, ctrl.completePack)
                view.setup()
                view
            }

        var addModelingViewTask =
            AddModelingViewTask(v, doc, ctrl, isSelect, model)

        // The new view is added to the window layout on the UI thread, and this call waits for
        // that task to return.
        UiThreads.instance.invokeAndReturn(addModelingViewTask)
    }

    fun addModelingViewToLayout(
        ctrl: CEAppCtrl,
        layoutPanel: SGLayoutPanel?,
        isModeling: Boolean,
        isCurrent: Boolean,
        isCompactSize: Boolean
    )
    {
        val doc = ctrl.completePack.currentDoc
        // Only a modeling document gets a modeling view; any other current document leaves the
        // layout untouched.
        if (doc !is CModelingDocument)return

        val model = CModel.fromSource(doc.modelSource)

        val v = CEViewContext_ModelingView(doc, model, ctrl.completePack)
        v.setup()
        // The view is sized to the model canvas before its view area is created and added to the
        // layout.
        val ceResultDocSize = doc.getModelSource().getCanvas().toCSize()
        v.setDocumentSize(ceResultDocSize)
        val viewArea = ctrl.mainFrameCtrl.viewManager.windowManager().createViewArea__testImpl()
        v.viewArea = viewArea as CanvasView
        ctrl.mainFrameCtrl.viewManager.windowManager()
            .addViewArea(layoutPanel, v.viewArea!! as SGViewArea, isModeling, isCurrent, isCompactSize)
        doc.viewContexts.add(v)
    }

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
        // The current view context is reset to the first view of the document, not to the editor
        // just added.
        ctrl.completePack.currentViewContext = doc.viewContexts[0] as CEViewContext
        ctrl.completePack.updateManager.updateInspector()
        ctrl.completePack.updateManager.updateProject()
        ctrl.mainFrameCtrl.paletteCtrl_param.palette().updateForDebug()
        ctrl.completePack.repaintCanvas()

        return v
    }

    fun openTextureEditor(ctrl: CEAppCtrl, doc: CModelingDocument): CEViewContext_TextureEditor {
        val v = CEViewContext_TextureEditor(doc, ctrl.completePack)

        var viewArea = ctrl.mainFrameCtrl.viewManager.windowManager().createViewArea__testImpl()
        v.viewArea = viewArea as CanvasView
        ctrl.mainFrameCtrl.viewManager.windowManager().addViewArea(
            null,
            v.viewArea!! as SGViewArea,
            true
        )

        doc.viewContexts.add(v)
        // As with the mesh editor, the current view context becomes the first view of the
        // document, not the new texture editor.
        ctrl.completePack.currentViewContext = doc.viewContexts[0] as CEViewContext
        ctrl.completePack.updateManager.updateInspector()
        ctrl.completePack.updateManager.updateProject()
        ctrl.mainFrameCtrl.paletteCtrl_param.palette().updateForDebug()
        ctrl.completePack.repaintCanvas()

        return v
    }

    private fun enterMeshEditMode(
        ctrl: CEAppCtrl,
        doc: CModelingDocument,
        meshes: List<CArtMeshSource>,
        isAdditionalScene: Boolean
    ) {
        // The mesh editor is not offered from a form animation view.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(
                Messages.instance.translate("CUB3-2246")
            )
            return
        }

        // Mesh editing can start only from the modeling edit mode; any other current mode shows a
        // notice and returns.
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

        if (!ArtPathToolHandler.instance.isArtPathBindingAllowed(doc.completePack))
            return


        val list = ArrayList<CGlueSource>()
        for (artMeshSource in meshes) {
            list.addAll(GlueHelper.instance.glueSourcesFor(doc.modelSource, artMeshSource))
        }
        // A glue source shared by two selected meshes is collected once per mesh, so duplicates
        // are removed before each glue source enters its edit mode once.
        val glueSources = list.distinct()
        for (glueSource in glueSources) {
            glueSource.beginEditMode()
        }

        // Each target holds an exact copy of the editable mesh, so the edit mode works on its own
        // geometry rather than the stored one.
        val arrayList = ArrayList<CModelingEditMode_MeshEditor.EditTarget>()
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
        if (AppSetting.INSTANCE.artMesh.meshEditor.symmetryEnabled) {
            ViewOverlays.INSTANCE.applyShaderToMeshes(
                doc,
                meshes,
                BlendCompatibility.instance.currentShader()
            )
        }
        doc.editMode_meshEdit.startMode(axisAlignedViewAreaWrapper)
        doc.internal_setEditMode(doc.editMode_meshEdit as CModelingEditMode_Base)
        ctrl.mainFrameCtrl.setEditMode(doc.editMode_meshEdit as IEditMode?)

        // The tool mode is saved only when it is outside the mesh editor group, so entering again
        // from inside the mesh editor keeps the tool that was active before the first entry.
        if (ctrl.getToolMode().getToolGroup() != ToolGroup_MeshEditor.INSTANCE) {
            currentToolMode = ctrl.getToolMode()
        }
        // Selected-state display is switched on for mesh editing whenever it was hidden.
        if (AppSetting.INSTANCE.canvas.hideSelectedState) {
            AppSetting.INSTANCE.canvas.hideSelectedState = false
        }


        // Without a stored symmetry axis, the axis is placed at the canvas center before editing
        // starts.
        if (!MeshSymmetry.instance.hasAxisPosition()) {
            ToolMode_MeshEdit_Manual.INSTANCE.toolPanel_2.setCenterByCanvas()
        }
        // Only an additional scene switches straight to the manual mesh edit tool and repaints the
        // canvas here.
        if (isAdditionalScene) {
            ToolMode_MeshEdit_Manual.INSTANCE.setMeshEditModeButton(true)
            ctrl.setupCurrentTool(
                ToolGroup_MeshEditor.INSTANCE,
                ToolMode_MeshEdit_Manual.INSTANCE as AToolMode,
                true
            )
            ctrl.completePack.updateManager.repaintCanvas(true)
        }
    }

    fun getSavedToolMode(): AToolMode? {
        return currentToolMode
    }

    fun setSavedToolMode(newToolMode : AToolMode?) {
        currentToolMode = newToolMode
    }


}
