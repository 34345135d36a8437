package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.extension.meshGenerator.ui.AutoMeshGenerate_DialogType
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.OnionskinPreview
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Arrow
import com.telvifen.graphics.cachedImage.CachedImageType
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger

object ModelingActions {
    private var currentToolMode: AToolMode? = null

    fun showAtlasHint(ctrl: CEAppCtrl, applied: Boolean, count: Int) {
        // Texture mode actions are refused in the form animation view; the same guard opens most
        // actions below.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(
                Messages.instance.translate("CUB3-2246")
            )
        } else {
            val shortcutText = getAtlasShortcutText(ctrl)
            if (applied) {
                // count equal to 1 means no reduction; otherwise the ratio is appended, e.g. count
                // 2 shows " 1/2".
                val status = if (count == 1)
                    Messages.instance.translate("CORE-0155")
                else
                    Messages.instance.translate("CUBI-0795") + " 1/" + count
                // Both hints share the key "AtlasOnOff" and last 5 seconds.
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

    private fun getAtlasShortcutText(ctrl: CEAppCtrl): String =
        ctrl.mainFrameCtrl.shortcutManager.keymap().findBinding(
            ActionIds.atlasToggleAction()
        )?.keyText() ?: "no shortcut"

    /**
     * The default source is taken from the current document only when it is a modeling document;
     * otherwise it is null and the call logs an error and returns.
     */
    fun switchTextureToModelImage(ctrl: CEAppCtrl, nullableSource: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val source = nullableSource ?: run {
            AppLogger.instance.error("model is null")
            return
        }
        // The preview reduction ratio is passed to the hint as the count; a ratio of 1 shows the
        // plain status text, any other value shows "1/count", e.g. ratio 4 gives "1/4".
        val count = source.textureManager.previewReductionRatio
        val texMgr = source.textureManager
        texMgr.changeModelTextureInput_toModelImage()
        showAtlasHint(ctrl, true, count)

        ctrl.completePack.repaintCanvas(true)
    }

    fun applyTextureHandler(ctrl: CEAppCtrl, nullableSource: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        val source = nullableSource ?: run {
            AppLogger.instance.error("model is null")
            return
        }
        // A source without a document cannot run the texture handler, so this logs and returns
        // without repainting.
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
        // isTextureInputModelImageMode may be null; "!= false" treats null as model-image mode, so
        // a null state toggles to atlas.
        val current = source.textureManager.isTextureInputModelImageMode != false
        val count = source.textureManager.previewReductionRatio
        // Cached images are switched to the reduction-ratio type before the mode flips, so
        // whichever path runs next reads images at the current preview ratio.
        for (modelImage_item in source.textureManager.allModelImages) {
            modelImage_item.cachedImageManager.useImageType(CachedImageType.forReductionRatio(count))
        }
        // current is the mode before toggling: from atlas (false) this switches to model images,
        // otherwise to the atlas.
        if (!current) {
            switchTextureToModelImage(ctrl)
        } else {
            changeTextureToAtlas(ctrl)
        }
        // Menu check marks are set from the pre-toggle value inverted, so the model-image item is
        // selected exactly when the new mode is model-image.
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
        val count = source.textureManager.previewReductionRatio
        for (modelImage_item in source.textureManager.allModelImages) {
            modelImage_item.cachedImageManager.useImageType(CachedImageType.forReductionRatio(count))
        }
        // The source passed in is forwarded, so the refresh acts on that source and not on the
        // current document's default.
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
        texMgr.previewReductionRatio = count
        // The ratio is always stored, but cached images and textures are reloaded only in
        // model-image mode (null counts as that mode); in atlas mode the new ratio takes effect on
        // the next switch to model images.
        if (texMgr.isTextureInputModelImageMode != false) {
            for (modelImage_item in texMgr.allModelImages) {
                modelImage_item.cachedImageManager.useImageType(CachedImageType.forReductionRatio(count))
            }
            // Reload goes through the singleton controller rather than the ctrl argument.
            reloadModelTextures(CEAppCtrl.getInstance(), source = source)
        }
    }


    fun toggleModelerOnionskin(ctrl: CEAppCtrl) {
        AppSetting.tool.onionskinSetting.previewEnabled_modeler.set(
            (!AppSetting.tool.onionskinSetting.previewEnabled_modeler.get())
        )
        // Onionskin preview data is prepared only when the setting was just turned on; turning it
        // off skips preparation but still refreshes and repaints.
        if (AppSetting.tool.onionskinSetting.previewEnabled_modeler.get())
            OnionskinPreview.instance.prepare()
        ctrl.mainFrameCtrl.canvasCtrl.refreshOnionskin()
        ctrl.currentViewContext?.repaintCanvas()
    }

    fun toggleAnimatorOnionskin(ctrl: CEAppCtrl) {
        AppSetting.tool.onionskinSetting.previewEnabled_animator.set(
            (!AppSetting.tool.onionskinSetting.previewEnabled_animator.get())
        )
        ctrl.currentViewContext?.repaintCanvas()
        ctrl.mainFrameCtrl.canvasCtrl.refreshOnionskin()
        // The animator onionskin also shows on the timeline, so the timeline view is repainted
        // too.
        ctrl.mainFrameCtrl.paletteCtrl_timeline.timelineView().repaint()
    }

    fun toggleFormAnimationOnionskin(ctrl: CEAppCtrl) {
        AppSetting.tool.onionskinSetting.previewEnabled_formAnimation.set(
            (!AppSetting.tool.onionskinSetting.previewEnabled_formAnimation.get())
        )
        ctrl.mainFrameCtrl.canvasCtrl.refreshOnionskin()
        ctrl.currentViewContext?.repaintCanvas()
    }

    fun showTextureAtlasEditorIfMain(ctrl: CEAppCtrl, rawDoc: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }
        // The edit mode is read before the type check, so a non-modeling document returns here
        // even with a mode set.
        val mode = rawDoc?.currentEditMode
        val doc = rawDoc as? CModelingDocument ?: return
        // The view-context check repeats the guard above and is always true at this point.
        if (mode is CModelingEditMode_Main && ctrl.currentViewContext !is CEViewContext_FormAnimationView) {
            ctrl.showTextureAtlasEditor()
        }
    }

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
        // Outside the mesh editor this enters mesh editing; inside it, it leaves via
        // updateMeshEditorView with pushToParent true, passing isUserOp as switchFrom.
        when (mode) {
            !is CModelingEditMode_MeshEditor -> prepareMeshEditing(ctrl, doc, isUserOp)
            is CModelingEditMode_MeshEditor -> updateMeshEditorView(ctrl, doc, true, isUserOp)
        }
    }

    fun prepareMeshEditing(ctrl: CEAppCtrl, rawDoc: IDocument?, isUserOp: Boolean): Boolean {
        val doc = rawDoc as? CModelingDocument ?: return false
        val currentMode = doc.currentEditMode
        // Auto mesh dialog state is reset on every call, even when entry is refused.
        AutoMeshGenerate_DialogType.instance.reset()

        return when (currentMode) {
            is CModelingEditMode_Main -> {
                val selectedArtMeshes = currentMode.selector.selectedArtMeshes
                when {
                    // Any locked art mesh in the selection blocks the whole entry; the tool group
                    // button is reset so the UI reflects that the mode did not change.
                    selectedArtMeshes.any { it.isLockedInHierarchy } -> {
                        UUOption.instance.showInformation(
                            Messages.instance.translate("CUB3-2767")
                        )
                        ctrl.mainFrameCtrl.updateSelectedToolGroupButton(ctrl.toolGroup)
                        false
                    }
                    // Returns true only when mesh editing was entered or was already active.
                    selectedArtMeshes.isNotEmpty() -> {
                        enterMeshEditMode(ctrl, doc, selectedArtMeshes, isUserOp)
                        true
                    }
                    else -> {
                        // With nothing selected the arrow tool is selected and a hint is shown.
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
                // Mesh editing is ended before the model is pushed, so the updater sees the edited
                // result.
                endMeshEdit(ctrl, doc, pushToParent, switchFrom)
                if (pushToParent) {
                    val viewCtx = ctrl.currentViewContext
                    val model: CModel? = mode.currentModel
                    // The model update is skipped when there is no view context or the mode has no
                    // current model.
                    if (viewCtx != null && model != null) {
                        ModelUpdater.instance.updateModel(viewCtx, model)
                    }
                }
            }

            else -> throw UnsupportedOperationException("not implemented : $mode")
        }
    }


    enum class AxisMode {
        HORIZONTAL, VERTICAL, BOTH, WITH_DIALOG, AXIS_FOR_MESH_EDIT
    }
}
