/*
 * Implements editor menu commands for a CEAppCtrl, reached through the one instance held in the
 * companion object. Several commands run the same guard chain: refuse in the form animation view,
 * then require a modeling view, then require the main modeling edit mode. At the first failing
 * check they show a localized message and stop. Commands that change the document or the selection
 * wrap the change in the edit mode's beginEdit/endEdit pair, and the closing block repaints the
 * canvas. The anchor offset helpers are plain arithmetic and read no state.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.AnchorSelector.AnchorLayout.AnchorPosition
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.param.ParameterKeyLister
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.util.MeshDrawOrderHelper
import com.telvifen.cubism.process.psd.CEPsdImport_Import
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.ImageType
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CArrayList
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CModelImageGuid
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption

/**
 * The constructor is private, so the companion's instance field is the only object of this class.
 */
class AppCtrlCommands private constructor() {
    // Vertical offset of the content for the anchor when the size changes from oldSize to newSize.
    fun getOffsetY(anchor: AnchorPosition, oldSize: Int, newSize: Int): Double {
        // Top anchors keep the content in place, middle anchors split the change evenly and bottom
        // anchors take all of it. For example, growing from 100 to 140 gives 0.0, 20.0 and 40.0,
        // and shrinking from 140 to 100 gives 0.0, -20.0 and -40.0.
        return when (anchor) {
            AnchorPosition.NORTH_WEST, AnchorPosition.NORTH_CENTER, AnchorPosition.NORTH_EAST -> 0.0
            AnchorPosition.CENTER_WEST, AnchorPosition.CENTER_CENTER, AnchorPosition.CENTER_EAST -> (newSize - oldSize) / 2.0
            AnchorPosition.SOUTH_WEST, AnchorPosition.SOUTH_CENTER, AnchorPosition.SOUTH_EAST -> (newSize - oldSize).toDouble()
            else -> throw RuntimeException("Illegal state :_$anchor")
        }
    }

    // Horizontal offset of the content for the anchor when the size changes from oldSize to newSize.
    fun getOffsetX(anchor: AnchorPosition, oldSize: Int, newSize: Int): Double {
        // Uses the same scheme as getOffsetY but groups the anchors by column, so west, center and
        // east give 0, half of the difference and all of it.
        return when (anchor) {
            AnchorPosition.NORTH_WEST, AnchorPosition.CENTER_WEST, AnchorPosition.SOUTH_WEST -> 0.0
            AnchorPosition.NORTH_CENTER, AnchorPosition.CENTER_CENTER, AnchorPosition.SOUTH_CENTER -> (newSize - oldSize) / 2.0
            AnchorPosition.NORTH_EAST, AnchorPosition.CENTER_EAST, AnchorPosition.SOUTH_EAST -> (newSize - oldSize).toDouble()
            else -> throw RuntimeException("Illegal state :_$anchor")
        }
    }

