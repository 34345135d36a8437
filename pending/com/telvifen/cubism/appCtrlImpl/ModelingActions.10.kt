package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor.MultiKeyEditor
import com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor.MultiKeyEditorDialog
import com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor.MultiKeyEditorSelection
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.ui.dialog.ModelingUiHelper
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.EmptyItemDeleter
import com.telvifen.cubism.view.palette.parameter.ParamKeyFormActions
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.cubism.view.palette.parameter.dialog.ExtensionInterpolationDialog
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger

/**
 * Modeling and parameter palette actions.
 */
class ModelingActions private constructor() {

    enum class AxisMode {
        HORIZONTAL,
        VERTICAL,
        BOTH,
        WITH_DIALOG,
        AXIS_FOR_MESH_EDIT
    }

    /**
     * Opens the multi-key editor for the drawables and parameters collected from the main modeling
     * edit mode. The form animation view is rejected first with its own message, then any other
     * non-modeling view, then any edit mode other than CModelingEditMode_Main, each with a
     * distinct message.
     */
    fun openMultiKeyEditor(ctrl: CEAppCtrl) {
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

        val modeFromView = viewModeling.getDoc().getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        val selectedModel = viewModeling.getModel()
        // collect returns null when there is nothing usable to edit; the action then ends without
        // a message of its own.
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
     * Same checks and inputs as openMultiKeyEditor, but shows the selection in
     * MultiKeyEditorDialog instead of MultiKeyEditor.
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

        val modeFromView = viewModeling.getDoc().getCurrentEditMode()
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
     * Lets the user pick parameters for the model of the current modeling view. The edit mode must
     * be CModelingEditMode_Main even though only the model is passed on.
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

        val modeFromView = viewModeling.getDoc().getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        val selectedModel = viewModeling.getModel()
        ParameterPaletteController().apply {
            setPack(ctrl.getCompletePack())
            // null is passed as the second argument and the dialog is owned by the window found
            // through findCxWindow.
            pickParameters(selectedModel, null, GuiUtils.instance.findCxWindow())
        }
    }

    /**
     * The two lambdas are evaluated when the dialog calls them, so they read the palette's
     * parameter GUIDs at that time rather than when the dialog opens.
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

        val modeFromView = viewModeling.getDoc().getCurrentEditMode()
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

        val modeFromView = viewModeling.getDoc().getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        val paletteCtrlParam = ctrl.getMainFrameCtrl().paletteCtrl_param.getViewCtrl()
        val selectedParams = paletteCtrlParam.getView().getSelectedGuids()
        // Binding needs exactly one target parameter; an empty selection and a multi-selection
        // both stop here with the same message.
        if (selectedParams.size != 1) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-4002"))
            return
        }

        // A null current model is logged rather than shown to the user, and nothing is changed.
        val modelOrNull = mode.getCurrentModel()
        if (modelOrNull == null) {
            AppLogger.instance.warn("currentModel is null")
            return
        }
        val model = modelOrNull

        // The palette selection holds GUIDs, so the parameter is looked up by GUID in the current
        // model; a GUID with no match in that model is logged and the bind stops without changing
        // anything.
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
        val groupKeys = parameter.getSource().getModelSource().getHandler().getKeyValueMap()[parameter.getId()]
        // Warn when nothing is keyed and the current value is not one of the existing keys
        if (keyForms.isEmpty() &&
            (groupKeys == null || groupKeys.none { it.toFloat() == parameter.getValue() })
        ) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-4003"))
        }

        // Keys are applied even when the information message above was shown; the message only
        // warns and never cancels the bind.
        palette.applyParameterKeys(parameter.getSource(), model.getSource().getAllObjects(), keyForms)

        // The selection refresh runs before updateParameter so the parameter update sees the
        // selection produced by the new key forms.
        ctrl.getMainFrameCtrl().completePack.getUpdateManager().updateSelectionBySelectorSelected(
            null,
            false,
            true
        )
        ctrl.getMainFrameCtrl().completePack.getUpdateManager().updateParameter()
    }

    /**
     * Runs a parts palette action after the same view and edit mode checks. An action id that
     * matches no branch does nothing.
     */
    fun handlePartsAction(ctrl: CEAppCtrl, action: String) {
        val mode = getModelingEditMode(ctrl) ?: return
        val paletteScr = ctrl.getMainFrameCtrl().paletteCtrl_parts.getViewCtrl().getView()
        val deleter = EmptyItemDeleter.instance
        when (action) {
            ActionIds.Parts.instance.showGroupDialogId() -> paletteScr.showGroupDialog(true)
            ActionIds.Parts.instance.openPartsEditorId() -> paletteScr.openPartsEditor()
            // The boolean passed to removeSelectedParts is the only difference between the
            // remove-selected and remove-selected-all actions.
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
     * Runs a deformer palette action; ids other than the two listed are ignored.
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
     * The checks are repeated here rather than calling getModelingEditMode because the view
     * context itself is needed for its model.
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

        val modeFromView = viewModeling.getDoc().getCurrentEditMode()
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
     * Shared guard for actions that need the main modeling edit mode. It shows the matching
     * message and returns null for the form animation view, for a non-modeling view, and for any
     * other edit mode, so callers only need to return on null.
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

        val modeFromView = viewModeling.getDoc().getCurrentEditMode()
        val mode = if (modeFromView is CModelingEditMode_Main) modeFromView else null
        if (mode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return null
        }
        return mode
    }

    companion object {
        @JvmField
        val instance: ModelingActions = ModelingActions()

        /**
         * Both fields live in the companion object, so they are shared by every caller of the
         * single instance.
         */
        @JvmStatic
        private var currentToolMode: AToolMode? = null

        @JvmStatic
        private var modelingDialog: ModelingUiHelper? = null
    }

    /**
     * The dialog is created once and reused. It keeps the pack from the first call, so later calls
     * with another ctrl still show that first pack. getTopFrame must return a frame here,
     * otherwise the !! throws.
     */
    fun showModelingDialog(ctrl: CEAppCtrl) {
        if (modelingDialog == null) {
            modelingDialog = ModelingUiHelper(ctrl.getCompletePack())
        }
        modelingDialog!!.show(GuiUtils.instance.getTopFrame()!!)
    }
}
