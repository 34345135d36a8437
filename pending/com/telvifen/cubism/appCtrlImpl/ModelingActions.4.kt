package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncDialogs
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.ConflictPolygon
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_ArtMesh_Selection
import com.telvifen.cubism.doc.model.drawable.artPath.DrawEntity_ArtPath_Selection
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.boundingBox.CBoundingBox_forModel
import com.telvifen.cubism.view.context.gridPanel.GridPanelEntity
import com.telvifen.cubism.view.palette.parameter.dialog.ParameterDialogs
import com.telvifen.type.CInsets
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
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption

// Menu command handlers for the modeling view: grid settings, guide, conflict polygon,
// deformer, bounding box and movement commands, plus the grid settings window builder.
object ModelingActions {
    fun unlockDefaultKeyform(ctrl: CEAppCtrl) {
        val doc = ctrl.currentDoc ?: return
        val modelingDoc = doc as? CModelingDocument ?: return
        // Returns before touching the model when the current view mode is gated, so the keyform
        // lock and inspector stay unchanged in that case.
        if (ViewStateGate.isGated(ViewStateGate.currentMode())) return
        modelingDoc.modelSource.setDefaultKeyformLocked(false)
        // The inspector is refreshed after the lock changes so it shows the unlocked state at
        // once.
        modelingDoc.completePack.updateInspector()
    }
    fun openMotionSyncDialog(ctrl: CEAppCtrl) {
        // Parameter-related dialogs are refused in the form animation view; the user is told why
        // instead of the dialog opening.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val paletteCtrl = ctrl.mainFrameCtrl.paletteCtrl_param
        val palette = paletteCtrl.parameterPalette()
        // The dialog is opened for whatever parameter the parameter palette currently has
        // selected.
        MotionSyncDialogs.show(palette.selectedParameter())
    }
    fun openParameterDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val paletteCtrl = ctrl.mainFrameCtrl.paletteCtrl_param
        val palette = paletteCtrl.parameterPalette()
        ParameterDialogs.show(palette.selectedParameter())
    }
    fun setArtMeshSelection(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val checkBox = mainFrameCtrl.viewCtrl.artMeshSelectBox()
        // The menu checkbox state is the source of truth: the drawing flag is set from it rather
        // than toggled, so the two cannot drift apart.
        val selected = checkBox.isSelected
        DrawEntity_ArtMesh_Selection.setArtMeshSelected(selected)
        val viewContext = ctrl.completePack.currentViewContext
        // No view may be open; the flag is still stored and is used the next time a canvas paints.
        if (viewContext != null) {
            viewContext.repaintCanvas()
        }
    }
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
    fun toggleArtPathSelection(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        // Unlike the art mesh commands, this flips the stored flag itself, so repeated calls
        // alternate the state.
        DrawEntity_ArtPath_Selection.setShowControl(!DrawEntity_ArtPath_Selection.isShowControl())
        val viewContext = ctrl.completePack.currentViewContext
        if (viewContext != null) {
            viewContext.repaintCanvas()
        }
    }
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
    fun openGridSettingsDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        // Without a current view there is no document size to seed the slider, so no dialog is
        // shown.
        val viewContext = ctrl.completePack.currentViewContext ?: return
        val windowBuilder = createGridSettingsWindow(ctrl, viewContext)
        val appDialog = windowBuilder
        val boundsKey = BoundsKeyManager.BoundsKey.GridSettingDialog
        // The bounds key lets the dialog reopen at the position and size it last had.
        appDialog.showWithBounds(boundsKey)
    }
    private fun createGridSettingsWindow(
        ctrl: CEAppCtrl,
        viewContext: CEViewContext
    ): AppDialog {
        val spacingPx = 5
        val minGridSize = GridPanelEntity.minGridSize()
        val defaultColor = AppSetting.DeveloperSetting.gridSelectColor
        val docW = viewContext.documentSize.width
        val docH = viewContext.documentSize.height
        // The slider starts at the smaller of the document's width and height, so e.g. a 1200x1600
        // document starts at 1200; the slider's own min and max bounds still apply.
        val initialValueRaw = if (docW < docH) docW else docH
        val initialValue = initialValueRaw
        val maxGrid = GridPanelEntity.maxGridSize()
        val sizeSlider = CSlidableInt(minGridSize, maxGrid, initialValue, 1.0f)
        
        // Slider changes are applied live through the handler, before OK or Cancel is pressed.
        val onChangeHandler = GridSizeChangeHandler(ctrl)
        sizeSlider.setOnChanged(onChangeHandler)

        val colorButton = CColorChooserButton(Messages.translate("CUB3-2102"))
        val hexCodeField  = CTextField()
        val windowBuilder = AppDialog.Builder(GuiUtils.findCxWindow())
        val appDialog = windowBuilder
        appDialog.title(Messages.translate("CUB3-3436"))
        // OK always closes the dialog; the live changes are simply kept.
        val okCondition = AlwaysTrueHandler.instance
        appDialog.setOkCondition(condition = okCondition)
        // Cancel restores the default color and the minimum grid size, since live edits have
        // already been applied.
        val cancelCondition = GridColorResetHandler(defaultColor, minGridSize, ctrl)
        appDialog.setCancelCondition(condition = cancelCondition)
        // The dialog must be built before its widget can be brought to front and given content.
        val appDialog2 = windowBuilder.build()
        val dialog = appDialog2.getDialog()
        GuiUtils.bringWindowsToFront(dialog)
        
        val gridRows = 2
        val gridCols = 2
        val gridWidgets = arrayOf<CWidget>()
        // A 2x2 grid: label and slider in the first row, label and color row in the second;
        // children fill it in the order they are added.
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
            // The color handler also receives the hex field so the text can follow the chosen
            // color.
            setOnColorChanged(GridColorChangeHandler(hexCodeField, ctrl))
        }

        with(colorRow) { +colorButton }
        
        with(hexCodeField) {
            setText(defaultColor.toString())
            // The field handler receives the color button so typed codes update the swatch as well
            // as the grid.
            setOnAction(GridColorFieldHandler(hexCodeField, colorButton, ctrl))
        }
        
        with(colorRow) { +hexCodeField }
        
        with(gridPanel) { +colorRowBox }
        
        val mainPanel = CVBox()
        val mainContent = CHBox()
        mainContent.setMargin(CInsets(30, 40, 30, 40))
        with(mainContent) { +gridPanel }
        with(mainPanel) { +mainContent }
        appDialog2.setMainWidget(mainPanel)
        // Packing after the content is set sizes the window to fit the grid and margins.
        appDialog2.pack()
        return appDialog2
    }

    fun toggleConflictPolygon(ctrl: CEAppCtrl) {
        // This works in any view; there is no form animation check here.
        ConflictPolygon.setEnabled(!ConflictPolygon.isEnabled())
        ctrl.mainFrameCtrl.completePack.repaintCanvas()
    }

    fun lockDeformersAndClearSelection(ctrl: CEAppCtrl) {
        val viewContext = ctrl.mainFrameCtrl.completePack.currentViewContext
        val doc = viewContext?.doc
        val modelingDoc = doc as? CModelingDocument
        // Deformers are locked only when the view holds a modeling document, but the parts palette
        // is locked and the selection cleared in every case.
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
            // The selection is cleared so no deformer stays selected while it is locked.
            selector?.clearSelection()
        }
        ctrl.mainFrameCtrl.completePack.repaintCanvas()
    }

    fun toggleGuideModelingVisible(ctrl: CEAppCtrl) {
        val key = "cemainframectrl.MenuBar.Menu.Display.menu_display_guide_modeling.isGuideVisible"
        val newVisible = !ctrl.completePack.isVisibleGuideModeling
        ctrl.completePack.isVisibleGuideModeling = newVisible
        ctrl.completePack.repaintCanvas()
        // The new state is stored in the config under the menu key so it survives a restart; the
        // canvas is repainted first so the change shows at once.
        UUConfig.set(key, newVisible)
    }

    fun toggleSnapToGuide(ctrl: CEAppCtrl) {
        val key = "cemainframectrl.MenuBar.Menu.Display.menuSnapToGuideKey"
        val newSnap = !ctrl.completePack.isSnapToGuide
        ctrl.completePack.isSnapToGuide = newSnap
        // No repaint is done here because snapping only affects later drags, not what is drawn.
        UUConfig.set(key, newSnap)
    }

    fun executeDeformerCommand(ctrl: CEAppCtrl) {
        val doc = ctrl.completePack.currentDoc
        val cModelingDoc = doc as? CModelingDocument ?: return
        val editMode = cModelingDoc.currentEditMode
        val mainEditMode = editMode as? CModelingEditMode_Main ?: return
        DeformerCommands.execute(mainEditMode)
        ctrl.completePack.repaintCanvas()
    }

    fun fitBoundingBoxToWarpDeformer(ctrl: CEAppCtrl) {
        val viewContext = ctrl.completePack.currentViewContext
        // The last action context is needed to reach the deformer and selector state; without one
        // the command does nothing.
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
        // Only the first selected deformer is used, and only when it is a warp deformer; any other
        // selection is silently ignored.
        val selected = selectedDeformers.firstOrNull()
        val warpDeformer = selected as? CWarpDeformerSource ?: return
        val deformerContext2 = pack.deformerContext()
        // The bounding box is set up from the action context before it is adjusted, so the
        // adjustment starts from the current selection.
        deformerContext2.getBoundingBox().setupBoundingBox(pack)
        val editContext = pack.editContext()
        val selector = editContext.getSelector()
        val boundingBox = selector.boundingBox
        val adjusted = boundingBox.adjustFromWarpDeformer(warpDeformer)
        // A false result means the box could not be fitted, and the user is told; the canvas is
        // repainted either way.
        if (!adjusted) {
            UUOption.showInformation(
                Messages.translate("CUB3-4151"),
                owner = ctrl.mainFrameCtrl.mainFrame
            )
        }
        ctrl.completePack.repaintCanvas()
    }

    fun deleteDeformerAndChildren(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val viewContext = ctrl.completePack.currentViewContext
        // The modeling view cast only guards the call; the value itself is not used again.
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
        // This runs after the view and document checks, so a gated mode gives no message, just no
        // deletion.
        if (ViewStateGate.isGated(ViewStateGate.currentMode())) return
        mainEditMode.command_deleteDeformerAndSetParam()
    }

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
        // Inversion is done for the parameter selected in the palette at the time of the call.
        mainEditMode.command_inversionOfMovement(ctrl.completePack, selectedParameter)
    }

}