    /**
     * Adds a small art mesh that shows a transparent texture and sits centered on the canvas,
     * places it next to the current selection, and selects it as one undoable edit.
     */
    fun addBlankArtMesh(ctrl: CEAppCtrl) {
        // The animation view is rejected before the cast below, so it gets its own message and not
        // the generic one for a view that isn't a modeling view.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.getText("CUB3-2246"))
        } else {
            val view = ctrl.currentViewContext as? CEViewContext_ModelingView

            if (view == null) {
                UUOption.showMessage(Messages.getText("CUB3-0722"))
            } else {
                val editMode = view.doc.currentEditMode as? CModelingEditMode_Main

                if (editMode == null) {
                    UUOption.showMessage(Messages.getText("CUB3-0931"))
                } else {
                    val source = view.model.source

                    // Every change from here to endEdit is collected into this edit, including the
                    // child added below through undo +=.
                    val undo = editMode.beginEdit("Delete Selected ControlPoints")

                    val imageSize = 16
                    // Reuses the model image under the system GUID if one exists. Otherwise it
                    // creates one from a 16×16 INT_ARGB image filled with 0.
                    var modelImage = source.textureManager.getModelImage(CModelImageGuid.systemGuid())

                    if (modelImage == null) {
                        modelImage = CModelImage.create(source, Messages.getText("CUB3-1294"), CImageResource(CWritableImage(imageSize, imageSize, ImageType.INT_ARGB).apply { this.fill(0) }), "System", CModelImageGuid.systemGuid())
                    }

                    val canvasSize = source.canvas.toCSize()
                    // UV coordinates are normalized, so this takes the central 2% square of the
                    // texture.
                    val uvRect = GRectF(0.49F, 0.49F, 0.02F, 0.02F)
                    // The same square in pixels for a 16-pixel image is x = y = 7.84 and w = h =
                    // 0.32.
                    val textureRect = GRectF(0.49F * imageSize, 0.49F * imageSize, 0.02F * imageSize, 0.02F * imageSize)
                    // The mesh is half the canvas in each direction and centered. A 1000×800
                    // canvas gives x 250, y 200, w 500, h 400.
                    val canvasRect = GRectF(canvasSize.width / 4.0F, canvasSize.height / 4.0F, 2.0F * canvasSize.width / 4.0F, 2.0F * canvasSize.height / 4.0F)
                    val artMesh = CEPsdImport_Import.createArtMesh(source, modelImage, uvRect = uvRect, textureRect = textureRect, canvasRect = canvasRect, id = CDrawableId(AppContext.newArtMeshId()))
                    // Every keyform gets draw order 1000, so the mesh has one draw order whatever
                    // parameters are active.
                    artMesh.keyforms.forEach { form: CArtMeshForm -> form.drawOrder = 1000 }

                    // Only the first selected object decides the placement. This value is null
                    // when nothing is selected.
                    val selected = editMode.selector.selectedObjects.firstOrNull()

                    // The parent is found in this order: a selected part becomes the parent
                    // itself, otherwise the selected object's parent is used, and with no
                    // selection or no parent the model's root part is used.
                    var parent = selected as? CPartSource

                    if (parent == null) {
                        parent = selected?.parent

                        if (parent == null) {
                            parent = source.rootPart
                        }
                    }

                    // When the selection is the parent part itself, or nothing is selected, the
                    // lookup does not find it inside the parent. Any negative index is clamped so
                    // the mesh is inserted at 0.
                    val index = parent.indexOf(selected?.guid).coerceAtLeast(0)
                    // The parent is made visible so the new mesh can be seen at once.
                    parent.visible = true
                    undo += parent.handler.addPartChild(artMesh, index)
                    // The selection is replaced and not extended, so only the new mesh stays
                    // selected.
                    editMode.selector.clearSelection()
                    editMode.selector.addSelected(artMesh)
                    // This block runs when the edit closes. It marks the source as changed and
                    // then repaints.
                    editMode.endEdit {
                        source.touch()
                        ctrl.completePack.repaintCanvas()
                    }
                }
            }
        }
    }

    /**
     * Uses the same three guards as addBlankArtMesh, but every message is attached to the main
     * frame, which is also passed on as the dialog's owner.
     */
    fun showAllMeshDrawOrder(ctrl: CEAppCtrl) {
        val mainFrame = ctrl.mainFrameCtrl.mainFrame
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.getText("CUB3-2246"), parent = mainFrame)
        } else {
            val view = ctrl.currentViewContext as? CEViewContext_ModelingView
            if (view == null) {
                UUOption.showMessage(Messages.getText("CUB3-0722"), parent = mainFrame)
            } else {
                val editMode = view.doc.currentEditMode as? CModelingEditMode_Main
                if (editMode == null) {
                    UUOption.showMessage(Messages.getText("CUB3-0931"), parent = mainFrame)
                } else {
                    MeshDrawOrderHelper.showAllMeshDrawOrderDialog(view, editMode, mainFrame)
                }
            }
        }
    }

    /**
     * Same guards and message parent as showAllMeshDrawOrder. It opens the dialog that works on
     * the current selection and not on all meshes.
     */
    fun showMeshDrawOrder(ctrl: CEAppCtrl) {
        val mainFrame = ctrl.mainFrameCtrl.mainFrame
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.getText("CUB3-2246"), parent = mainFrame)
        } else {
            val view = ctrl.currentViewContext as? CEViewContext_ModelingView

            if (view == null) {
                UUOption.showMessage(Messages.getText("CUB3-0722"), parent = mainFrame)
            } else {
                val editMode = view.doc.currentEditMode as? CModelingEditMode_Main

                if (editMode == null) {
                    UUOption.showMessage(Messages.getText("CUB3-0931"), parent = mainFrame)
                } else {
                    MeshDrawOrderHelper.showMeshDrawOrderDialog(view, editMode, mainFrame)
                }
            }
        }
    }

    /**
     * Only the form animation view is blocked here. Any other view or edit mode is passed on to
     * ParameterKeyLister.
     */
    fun executeParameterUtils(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.getText("CUB3-2246"))
        } else {
            ParameterKeyLister.execute(ctrl)
        }
    }

    fun startModelTask(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.getText("CUB3-2246"))
        } else {
            // The only work handed to the progress runner is a canvas repaint.
            SwingTaskRunner.runWithProgress { ctrl.completePack.repaintCanvas() }
        }
    }

    fun startDocumentTask(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.getText("CUB3-2246"))
        } else {
            SwingTaskRunner.runWithProgress { ctrl.completePack.repaintCanvas() }
        }
    }

    // Selects the clipping masks of the selected objects.
    fun selectClippingMasks(ctrl: CEAppCtrl) {
        // Reads the edit mode straight from the controller, with no checks on the view. A null
        // model or source then ends the command without any message.
        val editMode = ctrl.currentEditMode as? CModelingEditMode_Main

        if (editMode == null) {
            UUOption.showMessage(Messages.getText("CUB3-0931"))
        } else {
            val source = editMode.currentModel?.source
            if (source != null) {
                val masks = arrayListOf<ACParameterControllableSource>()

                // A drawable always contributes its clip GUIDs. Parts and aliases contribute
                // theirs only while they use offscreen rendering. GUIDs that getObject cannot
                // resolve are dropped by mapNotNull, and a mask shared by two selected objects
                // appears twice in the list.
                masks.addAll(editMode.selector.selectedObjects.flatMap { selected ->
                    when (selected) {
                        is ACDrawableSource -> selected.clipGuidList
                        is CPartSource -> if (selected.useOffscreen) selected.clipGuidList else emptyList<CDrawableGuid>()
                        is CAliasSource -> if (selected.useOffscreen) selected.clipGuidList else emptyList<CDrawableGuid>()
                        else -> emptyList<CDrawableGuid>()
                    }
                }.mapNotNull { guid: CDrawableGuid -> source.getObject(guid) })
                if (masks.isNotEmpty()) {
                    // The selection edit is recorded before the selection changes, so undo
                    // restores the previous selection.
                    editMode.beginEdit(Messages.tr("オブジェクトの選択")).addSelectionEdit()
                    val selections = masks.map { it.selection }
                    editMode.selector.select(selections)
                    editMode.endEdit { ctrl.completePack.repaintCanvas() }
                } else {
                    UUOption.showMessage(Messages.getText("CUB3-3378"))
                }
            }
        }
    }

    // Selects the objects that are clipped by the selected drawables.
    fun selectClippedObjects(ctrl: CEAppCtrl) {
        val editMode = ctrl.currentEditMode as? CModelingEditMode_Main

        if (editMode == null) {
            UUOption.showMessage(Messages.getText("CUB3-0931"))
        } else {
            val source = editMode.currentModel?.source
            if (source != null) {
                val clipped = arrayListOf<ACParameterControllableSource>()

                // Only selected drawables count as masks. Selected parts and aliases are ignored
                // here.
                val drawableGuids = editMode.selector.selectedObjects.asSequence().filterIsInstance<ACDrawableSource>().map { it.guid }.toSet()
                // Scans every object in the model with the same offscreen rule used by
                // selectClippingMasks, keeping those whose clip list names at least one selected
                // drawable.
                clipped.addAll(source.allObjects.filter {
                    when (it) {
                        is ACDrawableSource -> drawableGuids.intersectsAny(it.clipGuidList)
                        is CPartSource -> it.useOffscreen && drawableGuids.intersectsAny(it.clipGuidList)
                        is CAliasSource -> it.useOffscreen && drawableGuids.intersectsAny(it.clipGuidList)
                        else -> false
                    }
                })
                if (clipped.isNotEmpty()) {
                    editMode.beginEdit(Messages.tr("オブジェクトの選択")).addSelectionEdit()
                    val selections = clipped.map { it.selection }
                    editMode.selector.select(selections)
                    editMode.endEdit { ctrl.completePack.repaintCanvas() }
                } else {
                    UUOption.showMessage(Messages.getText("CUB3-3379"))
                }
            }
        }
    }

    /**
     * Checks only the edit mode. Unlike the draw order commands, it does not block the form
     * animation view.
     */
    fun openRotate3dEditor(ctrl: CEAppCtrl) {
        val editMode = ctrl.currentEditMode as? CModelingEditMode_Main

        if (editMode == null) {
            UUOption.showMessage(Messages.getText("CUB3-0931"))
        } else {
            EditorHost.open(ctrl)
        }
    }

    fun toggleRulerEditable(ctrl: CEAppCtrl) {
        if (ctrl.currentEditMode !is CModelingEditMode_Main) {
            UUOption.showMessage(Messages.getText("CUB3-0931"), parent = ctrl.mainFrameCtrl.mainFrame)
        } else {
            // Does nothing while the view context reports all-lock. A null view context counts as
            // unlocked, so the toggle still runs.
            if (ctrl.currentViewContext?.isAllLock != true) {
                AppSetting.canvas.isDrawRulerEditable = !AppSetting.CanvasSetting().isDrawRulerEditable
                // Repaints the canvas and then refreshes the canvas controller, so the ruler's new
                // state is shown.
                ctrl.completePack.repaintCanvas()
                ctrl.mainFrameCtrl.canvasCtrl.refresh()
            }
        }
    }

    /**
     * The result is true when the two collections share any GUID. For example, {A, B} against [C,
     * B] intersects to {B}, which gives true.
     */
    private fun Set<CDrawableGuid>.intersectsAny(guids: CArrayList<CDrawableGuid>): Boolean = !guids.intersect(this).isEmpty()


    enum class AxisMode {
        HORIZONTAL,
        VERTICAL,
        BOTH,
        WITH_DIALOG,
        AXIS_FOR_MESH_EDIT
    }

    companion object {
        @JvmField
        val instance: AppCtrlCommands = AppCtrlCommands()

        /** [scene] のパラメータコントローラの結果を、動かすパラメータのキーに焼き込む */
        fun applyTrackSources(scene: com.telvifen.cubism.doc.animation.CSceneSource) =
            com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlBakeUtils.bake(scene)

        /** アプリ全体を更新する: すべてのパレットとキャンバス、すべてのウィンドウの表示 */
        fun refreshAll() {
            CEAppCtrl.getInstance().refreshViews()
            com.telvifen.util.GuiUtils.refreshAllWindows()
        }

        /** The display settings' button: puts the views of the main window back in their first layout. */
        fun runDisplayAction(ctrl: CEAppCtrl) = EditorCommands.resetWindowLayout(ctrl)
    }
}
