/*
 * Runs one frame of model evaluation and display for the editor views. updateModel first changes
 * parameter values from form animation, random poses, constant physics, external app data or lip
 * sync, and can record them; it then calls updateAppearance. updateAppearance runs
 * updateModelInterpolation, which works through parts, deformers, art meshes, art paths, aliases,
 * glue and form-animation overlays in that order. It then writes opacity and colours into each
 * renderer's material, rebuilds draw order and Z, and refreshes conflict polygons. Deformer totals
 * are resolved parent first through a dirty flag, and alias appearance recurses while using
 * selectionState's render-target index and alias chain as a pushed and restored stack.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.appCtrlImpl.ui.dialog.TargetVersionDialog
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.generator.lipSync.LipSyncMotionGenerator
import com.telvifen.cubism.doc.animation.formAnimation.FormAnimationHelper
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ClippingAnalyzer
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.affecter.ACAffecter
import com.telvifen.cubism.doc.model.affecter.glue.CGlue
import com.telvifen.cubism.doc.model.alias.AliasRenderTargets
import com.telvifen.cubism.doc.model.alias.CAlias
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.ConflictPolygon.ConflictPolygonHint
import com.telvifen.cubism.doc.model.drawable.ConflictPolygon.ConflictPolygonItem
import com.telvifen.cubism.doc.model.drawable.TextureState
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artMesh.subdivision.SubdivisionUtils
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathAppearance
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPointToArtMeshExtension
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.extension.subdivision.CSubdivisionExtension
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetApplier
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.parts.CPart
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.model.parts.DrawOrderBuilder
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingSelector_Main
import com.telvifen.cubism.doc.webSocket.ExternalAppConnection
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.pose.PhysicsUpdater
import com.telvifen.cubism.view.pose.PoseUpdater
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.OnionSkinData
import com.telvifen.cubism.view.context.action.ViewAction
import com.telvifen.cubism.view.context.guiEntity.GButtonEntity
import com.telvifen.cubism.view.context.toolbar.ModelingToolbar
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.doc.CoordType
import com.telvifen.graphics3d.component.GGroupRenderer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.rendering.RenderType
import com.telvifen.graphics3d.type.GVector4
import com.telvifen.stats.UpdateCounter
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CFloatColor
import com.telvifen.util.DebugUtil
import com.telvifen.util.GuiUtils
import com.telvifen.util.MathUtil
import com.telvifen.util.Profiler
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UiThreads
import com.telvifen.util.allSameBy
import com.telvifen.util.log.AppLogger
import com.telvifen.util.log.LogHelper
import localization.Localizer

/**
 * Singleton that holds the update pipeline; its only state is the private vars below, so changing
 * a flag affects every model and view that is updated afterwards.
 */
object ModelUpdater {
    /**
     * Returns the object itself, the same reference as sInstance.
     */
    val instance get() = this

    private var defaultRatio = 0.5f
    private var defaultThreshold = 30.0f
    /**
     * When true, updateModel wraps its parameter phase in Profiler start/end calls; the value is
     * read once per updateModel call.
     */
    private var perfLogEnabled = false
    /**
     * When false (the initial value), deformers, art meshes and art paths are reinterpolated on
     * every call. When true, they are reinterpolated only if their keyform grid reports
     * hasChanged(), and otherwise keep the interpolated form from an earlier call. Morph targets
     * and form animation are applied either way.
     */
    private var keyformGridCheckEnabled = false


    fun getPerfLogEnabled(): Boolean = perfLogEnabled

    fun setPerfLogEnabled(value: Boolean) { perfLogEnabled = value }

    fun getKeyformGridCheckEnabled(): Boolean = keyformGridCheckEnabled

    fun setKeyformGridCheckEnabled(value: Boolean) { keyformGridCheckEnabled = value }

    /** 呼び出し側の別名 */
    val sInstance get() = this

    /**
     * Alternate accessor names that forward to the same two flags, so both pairs read and write
     * one field each.
     */
    fun getIsPerfLogEnable(): Boolean = getPerfLogEnabled()

    fun setIsPerfLogEnable(value: Boolean) = setPerfLogEnabled(value)

    fun getIsUseKeyformGridCheck(): Boolean = getKeyformGridCheckEnabled()

    fun setIsUseKeyformGridCheck(value: Boolean) = setKeyformGridCheckEnabled(value)

    /** [updateAppearance] の別名 */
    fun update(cmodel: CModel, selectionState: ModelingSelectionState, useHighlight: CModelingDocument?) =
        updateAppearance(cmodel, selectionState, useHighlight)


    // ==================== Main Update Logic ====================

    fun updateModel(
        ce: CEViewContext?,
        cmodel: CModel,
        hideExcept3D: Boolean = false,
        selectionState: ModelingSelectionState = ModelingSelectionState(ce),
        hasCamera: Boolean = true,
        onionSkinOverride: OnionSkinData? = null,
        isColorChanged: Boolean = false
    ) {
        // Read once into a local so the profiling start and end calls within this call stay paired
        // even if the flag is toggled meanwhile.
        val perfLog = perfLogEnabled
        val paramSet = cmodel.getParameterSet()

        if (perfLog) {
            Profiler.start("    update model : update parameter")
        }

        // Set when any source below writes parameter values; at the end it triggers a deferred
        // parameter palette refresh so the sliders show the new values.
        var parameterIsDirty = false

        val viewCtx_Modeling = ce as? CEViewContext_ModelingView
        // The first three sources are exclusive, in priority order: active form animation (only
        // when hasCamera is true), then random pose playback in a modeling view that hides
        // everything but 3D, then constant physics. Example: hasCamera false with form animation
        // active skips straight to the random pose check. The form animation branch does not mark
        // parameters dirty.
        if (hasCamera && FormAnimationHelper.isActive(ce)) {
            FormAnimationHelper.applyAnimation(cmodel)
        } else if (hideExcept3D && viewCtx_Modeling != null && viewCtx_Modeling.isRandomPoseAnimation()) {
            // Each random mode writes into paramSet; RANDOM_A and RANDOM_B receive the model's
            // current random pose setting, and RANDOM_POSES receives the model and a null fourth
            // argument. Any other mode writes nothing, but parameterIsDirty is still set below.
            when (viewCtx_Modeling.getSampleAnimationName_testImpl()) {
                ModelingToolbar.RandomPoseMode.RANDOM_A -> {
                    PoseUpdater.updateRandomA(paramSet, ce, cmodel.source.getRandomPoseSetting().getCurrent())
                }
                ModelingToolbar.RandomPoseMode.RANDOM_B -> {
                    PoseUpdater.updateRandomB(paramSet, ce, cmodel.source.getRandomPoseSetting().getCurrent())
                }
                ModelingToolbar.RandomPoseMode.RANDOM_POSES -> {
                    PoseUpdater.updateRandomPoses(cmodel, paramSet, ce, null)
                }
                else -> {}
            }
            parameterIsDirty = true
        } else {
            // Physics runs only when the modeling view's develop setting asks for constant
            // updates; a null or non-modeling context yields false and leaves the parameters as
            // they are.
            val developSetting = (ce as? CEViewContext_ModelingView)?.getDevelopSetting()
            val isPhysicsCheckDirty = developSetting?.isConstantPhysicsUpdate() ?: false
            if (isPhysicsCheckDirty) {
                PhysicsUpdater.update(paramSet, ce, cmodel)
                parameterIsDirty = true
            }
        }

        // 外部アプリ参照のアニメーションの更新
        val wsData = ExternalAppConnection.getCurrent()
        // External app values are applied only when a connection exists, its animation is enabled
        // and the modeling view opts in. Because this runs after the branch above, it overwrites
        // any parameter that form animation, random poses or physics set this frame.
        if (wsData != null && viewCtx_Modeling != null && wsData.isAnimationEnabled() && viewCtx_Modeling.isExternalAppAnimation()) {
            val currMotionData = wsData.getParameterValues(cmodel.getExternalAppModelUID())
            var hasDifference = false
            // hasDifference becomes true for any received entry, even when paramSet has no
            // parameter of that name (p is null) or the value equals the current one.
            currMotionData?.forEach { (paramName, value) ->
                // 外部アプリが送信したパラメータを反映
                val p = paramSet.get(paramName)
                p?.setValue(value.toFloat())
                hasDifference = true
            }
            // Form animation views leave the received values in place; other views clear this
            // model's entry so a later call only sees values that arrive afterwards.
            if (ce !is CEViewContext_FormAnimationView) {
                // 処理した外部アニメーションを削除
                wsData.getReceivedData().clearModel(cmodel.getExternalAppModelUID())
            }
            if (hasDifference) {
                parameterIsDirty = true
            }
            viewCtx_Modeling.updateExternalAppAutoAnimation()
        }

        // リップシンクモーション更新
        val lipsyncGeneral = ce?.getDevelopSetting()?.isLipSyncEnabled() ?: false
        // Lip sync is read from the develop setting of any context type but runs only for modeling
        // views; parameters are marked dirty even when no audio player exists and only an error is
        // logged.
        if (lipsyncGeneral && viewCtx_Modeling != null) {
            val sound = (ce as CEViewContext_ModelingView).getMotionSyncAudioPlayer()
            if (sound != null) {
                LipSyncMotionGenerator.generate(paramSet, ce as CEViewContext_ModelingView, sound)
            } else {
                AppLogger.error("LipSync Motion cannot be generated because [motionSyncAudioPlayer] in context is null.")
            }
            parameterIsDirty = true
        }

        if (perfLog) {
            Profiler.end("    update model : update parameter", 1, 10)
        }

        // While recording, one frame per call stores every parameter's current value keyed by id,
        // with a timestamp, after all sources above have written; any failure is printed and the
        // update continues.
        if (viewCtx_Modeling != null && viewCtx_Modeling.isRecording()) {
            try {
                val rrfm = CEViewContext_ModelingView.RecordingFrame(ResourceUtils.getTimestamp())
                cmodel.getParameterSet().getParameters().forEach { param ->
                    rrfm.getValues()[param.id] = param.getValue()
                }
                viewCtx_Modeling.getRecodingFrames().add(rrfm)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        // A highlight document exists only when the context's doc is a modeling document;
        // otherwise calcHighlightAlpha returns 1 and nothing is dimmed.
        val docModel = ce?.doc as? CModelingDocument
        updateAppearance(cmodel, selectionState, docModel, ce, onionSkinOverride, isColorChanged)

        if (perfLog) {
            Profiler.end("    update model : sort", 1, 10)
        }

        if (parameterIsDirty) {
            // The palette refresh is queued through UiThreads.runLater with 30 as the delay
            // argument. It happens only for the context currently shown in its pack and only while
            // the GUI is not busy, so updates for other contexts never touch the palette.
            if (ce != null && ce.getCompletePack().getCurrentViewContext() == ce && !GuiUtils.isBusy()) {
                UiThreads.runLater(30, "CModelUpdateSystem autoanimation updateParameterPalette", true, {
                    updateParameterPalette(ce, cmodel)
                })
            }
        }
    }

    private fun updateParameterPalette(ce: CEViewContext, cmodel: CModel) {
        ce.updateParameterPalette(cmodel)
    }

    /**
     * Evaluates the model and pushes the results into renderers in a fixed order: interpolation,
     * warnings, per-type appearance, cleanup of stale material values, draw order and Z, then
     * conflict polygons. When optimizeArtMesh is on, art meshes, art paths and drawables hidden in
     * the hierarchy are left out of appearance and Z updates. Parts and aliases are never
     * filtered.
     */
    fun updateAppearance(
        cmodel: CModel,
        selectionState: ModelingSelectionState,
        useHighlight: CModelingDocument?,
        ce: CEViewContext? = null,
        useOnionSkin: OnionSkinData? = null,
        isColorChanged: Boolean = false
    ) {
        // One setting drives all three filters below; with it off every object is updated whatever
        // its visibility.
        val optimizeArtMesh = AppSetting.draw.optimizeArtMesh

        val artmeshes = if (optimizeArtMesh) {
            // 非表示のArtMeshはupdateしない
            cmodel.getAllArtMeshes().filter { a -> a.source.isVisibleInHierarchy() }
        } else {
            // すべてのArtMeshをupdate
            cmodel.getAllArtMeshes()
        }

        val artPaths = if (optimizeArtMesh) {
            // 非表示のArtPathはupdateしない
            cmodel.getAllArtPaths().filter { a -> a.source.isVisibleInHierarchy() }
        } else {
            // すべてのArtPathをupdate
            cmodel.getAllArtPaths()
        }

        val drawables = if (optimizeArtMesh) {
            // 非表示のDrawableはupdateしない
            cmodel.getAllDrawables().filter { a -> a.source.isVisibleInHierarchy() }
        } else {
            // すべてのDrawableをupdate
            cmodel.getAllDrawables()
        }

        // Conflict polygons are cleared on every ConflictPolygonItem drawable, filtered or not,
        // before interpolation; calcConflictPolygons at the end recomputes them only when
        // isColorChanged is true.
        cmodel.getAllDrawables().forEach { drawable ->
            if (drawable is ConflictPolygonItem) {
                drawable.clearConflictPolygon()
            }
        }
        // モデルの内部パラメータを更新
        updateModelInterpolation(cmodel, artmeshes, selectionState, ce, useOnionSkin)
        // Warnings run after interpolation, so their checks and the overlay refresh inside see
        // this frame's evaluated state.
        updateWarnings(cmodel, selectionState, ce)

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update artPath appearance")
        }
        // Appearance reads the calculatedForm values that updateModelInterpolation produced above,
        // so these loops must stay after it.
        artPaths.forEach { artPath ->
            updateArtPathAppearance(artPath, cmodel, selectionState, useHighlight)
        }
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update artPath appearance", 1, 10)
        }

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update artMesh appearance")
        }
        artmeshes.forEach { artMesh ->
            updateArtMeshAppearance(artMesh, cmodel, selectionState, useHighlight)
        }
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update artMesh appearance", 1, 10)
        }

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update part appearance")
        }
        // updatePartAppearance disables a hidden part's group renderer through a local alpha of
        // zero, and it sets the part's Z on every main-target pass.
        cmodel.getAllParts().forEach { cpart ->
            updatePartAppearance(cpart, cmodel, selectionState, useHighlight)
        }
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update part appearance", 1, 10)
        }

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update alias appearance")
        }
        // Alias appearance can recurse into the objects an alias references under another render
        // target index, adding each index it uses to selectionState's used set.
        cmodel.getAllAliases().forEach { alias ->
            updateAliasAppearance(alias, cmodel, selectionState, useHighlight)
        }

        // 一括描画のときに使われなかった色を消す
        cmodel.getAllObjects().forEach { drawEntity ->
            drawEntity.getRenderer()?.getCurMaterial()
                ?.clearValues { _, index -> index !in selectionState.getUsedRenderTargetIndices() }
        }

        // Just before this point, material values stored under any render target index missing
        // from the used set are cleared on every object, so aliases that did not render this pass
        // leave no stale colours behind.
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update alias appearance", 1, 10)
        }

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : sort")
        }

        // Draw order is rebuilt from the model on every call and then assigned; the relative draw
        // order it sets is read next to place drawables along Z.
        val drawOrderGroup = DrawOrderBuilder.buildDrawOrderGroup(cmodel)
        DrawOrderBuilder.assignDrawOrder(drawOrderGroup, cmodel)

        // 相対Z値を計算
        drawables.forEach { drawable ->
            val zOffset = cmodel.getZ_offset()
            // Z is rewritten only when the model's offset is larger than 0.001 in magnitude; with
            // offset 0 drawables keep their previous Z. Example: relative order 3 with offset 0.01
            // gives Z 0.03.
            if (Math.abs(zOffset) > 0.001f) {
                drawable.getTransform().getPosition()
                    .setZ(drawable.getRelativeDrawOrder() * cmodel.getZ_offset())
            }
        }

        // Conflict polygons are recomputed only on a colour change; the conflict polygon hint is
        // refreshed on every call.
        if (isColorChanged) {
            calcConflictPolygons(cmodel)
        }
        updateConflictPolygonDisplay(cmodel, selectionState, ce)
    }

    /**
     * Collects drawables whose pending conflict polygon count is non-zero and updates only those.
     * When the summed count exceeds 200 the updates run on a parallel stream, so
     * updateConflictPolygon runs concurrently on different items. Example: counts 150, 60 and 0
     * sum to 210, so the first two update in parallel and the third is not touched.
     */
    private fun calcConflictPolygons(cmodel: CModel) {
        val pathMeshMap = cmodel.getAllDrawables().filterIsInstance<ConflictPolygonItem>()

        var polyNum = 0
        val giraffeList = ArrayList<ConflictPolygonItem>()
        pathMeshMap.forEach {
            val count = it.getCalcConflictPolygonCount()
            polyNum += count
            if (count != 0) {
                giraffeList.add(it)
            }
        }

        if (polyNum > 200) {
            giraffeList.parallelStream().forEach { it.updateConflictPolygon() }
        } else {
            giraffeList.forEach { it.updateConflictPolygon() }
        }
    }

    /**
     * Each hint goes through the modeling view's hint mechanism. The mask and blend mode warnings
     * are gated by GUI warning settings; the target version, form animation, overlay refresh,
     * mirror and hide-selected calls run on every update.
     */
    private fun updateWarnings(
        cmodel: CModel,
        selectionState: ModelingSelectionState,
        ce: CEViewContext?
    ) {
        if (AppSetting.gui.warning.isVisibleMaskWarning) {
            showClippingWarnings(cmodel, selectionState)
        }
        showTargetVersionWarnings(cmodel, selectionState)
        showFormAnimationHint(cmodel, ce, selectionState)
        refreshViewOverlays(selectionState)
        showMirrorEditingHint(selectionState)
        showHideSelectedHint(ce)
        if (AppSetting.gui.warning.isBlendModeAppearanceWarning) {
            showBlendModeWarning(cmodel, selectionState)
        }
    }

    /**
     * Shows the conflict polygon hint only when selectionState has a modeling view.
     */
    private fun updateConflictPolygonDisplay(
        cmodel: CModel,
        selectionState: ModelingSelectionState,
        ce: CEViewContext?
    ) {
        showConflictPolygons(cmodel, selectionState)
    }

    /**
     * Computes every object's interpolated, deformed and animated forms for the current
     * parameters. The steps are: snapshot the parameters, reset outside flags and animated forms,
     * then parts, deformers, the given art meshes, all art paths, aliases, glue affecters, art
     * path points bound to meshes, and finally the non-local form-animation overlay. Most stages
     * catch and print their own exceptions, so a failure in one stage still lets the later stages
     * run.
     */
    fun updateModelInterpolation(
        cmodel: CModel,
        artmeshes: List<CArtMesh>,
        selectionState: ModelingSelectionState = ModelingSelectionState.createDefault(),
        ce: CEViewContext? = null,
        useOnionSkin: OnionSkinData? = null
    ) {

        // 直前に更新したパラメータを保存
        cmodel.getLastUpdatedParameterSet().copyFrom(cmodel.getParameterSet())

        // パラメータ更新時の時間を保存
        cmodel.setLastUpdatedTimeMSec(System.currentTimeMillis())

        // Outside flags and both animated forms are reset before any stage sets them, so forms
        // from an earlier call are not used when form animation is off this time.
        cmodel.resetParameterOutsideFlags()
        cmodel.getAllObjects().forEach { obj ->
            obj.setAnimatedForm(null)
            obj.setLocalAnimatedForm(null)
        }
        if (selectionState.isProfiling()) {
            Profiler.start("    update model : interpolate")
        }
        // パーツのformを補間してBlend
        cmodel.getAllParts().forEach { part ->
            val partSrc = part.source
            // Argument order for parts and art meshes is (selection, grid, parameters); deformers,
            // art paths and affecters use (grid, parameters, selection).
            val partForm = part.interpolatedForm
            partForm.interpolate__testImpl(selectionState,
                partSrc.getKeyformGridSource(),
                cmodel.getParameterSet())
            // Morph targets are applied on top of the interpolated form, using every parameter of
            // the model's set.
            MorphTargetApplier.applyMorphTargets(part, cmodel.getParameterSet().getParameters())
            // A part already flagged through an ancestor skips both its own outside propagation
            // and its form-animation overlay. Otherwise, if its interpolation reports parameters
            // outside their range, all of its descendants are flagged.
            if (!part.isParameterOutsideAnyParents()) {
                if (partForm.isParameterOutside()) {
                    markParameterOutsideRecursive(part)
                }
                // オニオンスキン用のメッシュ変形処理
                if (FormAnimationHelper.isApplied(ce, cmodel)) {
                    // An onion skin override supplies both the animation source and the frame;
                    // without one, the model's current handler and its frame-stepped frame are
                    // used, and a null handler skips the overlay. The form from getFormAt(guid,
                    // frame, true) is blended with the interpolated form at weight 1 and stored as
                    // the local animated form.
                    val handler = useOnionSkin?.getSource() ?: cmodel.getFormAnimationHandler().getCurrentSource()
                    handler?.let {
                        val nframe = useOnionSkin?.getFrame() ?: it.getFormAnimationSet().getFrameSteppedFrame()
                        try {
                            val cPartForm = it.getFormAnimationSet().getFormAt(part.guid, nframe, true)
                            cPartForm?.blend(part.interpolatedForm, 1.0f)
                            cPartForm?.postBlend()
                            part.setLocalAnimatedForm(cPartForm)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : interpolate", 1, 10)
        }

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update deformer")
        }
        // Deformers must run after parts and before drawables: updateArtMesh and updateArtPath
        // transform through their target deformer, and appearance reads its accumulated totals.
        updateDeformers(cmodel, cmodel.getParameterSet(), cmodel.getAllDeformers(), selectionState, ce, useOnionSkin)
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update deformer", 1, 10)
        }

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update artMeshes")
        }
        // Art meshes use the caller's list, which may be filtered by visibility, while art paths
        // below always use every art path of the model.
        updateArtMeshes(cmodel, cmodel.getParameterSet(), artmeshes, selectionState, ce, useOnionSkin)
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update artMeshes", 1, 10)
        }

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update artPaths")
        }
        try {
            updateArtPaths(cmodel, cmodel.getParameterSet(), cmodel.getAllArtPaths(), selectionState, ce, useOnionSkin)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update artPaths", 1, 10)
        }

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update aliases")
        }
        // Aliasの適用
        try {
            // Aliases get the same interpolation, morph target and local animation steps as parts,
            // but no outside-flag handling. The outer try covers the whole loop, so an exception
            // ends alias processing for this call, while animation errors for one alias are caught
            // inside.
            cmodel.getAllAliases().forEach { alias ->
                val aliasSrc = alias.source
                alias.interpolatedForm.interpolate__testImpl(selectionState, aliasSrc.getKeyformGridSource(), cmodel.getParameterSet())
                MorphTargetApplier.applyMorphTargets(alias, cmodel.getParameterSet().getParameters())
                // オニオンスキン用のメッシュ変形処理
                if (FormAnimationHelper.isApplied(ce, cmodel)) {
                    val handler = useOnionSkin?.getSource() ?: cmodel.getFormAnimationHandler().getCurrentSource()
                    handler?.let {
                        val nframe = useOnionSkin?.getFrame() ?: it.getFormAnimationSet().getFrameSteppedFrame()
                        try {
                            val cPartForm = it.getFormAnimationSet().getFormAt(alias.guid, nframe, true)
                            cPartForm?.blend(alias.interpolatedForm, 1.0f)
                            cPartForm?.postBlend()
                            alias.setLocalAnimatedForm(cPartForm)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update aliases", 1, 10)
        }

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update affectors")
        }
        // 接着の適用
        try {
            // Glue works on the caller's art mesh list and selectionState's delta time; with a
            // near-zero delta, affected forms stay null.
            updateAffecters(cmodel, cmodel.getParameterSet(), artmeshes, cmodel.getAllAffecters(), selectionState, selectionState.getDeltaTime())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update affectors", 1, 10)
        }

        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update artPaths")
        }
        try {
            // Runs after glue and mesh deformation. It first clears every art path's post-affected
            // form, so paths without a binding extension end up with none.
            updateArtPathAffects(cmodel, cmodel.getAllArtPaths(), selectionState)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update artPaths", 1, 10)
        }

        // オニオンスキン用のメッシュ変形処理
        if (FormAnimationHelper.isApplied(ce, cmodel)) {
            // Final overlay: getFormAt(guid, frame, false) blended with each object's pre-animate
            // form becomes its animated form. It covers the given art meshes, all parts and all
            // art paths. Deformers receive theirs in applyDeformerLocalAnimation, and aliases
            // receive none here.
            val handler = useOnionSkin?.getSource() ?: cmodel.getFormAnimationHandler().getCurrentSource()
            handler?.let {
                val allList: List<ACParameterControllable> = artmeshes + cmodel.getAllParts() + cmodel.getAllArtPaths()
                allList.forEach { c ->
                    try {
                        val nframe = useOnionSkin?.getFrame() ?: it.getFormAnimationSet().getFrameSteppedFrame()
                        val cPartForm = it.getFormAnimationSet().getFormAt(c.guid, nframe, false)
                        cPartForm?.blend(c.preAnimateForm, 1.0f)
                        cPartForm?.postBlend()
                        c.setAnimatedForm(cPartForm)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }

    }

    /**
     * Flags every ACParameterControllable descendant as outside through a parent. A child already
     * outside in its hierarchy is skipped along with its subtree, and children of other types are
     * not descended into. Each child part is recursed into before it is flagged itself.
     */
    fun markParameterOutsideRecursive(part: CPart) {
        part.getChildren()
            .filterIsInstance<ACParameterControllable>()
            .forEach { child ->
                if (!child.isParameterOutsideInHierarchy()) {
                    if (child is CPart) {
                        markParameterOutsideRecursive(child)
                    }
                    child.setParameterOutsideAnyParents(true)
                }
            }
    }


    /**
     * Works in two passes. The first pass updates each needed deformer: it reinitialises it if
     * stale, reinterpolates it, applies morph targets, gives it a local animated form and marks it
     * dirty. The second pass resolves dirty deformers parent first through
     * applyDeformerPreAnimation. Splitting the passes means every local form exists before any
     * child reads its parent's totals. With optimizeDeformer on, deformers outside
     * collectVisibleDeformerGuids skip the first pass and keep their earlier dirty state and
     * forms.
     */
    fun updateDeformers(
        model: CModel,
        paramSet: CParameterSet,
        deformers: List<ACDeformer> = model.getAllDeformers(),
        selectionState: ModelingSelectionState = ModelingSelectionState.createDefault(),
        ce: CEViewContext? = null,
        useOnionSkin: OnionSkinData? = null
    ) {

        // 事前に必要なDeformerを抽出する
        val optimizeDeformer = AppSetting.draw.optimizeDeformer
        val visibleDeformers = if (optimizeDeformer) {
            collectVisibleDeformerGuids(model)
        } else {
            // With optimization off this set stays empty and is never consulted.
            HashSet<CDeformerGuid>()
        }

        deformers.forEach { defSrc ->
            try {
                if (optimizeDeformer &&
                    !visibleDeformers.contains(defSrc.guid)) {
                    // 変形不要なDeformerはupdateしない
                } else {
                    val deformerSource = defSrc.source

                    // An instance copied from an older source version is rebuilt from its source
                    // before interpolation; UpdateCounter counts these rebuilds.
                    if (defSrc.getCopiedUpdateVersion() < deformerSource.getUpdateVersion()) {
                        // modifyVersionが古い場合はリセットする
                        deformerSource.reinitInstance(defSrc)
                        UpdateCounter.increment()
                    }

                    if (!keyformGridCheckEnabled || defSrc.getKeyformGrid().hasChanged()) {
                        // 値の補完
                        val cDeformerForm = defSrc.interpolatedForm
                        // The extended keyform grid is used when the source provides one; both
                        // branches then set the source's coordinate type on the interpolated form.
                        val extendedKeyformGridSource = deformerSource.getExtendedKeyformGridSourceIfAvailable()
                        if (extendedKeyformGridSource != null) {
                            // ExtendedKeyformGrid が有効であればそれを使って補間
                            cDeformerForm.interpolate__testImpl(extendedKeyformGridSource, paramSet, selectionState)
                            cDeformerForm.setCoordType(deformerSource.getCoordType())
                        } else {
                            // 無効の場合は普通に補間
                            cDeformerForm.interpolate__testImpl(deformerSource.getKeyformGridSource(), paramSet, selectionState)
                            cDeformerForm.setCoordType(deformerSource.getCoordType())
                        }
                    }
                    // A morph target failure is logged, and the local animation and dirty mark
                    // below still run.
                    try {
                        // フォームのBlend
                        MorphTargetApplier.applyMorphTargets(defSrc, paramSet.getParameters())
                    } catch (e: Throwable) {
                        LogHelper.logException("$e")
                    }

                    // オニオンスキン用のメッシュ変形処理
                    applyDeformerLocalAnimatedForm(model, defSrc, ce, useOnionSkin)

                    // Dirty tells the second pass that this deformer's deformed form and totals
                    // must be recomputed against its target.
                    defSrc.setDirtyDeformedForm(true)
                }
            } catch (e: Throwable) {
                System.err.println(
                    "Error @updateDeformer() : defromer = ${defSrc.id} ${defSrc.source.getLocalName()}")
                e.printStackTrace()
            }
        }
        // Every deformer in the list is visited, including those skipped above. Recursion handles
        // targets that appear later in the list, and the dirty flag makes each deformer compute
        // only once per pass.
        deformers.forEach { defSrc ->
            try {
                // 再帰的に計算する recursive
                applyDeformerPreAnimation(model, defSrc, ce, useOnionSkin)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Applies updateArtMesh to each mesh. The visibility check is repeated here, so an unfiltered
     * list passed in is filtered the same way. On an exception the mesh's recover() is called
     * before the trace is printed, and the loop continues.
     */
    fun updateArtMeshes(model: CModel, paramSet: CParameterSet, artMeshes: List<CArtMesh>, selectionState: ModelingSelectionState, ce: CEViewContext?, useOnionSkin: OnionSkinData?) {

        val optimizeArtMesh = AppSetting.draw.optimizeArtMesh

        artMeshes.forEach { artMesh ->
            try {
                if (optimizeArtMesh && !artMesh.source.isVisibleInHierarchy()) {
                    // 非表示のArtMeshはupdateせずスキップする
                    return@forEach
                }

                updateArtMesh(model, paramSet, artMesh, selectionState, ce, useOnionSkin)
            } catch (e: Exception) {
                artMesh.recover()
                e.printStackTrace()
            }
        }

    }

    /**
     * Returns the guids of every deformer that a visible drawable or visible deformer depends on,
     * directly or through its chain of targets. The walk is seeded with each visible drawable's
     * target and each visible deformer's own guid, then follows targets with a stack; haveDoneSet
     * stops it revisiting finished guids. Example: a visible mesh targets D2 and D2 targets D1.
     * Popping D2 adds it and pushes D1; popping D1 adds it and pushes D1's target if that is not
     * done yet.
     */
    fun collectVisibleDeformerGuids(
        cmodel: CModel): HashSet<CDeformerGuid> {

        val setResult = HashSet<CDeformerGuid>()
        val haveDoneSet = HashSet<CDeformerGuid>()

        // 変形すべきDrawableを抽出する
        val drawables = cmodel.getAllDrawables()
        val srcGuidList = ArrayList<CDeformerGuid>()
        drawables.forEach { it ->
            if (it.source.isVisibleInHierarchy()) {
                srcGuidList.add(it.source.getTargetDeformerGuid())
            }
        }

        // 表示されている Deformer
        cmodel.getAllDeformers().forEach { it ->
            if (it.source.isVisibleInHierarchy())
                srcGuidList.add(it.source.guid)
        }

        // Pops from the end, so the walk is depth first. A guid pushed twice before it is finished
        // is simply processed twice, because results go into a set.
        while (srcGuidList.isNotEmpty()) {
            val lastGuid = srcGuidList.removeAt(srcGuidList.size - 1)
            val deformer = cmodel.getDeformer(lastGuid)
            if (deformer != null) {
                val target = deformer.getTargetDeformerGuid()
                if (target != null && !haveDoneSet.contains(target)) {
                    srcGuidList.add(target)
                }
            }
            setResult.add(lastGuid)
            haveDoneSet.add(lastGuid)
        }

        return setResult
    }


    /**
     * For each art path: reinitialise it from its source, reinterpolate it (subject to
     * keyformGridCheckEnabled), apply morph targets and local animation. Its pre-deform form is
     * then transformed by the target deformer's local-to-canvas transform into a reused deformed
     * form. Paths directly under root get a null deformed form.
     */
    fun updateArtPaths(
        cmodel: CModel,
        paramSet: CParameterSet,
        artPaths: List<CArtPath>,
        selectionState: ModelingSelectionState,
        ce: CEViewContext?,
        useOnionSkin: OnionSkinData?
    ) {

        artPaths.forEach { artPath ->
            try {
                val src = artPath.source
                // Unlike art meshes, art paths call reinitInstance on every update, not only when
                // a version is stale.
                src.reinitInstance(artPath)

                // interpolatedForm must be non-null here. The point-count check below compares it
                // with the default keyform and reinitialises again when the counts differ.
                val artPathForm = artPath.interpolatedForm!! // 変形用
                if (!keyformGridCheckEnabled || artPath.getKeyformGrid().hasChanged()) {
                    // 初めて使われたMeshであれば、reinitInstaceを読んで点の数を同じにする
                    if (artPath.interpolatedForm!!.getPositions().size !=
                        (src.getDefaultKeyForm() as CArtPathForm).getPositions().size) {
                        AppLogger.warn(
                            "recovered wrong mesh state @ ${artPath.entityName} : point count mismatch ${artPathForm.getPositions().size} != ${(src.getDefaultKeyForm() as CArtPathForm).getPositions().size}")
                        src.reinitInstance(artPath)
                    }

                    try {
                        val extendedKeyformGridSource = src.getExtendedKeyformGridSourceIfAvailable()
                        if (extendedKeyformGridSource != null) {
                            // ExtendedKeyformGrid が有効であればそれを使って補間
                            artPathForm.interpolate__testImpl(extendedKeyformGridSource, paramSet, selectionState)
                        } else {
                            // 無効の場合は普通に補間
                            artPathForm.interpolate__testImpl(src.getKeyformGridSource(), paramSet, selectionState)
                        }
                        artPathForm.setCoordType(src.getCoordType())
                    } catch (e: Exception) {
                        // エラーがあっても続行
                        System.err.println("${artPath.source.getLocalName()} " + "${artPath.source.guid} : " + e.message)
                        e.printStackTrace()
                    }
                }

                try {
                    // フォームのBlend
                    MorphTargetApplier.applyMorphTargets(artPath, paramSet.getParameters())
                } catch (e: Throwable) {
                    LogHelper.logException("$e")
                }

                // オニオンスキン用のメッシュ変形処理
                if (FormAnimationHelper.isApplied(ce, cmodel)) {
                    val handler = useOnionSkin?.getSource() ?: cmodel.getFormAnimationHandler().getCurrentSource()
                    handler?.let {
                        val nframe = useOnionSkin?.getFrame() ?: it.getFormAnimationSet().getFrameSteppedFrame()
                        try {
                            val cPartForm = it.getFormAnimationSet().getFormAt(artPath.guid, nframe, true)
                            cPartForm?.blend(artPath.interpolatedForm, 1.0f)
                            cPartForm?.postBlend()
                            artPath.setLocalAnimatedForm(cPartForm)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }

                // 変形
                // local-canvas
                val unDeformCForm = artPath.preDeformForm!! as CArtPathForm
                // Paths that target root need no canvas conversion. Their deformedForm is set to
                // null, and the remaining steps for the path, including the outside-flag update,
                // are skipped.
                if(src.getTargetDeformerGuid() == CDeformerGuid.root()){
                    // Canvas直下のパーツ無変形の場合はCanvasローカル座標変換の必要無し
                    artPath.setDeformedForm(null)
                    return@forEach
                }

                // The existing deformed form is reused when isCompatible with the pre-deform form;
                // otherwise a copy is made and stored, so a new form is allocated only when the
                // old one no longer matches.
                val deformedArtMeshForm = if (unDeformCForm.isCompatible(artPath.deformedForm)) {
                    artPath.deformedForm!!
                } else {
                    val newForm = unDeformCForm.copy() as CArtPathForm
                    artPath.setDeformedForm(newForm)
                    newForm
                } // ローカルCanvas座標系

                DebugUtil.verify { unDeformCForm.isCompatible(deformedArtMeshForm) }
                // The result is always in canvas coordinates, whatever coordinate type the source
                // uses.
                deformedArtMeshForm.setCoordType(CoordType.canvas())

                val cDeformer = cmodel.getDeformer(src.getTargetDeformerGuid())!!
                if (cDeformer == null) {
                    LogHelper.log("targetDeformer not found : " + src.getTargetDeformerGuid() + " / used by " + src.getNameOrIdString() + "   @ CModelUpdateSystem#updateArtMesh:738")
                    return
                }

                // 内部変形
                unDeformCForm.transform(cDeformer.createLocalToCanvasTransform, deformedArtMeshForm) // form   →   stateDst

                // Combined with OR, so this step can only set the flag to true: the path is
                // outside if it already was or if its target deformer is outside anywhere in its
                // hierarchy.
                artPath.setParameterOutsideAnyParents(
                    artPath.isParameterOutsideAnyParents() || cDeformer.isParameterOutsideInHierarchy())
            } catch (e: Throwable) {
                System.err.println(
                    "Error @updateArtPath() : artPath = ${artPath.id} ${artPath.source.getLocalName()}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Clears post-affected forms on the given paths, then recomputes the bindings of every art
     * path in the model; the list passed in is only used for the clearing.
     */
    fun updateArtPathAffects(cmodel: CModel, artPaths: List<CArtPath>, selectionState: ModelingSelectionState) {
        artPaths.forEach { artPath ->
            artPath.setPostAffectedForm(null)
        }
        try {
            applyArtPathPointsToArtMeshes(selectionState, cmodel)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /** 線画の対象が見つからないことを記録する */
    fun logArtPathError(source: CArtPathSource) = warnArtPathTargetMissing(source)

    /**
     * Logs a localized warning text followed by the path's name or id string.
     */
    private fun warnArtPathTargetMissing(source: CArtPathSource) {
        AppLogger.warn(Localizer.getText("CUB3-2523") + source.getNameOrIdString())
    }

    /**
     * Follows the same steps as an art path, with three differences. reinitInstance runs only when
     * the copied mesh version is older than the source's or the point counts differ. Optional
     * assertions check point counts. A missing target deformer is logged and ends the update
     * before the transform and the outside flag.
     */
    private fun updateArtMesh(
        model: CModel,
        paramSet: CParameterSet,
        artMesh: CArtMesh,
        selectionState: ModelingSelectionState,
        ce: CEViewContext?,
        useOnionSkin: OnionSkinData?
    ) {
        val src = artMesh.source

        if (artMesh.getCopiedMeshVersion() < src.getMeshVersion() ||
            artMesh.interpolatedForm.getPositions().size != src.getPositions().size) {
            // modifyVersionが古い場合はリセットする
            // 初めて使われたMeshであれば、reinitInstaceを読んで点の数を同じにする
            src.reinitInstance(artMesh)
        }

        // Runs only when selectionState enables it and the JVM has assertions turned on. It checks
        // that the instance has as many points as the source, as the first keyform, and as every
        // other keyform.
        if (selectionState.isAssertionCheckEnabled()) {
            assert(artMesh.interpolatedForm.getPositions().size == src.getPositions().size) {
                "${artMesh.interpolatedForm.getPositions().size} == ${src.getPositions().size}"
            }
            assert(artMesh.interpolatedForm.getPositions().size ==
                (src.keyforms.first() as CArtMeshForm).getPositions().size)
            assert(allSameBy(src.keyforms) { it.getPositions().size })
        }

        val artMeshForm = artMesh.interpolatedForm!! // 変形用
        // Mirrors the art path logic: a point-count mismatch with the default keyform is logged as
        // recovered and fixed by reinitInstance before interpolation.
        if (!keyformGridCheckEnabled || artMesh.getKeyformGrid().hasChanged()) {
            // 初めて使われたMeshであれば、reinitInstaceを読んで点の数を同じにする
            if (artMesh.interpolatedForm!!.getPositions().size !=
                (src.getDefaultKeyForm() as CArtMeshForm).getPositions().size) {
                AppLogger.warn(
                    "recovered wrong mesh state @ ${artMesh.entityName} : point count mismatch ${artMeshForm.getPositions().size} != ${(src.getDefaultKeyForm() as CArtMeshForm).getPositions().size}")
                src.reinitInstance(artMesh)
            }

            try {
                val extendedKeyformGridSource = src.getExtendedKeyformGridSourceIfAvailable()
                if (extendedKeyformGridSource != null) {
                    // ExtendedKeyformGrid が有効であればそれを使って補間
                    artMeshForm.interpolate__testImpl(selectionState, extendedKeyformGridSource, paramSet)
                } else {
                    // 無効の場合は普通に補間
                    artMeshForm.interpolate__testImpl(selectionState, src.getKeyformGridSource(), paramSet)
                }
                artMeshForm.setCoordType(src.getCoordType())
            } catch (e: Exception) {
                // エラーがあっても続行
                System.err.println("${artMesh.source.getLocalName()} " + "${artMesh.source.guid} : " + e.message)
                e.printStackTrace()
            }
        }

        // Morph target failures are logged only; the form animation overlay and the deformation
        // below still run.
        try {
            // フォームのBlend
            MorphTargetApplier.applyMorphTargets(artMesh, paramSet.getParameters())
        } catch (e: Throwable) {
            LogHelper.logException("$e")
        }

        // オニオンスキン用のメッシュ変形処理
        if (FormAnimationHelper.isApplied(ce, model)) {
            val handler = useOnionSkin?.getSource() ?: model.getFormAnimationHandler().getCurrentSource()
            handler?.let {
                val nframe = useOnionSkin?.getFrame() ?: it.getFormAnimationSet().getFrameSteppedFrame()
                try {
                    val cPartForm = it.getFormAnimationSet().getFormAt(artMesh.guid, nframe, true)
                    cPartForm?.blend(artMesh.interpolatedForm, 1.0f)
                    cPartForm?.postBlend()
                    // オニオンスキン用のArtMeshFormとして保存
                    artMesh.setLocalAnimatedForm(cPartForm)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        // 変形
        // local-canvas
        val unDeformCForm = artMesh.preDeformForm!! as CArtMeshForm
        // A mesh directly under root keeps no deformed form, so later stages use the pre-deform
        // form as is.
        if(src.getTargetDeformerGuid() == CDeformerGuid.root()){
            // Canvas直下のパーツ無変形の場合はCanvasローカル座標変換の必要無し
            artMesh.setDeformedForm(null)
            return
        }

        // Reuses the stored deformed form when compatible, otherwise stores a fresh copy; either
        // way it is then set to canvas coordinates and filled by the transform.
        val deformedArtMeshForm = if (unDeformCForm.isCompatible(artMesh.deformedForm)) {
            artMesh.deformedForm!!
        } else {
            val newForm = unDeformCForm.copy() as CArtMeshForm
            artMesh.setDeformedForm(newForm)
            newForm
        } // ローカルCanvas座標系

        DebugUtil.verify { unDeformCForm.isCompatible(deformedArtMeshForm) }
        deformedArtMeshForm.setCoordType(CoordType.canvas())

        // When no deformer exists for the target guid, the message is logged, and the transform
        // and outside-flag update are skipped for this mesh only.
        val cDeformer = model.getDeformer(src.getTargetDeformerGuid())
        if(cDeformer == null){
            LogHelper.log("targetDeformer not found : " + src.getTargetDeformerGuid() + " / used by " + src.getNameOrIdString() + "   @ CModelUpdateSystem#updateArtMesh:738")
            return
        }

        // 内部変形
        unDeformCForm.transform(cDeformer.createLocalToCanvasTransform, deformedArtMeshForm) // form   →   stateDst

        // The mesh inherits the outside state of its target deformer's hierarchy; combined with
        // OR, so it is never cleared here.
        artMesh.setParameterOutsideAnyParents(
            artMesh.isParameterOutsideAnyParents() || cDeformer.isParameterOutsideInHierarchy())
    }

    /**
     * Interpolates every affecter and applies its morph targets, clears affected forms on the
     * given meshes, then lets each glue pull its bound vertex pairs toward each other. An affecter
     * is reinitialised when its cached edit version is older than the source's. Glue reads the
     * calculatedForm positions of both meshes and writes into their prepared affected forms;
     * affecters of any other type are only interpolated.
     */
    fun updateAffecters(
        model: CModel,
        paramSet: CParameterSet,
        artMeshes: List<CArtMesh>,
        affecters: List<ACAffecter>,
        selectionState: ModelingSelectionState,
        deltaTime: Float
    ) {
        affecters.forEach { affecter ->
            val source = affecter.source
            if (affecter.getCached_editVersion() < source.getEditVersion()) {
                source.reinitInstance(affecter)
            }
            interpolateAffecter(paramSet, affecter, selectionState)

            MorphTargetApplier.applyMorphTargets(affecter, paramSet.getParameters())
        }

        // Cleared for every listed mesh before glue runs, so only meshes touched by a glue during
        // this call have an affected form afterwards.
        artMeshes.forEach { it.setAffectedForm(null) }

        if (deltaTime < MathUtil.epsilon()) {
            // if the deltaTime is zero, there is no need to update the affectedForm
            return
        }

        affecters.forEach { affecter ->
            when (affecter) {
                is CGlue -> {
                    val source = affecter.source
                    // bindVertexIndices holds pairs (index in A, index in B), so vertexCount is
                    // half its length. Example: [4, 7, -1, 2] gives two pairs, and the second is
                    // skipped because its A index is negative.
                    val bindVertexIndices = source.getCached_bindVertexIndices()
                    // Both targets are looked up by guid and must exist and be art meshes;
                    // otherwise the exception ends the glue loop, and updateModelInterpolation
                    // catches it.
                    val artMeshA = model.getDrawable(source.getTargetArtMeshA().guid)!! as CArtMesh
                    val artMeshB = model.getDrawable(source.getTargetArtMeshB().guid)!! as CArtMesh
                    val vertexCount = bindVertexIndices.size / 2

                    // Positions are flat x,y arrays, so vertex k sits at 2k and 2k+1.
                    val artMeshAPosArray = artMeshA.calculatedForm.getPositions()
                    val artMeshBPosArray = artMeshB.calculatedForm.getPositions()

                    val aAffPosArray = artMeshA.prepareAffectedForm().getPositions()
                    val bAffPosArray = artMeshB.prepareAffectedForm().getPositions()

                    // weights is read in pairs per bind: weights[2i] moves A toward B, and
                    // weights[2i+1] moves B toward A.
                    val weights = affecter.source.getWeights()

                    // Intensity comes from the interpolated form and does not depend on frame
                    // time. A zero delta returns earlier, leaving affected forms null.
                    val intensity = affecter.interpolatedForm.getIntensity()

                    // update points
                    for (i in 0 until vertexCount) {
                        // A negative A index marks a pair that is not bound and leaves both points
                        // untouched.
                        val aIdx = bindVertexIndices[2 * i]
                        if(aIdx < 0){
                            continue
                        }

                        val bIdx = bindVertexIndices[2 * i + 1]

                        val aPointX = artMeshAPosArray[2 * aIdx]
                        val aPointY = artMeshAPosArray[2 * aIdx + 1]
                        val bPointX = artMeshBPosArray[2 * bIdx]
                        val bPointY = artMeshBPosArray[2 * bIdx + 1]

                        val weightAX = weights[2 * i]
                        val weightBX = weights[2 * i + 1]

                        // Each point moves toward its partner by weight times intensity of the
                        // gap, using the original positions for both. Example: A x 0, B x 10, both
                        // weights 0.5, intensity 1 gives A 5 and B 5; with intensity 0.5 they
                        // become 2.5 and 7.5. If a vertex appears in several pairs, the last write
                        // wins.
                        aAffPosArray[2 * aIdx] = aPointX + weightAX * (bPointX - aPointX) * intensity
                        aAffPosArray[2 * aIdx + 1] = aPointY + weightAX * (bPointY - aPointY) * intensity
                        bAffPosArray[2 * bIdx] = bPointX + weightBX * (aPointX - bPointX) * intensity
                        bAffPosArray[2 * bIdx + 1] = bPointY + weightBX * (aPointY - bPointY) * intensity
                    }
                }
                else -> {
                    /* do nothing */
                }
            }
        }
    }

    private fun interpolateAffecter(paramSet: CParameterSet, affecter: ACAffecter, selectionState: ModelingSelectionState) {
        val source = affecter.source
        affecter.interpolatedForm.interpolate__testImpl(source.getKeyformGridSource(), paramSet, selectionState)
    }

    /**
     * Resolves a deformer's deformed form and its accumulated scale, opacity, multiply colour and
     * screen colour against its target. A dirty target is resolved first by recursion, so parents
     * are always done before children. Deformers that target root take their own values as totals.
     * Every path through the method ends with applyDeformerLocalAnimation.
     */
    fun applyDeformerPreAnimation(
        model: CModel,
        cdeformer: ACDeformer,
        ce: CEViewContext?,
        useOnionSkin: OnionSkinData?
    ) {
        val targetDeformerGuid = cdeformer.source.getTargetDeformerGuid()

        // Warp deformers contribute scale 1, and rotation deformers contribute their form's scale,
        // preferring the local animated form. Any other deformer type throws, which the second
        // loop of updateDeformers catches and prints.
        val preScale: Float? = when (cdeformer) {
            is CWarpDeformer -> 1.0f
            is CRotationDeformer -> {
                val rotationForm = cdeformer.localAnimatedForm ?: cdeformer.interpolatedForm
                rotationForm?.getScale()
            }
            else -> throw IllegalStateException("Not impl : " + cdeformer.javaClass.simpleName)
        }

        // Opacity and colours also prefer the local animated form, so form animation feeds into
        // the totals that drawables read.
        val cDeformerForm = cdeformer.localAnimatedForm ?: cdeformer.interpolatedForm

        val opacity = cDeformerForm.getOpacity()
        val multiplyColor = cDeformerForm.getMultiplyColor()
        val screenColor = cDeformerForm.getScreenColor()

        // For a root-targeted deformer the totals are its own values, copied into the existing
        // colour objects channel by channel.
        if (targetDeformerGuid == CDeformerGuid.root()) {
            // this cdeformer is topest one.
            cdeformer.setDirtyDeformedForm(false)
            cdeformer.setCalculatedTotalScale(preScale)
            cdeformer.setCalculatedTotalOpacity(opacity)
            cdeformer.getCalculatedTotalMultiplyColor().apply {
                setA(multiplyColor.getA())
                setR(multiplyColor.getR())
                setG(multiplyColor.getG())
                setB(multiplyColor.getB())
            }
            cdeformer.getCalculatedTotalScreenColor().apply {
                setA(screenColor.getA())
                setR(screenColor.getR())
                setG(screenColor.getG())
                setB(screenColor.getB())
            }
        }

        // check if target deformer is dirty
        if (!cdeformer.getDirtyDeformedForm()) {
            // already done
            applyDeformerLocalAnimation(model, cdeformer, ce, useOnionSkin)
            return
        }

        // A non-root target that cannot be found throws, with a localized message naming this
        // deformer's id and guid.
        val targetDeformer = model.getDeformer(targetDeformerGuid) ?:
                             throw IllegalStateException(Localizer.translate(
                                 "targetDeformer not found : " +
                                 "$targetDeformerGuid / " +
                                 "参照しているオブジェクト( " + "${cdeformer.id} , ${cdeformer.guid} " + ")"))

        if (targetDeformer.getDirtyDeformedForm()) {
            // target deformer is dirty
            applyDeformerPreAnimation(model, targetDeformer, ce, useOnionSkin)
        }

        // The outside flag flows down the deformer chain in the same way as the totals.
        if (targetDeformer.isParameterOutsideInHierarchy()) {
            cdeformer.setParameterOutsideAnyParents(true)
        }

        // The deformer is transformed by its resolved target and then marked clean, so any later
        // visit in this pass returns early.
        cdeformer.transformDeformer_testImpl(targetDeformer)
        cdeformer.setDirtyDeformedForm(false)

        // Scale and opacity multiply down the chain. Example: own scale 0.5 under a target total
        // of 2 gives 1, and opacity 0.8 under 0.5 gives 0.4.
        cdeformer.setCalculatedTotalScale(preScale!! * targetDeformer.getCalculatedTotalScale())
        cdeformer.setCalculatedTotalOpacity(opacity * targetDeformer.getCalculatedTotalOpacity())

        // Multiply RGB multiplies with the target's total, while alpha keeps this deformer's own
        // value. Example: R 0.5 under a total R of 0.8 gives 0.4.
        cdeformer.getCalculatedTotalMultiplyColor().apply {
            setA(multiplyColor.getA())
            setR(
                multiplyColor.getR() * targetDeformer.getCalculatedTotalMultiplyColor()
                    .getR())
            setG(
                multiplyColor.getG() * targetDeformer.getCalculatedTotalMultiplyColor()
                    .getG())
            setB(
                multiplyColor.getB() * targetDeformer.getCalculatedTotalMultiplyColor()
                    .getB())
        }
        // Screen colour combines per channel as a + b - a*b, the screen blend formula, and alpha
        // stays this deformer's own. Example: 0.5 over a target 0.4 gives 0.5 + 0.4 - 0.2 = 0.7.
        cdeformer.getCalculatedTotalScreenColor().apply {
            setA(screenColor.getA())
            setR(screenColor.getR())
            setG(screenColor.getG())
            setB(screenColor.getB())
            val targetScreenColor = targetDeformer.getCalculatedTotalScreenColor()
            setR(getR() + targetScreenColor.getR() - getR() * targetScreenColor.getR())
            setG(getG() + targetScreenColor.getG() - getG() * targetScreenColor.getG())
            setB(getB() + targetScreenColor.getB() - getB() * targetScreenColor.getB())
        }

        applyDeformerLocalAnimation(model, cdeformer, ce, useOnionSkin)
    }

    /**
     * Non-local overlay: the form from getFormAt(guid, frame, false), blended with preAnimateForm,
     * becomes the animated form. A missing handler returns early, and errors are printed.
     */
    private fun applyDeformerLocalAnimation(model: CModel, cdeformer: ACDeformer, ce: CEViewContext?, useOnionSkin: OnionSkinData?) {
        if (FormAnimationHelper.isApplied(ce, model)) {
            val handler = useOnionSkin?.getSource() ?: model.getFormAnimationHandler().getCurrentSource() ?: return
            val nframe = useOnionSkin?.getFrame() ?: handler.getFormAnimationSet().getFrameSteppedFrame()
            try {
                val cWarpDeformerForm = handler.getFormAnimationSet().getFormAt(cdeformer.guid, nframe, false)
                cWarpDeformerForm?.blend(cdeformer.preAnimateForm, 1.0f)
                cWarpDeformerForm?.postBlend()
                cdeformer.setAnimatedForm(cWarpDeformerForm)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Local overlay used in the first pass of updateDeformers: the form from getFormAt(guid,
     * frame, true), blended with interpolatedForm, becomes localAnimatedForm, which
     * applyDeformerPreAnimation then prefers for scale, opacity and colours.
     */
    private fun applyDeformerLocalAnimatedForm(model: CModel, cdeformer: ACDeformer, ce: CEViewContext?, useOnionSkin: OnionSkinData?) {
        if (FormAnimationHelper.isApplied(ce, model)) {
            val handler = useOnionSkin?.getSource() ?: model.getFormAnimationHandler().getCurrentSource() ?: return
            val nframe = useOnionSkin?.getFrame() ?: handler.getFormAnimationSet().getFrameSteppedFrame()
            try {
                val cWarpDeformerForm = handler.getFormAnimationSet().getFormAt(cdeformer.guid, nframe, true)
                cWarpDeformerForm?.blend(cdeformer.interpolatedForm, 1.0f)
                cWarpDeformerForm?.postBlend()
                cdeformer.setLocalAnimatedForm(cWarpDeformerForm)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Raises up to three independent hints about export clipping masks: references to masks that
     * no longer exist, masks that are hidden or sit under a sketch part, and masks for which
     * getCanOutsideInAllHierarchy is true. Each message names the first offending item and, when
     * there are several, the count. The action of every hint selects the problem clippers.
     */
    fun showClippingWarnings(cmodel: CModel, selectionState: ModelingSelectionState) {
        val exportMaskSrc = cmodel.source.getExportClippers()
        val selectClippers: (Any?) -> Unit = { selectProblemClippers(cmodel, selectionState) }
        val maskValueOutE = ClippingAnalyzer.getMissingMaskReferences(cmodel.source)
        // Empty when no reference is missing; in that case it is never formatted into a message.
        val maskListOutsiderSrc = (if (maskValueOutE.isNotEmpty()) {
            maskValueOutE.first().id.idString
        } else {
            ""
        })

        // alert if referenced masks were deleted
        if (maskValueOutE.size == 1) {
            // One message key is used for a single missing reference, and another takes the first
            // id plus the count.
            selectionState.getModelingView()?.let { view ->
                val msg = String.format(Localizer.getText("CUB3-2731"), maskListOutsiderSrc)
                view.showHintWithFunc(msg, 1.0f, "MaskDeleted", selectClippers)
            }
        } else if (maskValueOutE.size > 1) {
            selectionState.getModelingView()?.let { view ->
                val msg = String.format(Localizer.getText("CUB3-2732"), maskListOutsiderSrc, maskValueOutE.size)
                view.showHintWithFunc(msg, 1.0f, "MaskDeleted", selectClippers)
            }
        }
        // alert if a mask is hidden or placed under a sketch part
        if (exportMaskSrc.any { maskSrc -> !maskSrc.isVisibleInHierarchy() || maskSrc.getAllParents().any { parent -> parent.isSketch } }) {
            // Filtered with the same predicate as the any() check above, so the list is non-empty
            // and first() succeeds.
            val list = exportMaskSrc.filter { m ->
                !m.isVisibleInHierarchy() || m.getAllParents().any { pp -> pp.isSketch }
            }
            val maskListSrc = list.first().id.idString
            val maskCnt = list.size.toString()

            selectionState.getModelingView()?.let { view ->
                val warningMsg = Localizer.getText(if (list.size == 1) "CUB3-2019" else "CUB3-2020")
                val msg = if (list.size == 1) {
                    String.format(warningMsg, maskListSrc)
                } else {
                    String.format(warningMsg, maskListSrc, maskCnt)
                }
                view.showHintWithFunc(msg, 1.0f, "MaskUnvisible", selectClippers)
            }
        }
        // alert if outside mask disabled
        if (exportMaskSrc.any { maskSrc -> maskSrc.getCanOutsideInAllHierarchy() }) {
            // Same pattern as the hidden-mask hint: first id, and the count only when there are
            // several masks.
            val list = exportMaskSrc.filter { maskSrc -> maskSrc.getCanOutsideInAllHierarchy() }
            val maskListSrc = list.first().id.idString

            val maskCnt = list.size.toString()

            selectionState.getModelingView()?.let { view ->
                val warningMsg = when (list.size) {
                    1 -> {
                        Localizer.getText("CUB3-2021")
                    }
                    else -> {
                        Localizer.getText("CUB3-2022")
                    }
                }
                val msg = if (list.size == 1) {
                    String.format(warningMsg, maskListSrc)
                } else {
                    String.format(warningMsg, maskListSrc, maskCnt)
                }
                view.showHintWithFunc(msg, 1.0f, "MaskKeyformLost", selectClippers)
            }
        }
    }

    /** Selects the clipping masks that have a problem (the warnings' "select" link). */
    fun reselectMaskSources(cmodel: CModel, selectionState: ModelingSelectionState) =
        selectProblemClippers(cmodel, selectionState)

    /**
     * Replaces the main edit mode's selection with ClippingAnalyzer's problem clippers. With no
     * problems, or no selector, the current selection is left as it is.
     */
    private fun selectProblemClippers(cmodel: CModel, selectionState: ModelingSelectionState) {
        val list = ClippingAnalyzer.getProblemClippers(cmodel.source)
        val selector = selectionState.getMainEditMode()?.selector
        if (selector != null) {
            if (list.size > 0) {
                selector.clearSelection()
                list.forEach { source ->
                    selector.addSelected(source)
                }
            }
        }
    }

    /**
     * For each feature the model's target version does not support, shows a hint if the model uses
     * that feature, with the target version dialog button as its action. The morph target
     * enhancement check runs only when basic morph targets are supported or unused, so at most one
     * morph target hint appears.
     */
    fun showTargetVersionWarnings(cmodel: CModel, selectionState: ModelingSelectionState) {
        val source = cmodel.source
        val targetVersion = cmodel.source.getTargetVersion()
        if (!ACDrawableSource.isInvertMaskSupported(targetVersion)) {
            showUnsupportedHint(selectionState, source, source.containInvertClippingObject(),
                formatUnsupportedMessage(Localizer.getText("CUB3-2441")), "InvertMaskNotSupported")
        }
        if (!CArtPath.isArtPathSupported(targetVersion)) {
            showUnsupportedHint(selectionState, source, source.containArtPath(),
                formatUnsupportedMessage(Localizer.getText("CUB3-2248")), "ArtPathNotSupported")
        }
        var containsMorphTarget = false
        if (!ACParameterControllableSource.isMorphTargetSupported(targetVersion)) {
            containsMorphTarget = source.containMorphTarget()
            showUnsupportedHint(selectionState, source, containsMorphTarget,
                formatUnsupportedMessage(Localizer.getText("CUB3-3124")), "MorphTargetNotSupported")
        }
        if (!containsMorphTarget && !ACParameterControllableSource.isMorphTargetEnhancementSupported(targetVersion)) {
            showUnsupportedHint(selectionState, source, source.containMorphTargetEnhancement(),
                MorphTargetUtils.getEnhancementNotSupportedMessage(), MorphTargetUtils.getEnhancementNotSupportedKey())
        }
        if (!ACParameterControllableSource.isMultiplyColorSupported(targetVersion)) {
            showUnsupportedHint(selectionState, source, source.containMultiplyColor(),
                formatUnsupportedMessage(Localizer.getText("CUB3-3125")), "MultiplyColorNotSupported")
        }
        if (!ACParameterControllableSource.isScreenColorSupported(targetVersion)) {
            showUnsupportedHint(selectionState, source, source.containScreenColor(),
                formatUnsupportedMessage(Localizer.getText("CUB3-3126")), "ScreenColorNotSupported")
        }
        if (!CModel.isMotionSyncSupported(targetVersion)) {
            showUnsupportedHint(selectionState, source, source.containMotionSyncSetting(),
                formatUnsupportedMessage(Localizer.getText("CUB3-3467")), "MotionSyncNotSupported")
        }
        if (!ACDrawableSource.isBlendModeSupported(targetVersion)) {
            showUnsupportedHint(selectionState, source, source.containAdvancedBlend(),
                formatUnsupportedMessage(Localizer.getText("CUB3-2075")), "BlendModeNotSupported")
        }
        if (!CPartSource.isOffscreenRenderingSupported(targetVersion)) {
            showUnsupportedHint(selectionState, source, source.containOffscreenRendering(),
                formatUnsupportedMessage(Localizer.getText("CUB3-4195")), "OffscreenRenderingNotSupported")
        }
        if (!CAliasSource.isAliasSupported(targetVersion)) {
            showUnsupportedHint(selectionState, source, source.containAlias(),
                formatUnsupportedMessage(Localizer.getText("CUB3-4194")), "AliasNotSupported")
        }
    }

    private fun createTargetVersionButton(source: CModelSource): GButtonEntity {
        return TargetVersionDialog.createButton(source)
    }

    /**
     * Does nothing unless the feature is used; only then is the button created and its function
     * passed to the hint keyed by hintKey.
     */
    private fun showUnsupportedHint(
        selectionState: ModelingSelectionState,
        source: CModelSource,
        contains: Boolean,
        message: String,
        hintKey: String
    ) {
        if (contains) {
            val button = createTargetVersionButton(source)
            selectionState.getModelingView()?.let { view ->
                val msg = String.format(message)
                view.showHintWithFunc(msg, 1.0f, hintKey, button.getFunc())
            }
        }
    }

    /**
     * Inserts the feature name into one shared localized template.
     */
    private fun formatUnsupportedMessage(featureName: String): String {
        return String.format(Localizer.getText("CUB3-3254"), featureName)
    }

    private fun showConflictPolygons(cmodel: CModel, selectionState: ModelingSelectionState) {
        val view = selectionState.getModelingView() ?: return
        ConflictPolygonHint.show(cmodel, view)
    }

    /**
     * Shown only in form animation views, and only when form animation is not applied to this
     * model.
     */
    private fun showFormAnimationHint(cmodel: CModel, ce: CEViewContext?, selectionState: ModelingSelectionState) {
        if (ce is CEViewContext_FormAnimationView && !FormAnimationHelper.isApplied(ce, cmodel)) {
            selectionState.getModelingView()?.showHint(Localizer.getText("CUB3-2593"), 1.0f, "FormAnimationNotApplied")
        }
    }

    /**
     * Shown on the context itself rather than through selectionState's modeling view, whenever the
     * canvas setting hides the selected state.
     */
    private fun showHideSelectedHint(ce: CEViewContext?) {
        if (AppSetting.canvas.hideSelectedState) {
            val hideSelectButton = createHideSelectedButton()

            val msg = Localizer.getText("CUB3-2893")

            ce?.showHintWithFunc(msg, 1.0F, "HideSelectedState", hideSelectButton.getFunc())
        }
    }

    /**
     * Skipped entirely when the target version lacks blend mode support. Otherwise it collects
     * objects whose render target is missing, and the hint action replaces the selection with
     * their sources.
     */
    private fun showBlendModeWarning(cmodel: CModel, selectionState: ModelingSelectionState) {
        if (!ACDrawableSource.isBlendModeSupported(cmodel.source.getTargetVersion())) {
            return
        }

        val targetObjects = cmodel.getAllObjects().filter { a -> a.isRenderTargetMissing() }
        if (targetObjects.isNotEmpty()) {
            val selectTargets: (Any?) -> Unit = {
                selectionState.getMainEditMode()?.selector?.let { selector ->
                    selector.clearSelection()
                    targetObjects.forEach { obj -> selector.addSelected(obj.source) }
                }
            }
            val msg = if (targetObjects.size == 1) {
                String.format(Localizer.getText("CUB3-4276"), targetObjects.first().id.idString)
            } else {
                String.format(Localizer.getText("CUB3-4277"), targetObjects.first().id.idString, targetObjects.size)
            }
            selectionState.getModelingView()?.let { view ->
                view.showHintWithFunc(msg, 1.0f, "UnintendedBlendModeVisualize", selectTargets)
            }
        }
    }

    /**
     * Shown while the modeling view's current edit mode is in mirror editing.
     */
    private fun showMirrorEditingHint(selectionState: ModelingSelectionState) {
        if (MeshSymmetry.isMirrorEditing(selectionState.getModelingView()?.getCurrentEditMode())) {
            selectionState.getModelingView()
                ?.showHint(Localizer.getText("CUB3-3255"), 0.2f, "isMirrorEditing")
        }
    }

    /**
     * With a modeling view present, refreshes handles, status and selection overlays on every
     * update.
     */
    fun refreshViewOverlays(selectionState: ModelingSelectionState) {
        selectionState.getModelingView()?.let { view ->
            ViewAction.Overlays.refreshHandles(view)
            ViewAction.Overlays.refreshStatus(view)
            ViewAction.Overlays.refreshSelection(view)
        }
    }

    private fun createHideSelectedButton(): GButtonEntity {

        val selectButton = GButtonEntity().apply {
            setOnAction {
                // Do nothing
            }
        }

        return selectButton
    }




    /**
     * Only the first point-to-art-mesh extension of each path is used. Its map from point index to
     * triangle position is applied point by point after the path's post-affected form is prepared.
     */
    private fun applyArtPathPointsToArtMeshes(selectionState: ModelingSelectionState, cmodel: CModel) {
        if (selectionState.isProfiling()) {
            Profiler.start("    update model : update applyArtPathPointToArtMesh")
        }

        try {
            cmodel.getAllArtPaths().forEach { artPath ->
                val gsource = artPath.source
                val pointToMeshExtensions = gsource.getExtensions().filterIsInstance<CArtPathPointToArtMeshExtension>()
                pointToMeshExtensions.firstOrNull()?.let { pointToMeshExtension ->
                    artPath.preparePostAffectedForm()
                    val koko = pointToMeshExtension.getArtPathPointToPointInTriangle().toMap()
                    koko.forEach { pointIndex, pointInTriangle -> updateControlPoint(cmodel, artPath, pointIndex, pointInTriangle) }
                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (selectionState.isProfiling()) {
            Profiler.end("    update model : update artPath_for_skinning", 1, 10)
        }
    }

    /**
     * Each point for which applyPointInTriangle returns false logs a warning, so one path can log
     * once per failing point.
     */
    private fun updateControlPoint(cmodel: CModel, artPath: CArtPath, pointIndex: Any?, pointInTriangle: Any?) {
        // 対象のArtMeshが見つからない場合は警告する
        if (!artPath.applyPointInTriangle(cmodel, pointIndex, pointInTriangle)) {
            warnArtPathTargetMissing(artPath.source)
        }
    }

    /**
     * Returns an alpha factor that dims objects unrelated to the current selection. It returns 1
     * without a document or when highlighting is suppressed. In modeling mode with
     * highLightDeformerChild on, it returns 1 when nothing is selected, the drawable is selected,
     * no deformer is selected, its target deformer is selected, or a parent deformer is
     * highlighted, and 0.2 otherwise. In mesh edit mode it returns 0.1 for objects not being
     * edited, 1 for art meshes with active edit data, and 0.4 otherwise.
     */
    private fun calcHighlightAlpha(drawable: ACDrawable, selectionState: ModelingSelectionState, useHighlight: CModelingDocument?): Float {
        if (useHighlight == null) {
            return 1.0f
        }
        if (selectionState.isHighlightSuppressed()) {
            return 1.0f
        }

        if (useHighlight.getCurrentEditMode() == useHighlight.getEditMode_modeling()) {
            if (!AppSetting.developer.highLightDeformerChild) {
                return 1.0f
            }
            val selectedObjects = selectionState.getSelectedObjects()
            if (selectedObjects.size == 0) {
                return 1.0f
            }
            if (selectedObjects.any { it.guid == drawable.guid }) {
                return 1.0f
            }
            // Only art meshes and art paths carry a target deformer here; any other drawable trips
            // the assertion and uses null.
            val targetDeformerGuid = when (drawable) {
                is CArtMesh -> drawable.getTargetDeformerGuid()
                is CArtPath -> drawable.getTargetDeformerGuid()
                else -> {
                    assert(false)
                    null
                }
            }
            if (selectionState.getSelectedDeformers().size == 0) {
                return 1.0f
            }
            if (selectionState.getSelectedDeformers().any { it.guid == targetDeformerGuid }) {
                return 1.0f
            }
            // 選択中のデフォーマの子であれば強調表示する
            return if (drawable.source.getAllParentDeformers().any { selectionState.getHighlightDeformerGuids().contains(it.guid) }) 1.0f else 0.2f
        }

        if (useHighlight.getCurrentEditMode() == useHighlight.getEditMode_meshEdit()) {
            if (!useHighlight.getEditMode_meshEdit().isEditing(drawable.id)) {
                return 0.1f
            }
            if (drawable is CArtMesh) {
                val editData = useHighlight.getEditMode_meshEdit().getEditDataFor(drawable.source)
                return if (editData?.isActive() ?: false) 1.0f else 0.4f
            }
            return 0.4f
        }

        return 1.0f
    }

    /**
     * Walks up the parents, checking part visibility and jumping through aliases; chainCount
     * indexes the alias chain from its innermost entry. When the walk reaches the object the
     * innermost alias references, it continues from that alias one level out, or ends as visible
     * if the alias renders offscreen. Example: mesh M in part P, with alias A referencing P and
     * chain [A]: M's parent P is checked, then at P the walk moves to A and checks A's parents
     * instead of P's.
     */
    private fun isEntityVisibleInChain(target: GEntity, selectionState: ModelingSelectionState, chainCount: Int): Boolean {
        if (chainCount > 0) {
            val alias = selectionState.getAliasChain()[chainCount - 1]
            if (target == alias.getReferenceObject()) {
                return if (alias.source.getUseOffscreen()) {
                    true // オフスクリーン描画のエイリアスが途中経過にある場合は、数珠つなぎ先のパーツが不可視でも描画する
                } else {
                    isEntityVisibleInChain(alias, selectionState, chainCount - 1)
                }
            }
        }

        // An entity without a parent ends the walk as visible, and an offscreen part ends it as
        // visible without its own visibility being checked.
        val parent = target.getParentEntity() ?: return true
        var opacityValue = true

        if (parent is CPart) {
            if (parent.source.getUseOffscreen()) {
                return true
            }
            opacityValue = parent.source.isVisible()
        }

        return opacityValue && isEntityVisibleInChain(parent, selectionState, chainCount)
    }

    /**
     * Same walk as isEntityVisibleInChain, multiplying the partsOpacity of each part ancestor.
     * Example: a mesh in part P (0.5) inside part Q (0.8) with no aliases gives 0.4. An offscreen
     * part returns 1 for itself and everything above it.
     */
    private fun calcOpacityChain(target: GEntity, selectionState: ModelingSelectionState, chainCount: Int): Float {
        if (chainCount > 0) {
            val alias = selectionState.getAliasChain()[chainCount - 1]
            if (target == alias.getReferenceObject()) {
                return if (alias.source.getUseOffscreen()) {
                    1.0f // オフスクリーン描画のエイリアスが途中経過にある場合は、数珠つなぎ先のパーツ不透明度を無視する
                } else {
                    calcOpacityChain(alias, selectionState, chainCount - 1)
                }
            }
        }

        val parent = target.getParentEntity() ?: return 1.0f
        var opacityValue = 1.0f

        if (parent is CPart) {
            if (parent.source.getUseOffscreen()) {
                return 1.0f
            }
            opacityValue = parent.partsOpacity
        }

        return opacityValue * calcOpacityChain(parent, selectionState, chainCount)
    }

    /**
     * For these render types, baseColor RGB is multiplied by its alpha below (premultiplied); all
     * other types keep straight alpha.
     */
    private fun isStandardRenderType(renderType: RenderType): Boolean {
        return renderType == RenderType.NORMAL || renderType == RenderType.ART_PATH || renderType == RenderType.ART_PATH_ILLEGAL || renderType == RenderType.ONION_SKIN_FOR_MODELING
    }

    /**
     * Writes baseColor, multiplyColor and screenColor for an art path into its current material at
     * the current render target index. Final alpha is the product of clamped form opacity, own
     * visibility, the target deformer's total opacity, chain opacity, chain visibility (only when
     * synced with part visibility) and highlight alpha.
     */
    private fun updateArtPathAppearance(artPath: CArtPath, cmodel: CModel, selectionState: ModelingSelectionState, useHighlight: CModelingDocument?) {
        val gsource = artPath.source
        val artPathForm = artPath.calculatedForm
        val visibleAlpha = if (gsource.isVisible()) 1.0f else 0.0f

        // Opacity
        val opacityClamped = artPathForm.getOpacity().coerceIn(0.0f, 1.0f)

        val syncWithPartSourceVisibility = cmodel.getSyncWithPartSourceVisibility()
        val chainAlpha = if (syncWithPartSourceVisibility && !isEntityVisibleInChain(artPath, selectionState, selectionState.getAliasChain().size)) 0.0f else 1.0f
        val chainOpacity = calcOpacityChain(artPath, selectionState, selectionState.getAliasChain().size)

        val relatedDeformer = cmodel.getDeformer(artPath.getTargetDeformerGuid())
        val deformerMultAlpha = relatedDeformer?.getCalculatedTotalOpacity() ?: 1.0f
        // Without a target deformer, opacity 1 and the CFloatColor default colours are used in
        // place of the totals.
        val deformMultColor = relatedDeformer?.getCalculatedTotalMultiplyColor() ?: CFloatColor.defaultMultiplyColor()
        val deformScreenColor = relatedDeformer?.getCalculatedTotalScreenColor() ?: CFloatColor.defaultScreenColor()

        val finalAlpha = opacityClamped * visibleAlpha * deformerMultAlpha * chainOpacity * chainAlpha * calcHighlightAlpha(artPath, selectionState, useHighlight)

        val baseColor = cmodel.getBaseColor().toGVector4()

        // Form multiply colour is multiplied by the deformer total per RGB channel, screen colours
        // combine as a + b - a*b, and both results are clamped. Example: multiply R 0.5 with a
        // deformer total of 0.5 gives 0.25.
        val partMultColor = CFloatColor(artPathForm.getMultiplyColor())
        partMultColor.setR(partMultColor.getR() * deformMultColor.getR())
        partMultColor.setG(partMultColor.getG() * deformMultColor.getG())
        partMultColor.setB(partMultColor.getB() * deformMultColor.getB())

        val partScreenColor = CFloatColor(artPathForm.getScreenColor())
        partScreenColor.setR(partScreenColor.getR() + deformScreenColor.getR() - partScreenColor.getR() * deformScreenColor.getR())
        partScreenColor.setG(partScreenColor.getG() + deformScreenColor.getG() - partScreenColor.getG() * deformScreenColor.getG())
        partScreenColor.setB(partScreenColor.getB() + deformScreenColor.getB() - partScreenColor.getB() * deformScreenColor.getB())

        partMultColor.clamp()
        partScreenColor.clamp()

        // Example: model base colour (1,1,1,1) with final alpha 0.5 becomes (0.5,0.5,0.5,0.5) for
        // standard render types and (1,1,1,0.5) otherwise.
        val baseCol = GVector4(baseColor.getR(), baseColor.getG(), baseColor.getB(), baseColor.getA() * finalAlpha)
        if (isStandardRenderType(cmodel.getRenderType())) {
            baseCol.setR(baseCol.getR() * baseCol.getA())
            baseCol.setG(baseCol.getG() * baseCol.getA())
            baseCol.setB(baseCol.getB() * baseCol.getA())
        }

        val mat = artPath.getMeshRenderer().getCurMaterial()

        mat.setVector4("baseColor", baseCol, selectionState.getRenderTargetIndex())
        mat.setVector4("multiplyColor", partMultColor.toGVector4RGB(), selectionState.getRenderTargetIndex())
        mat.setVector4("screenColor", partScreenColor.toGVector4RGB(), selectionState.getRenderTargetIndex())

        // The path's geometry appearance is refreshed only for the main target (null index); alias
        // passes only write colours.
        if (selectionState.getRenderTargetIndex() == null) {
            ArtPathAppearance.update(artPath, cmodel)
        }
    }

    /**
     * Same colour logic as the art path version, with the texture state's blend colour multiplied
     * into the base colour. On the main target only, it also enables the renderer and either
     * uploads positions or subdivides.
     */
    private fun updateArtMeshAppearance(artMesh: CArtMesh, cmodel: CModel, selectionState: ModelingSelectionState, useHighlight: CModelingDocument?) {
        val gsource = artMesh.source
        val artMeshForm = artMesh.calculatedForm
        val visibleAlpha = if (artMesh.source.isVisible()) 1.0f else 0.0f

        // Opacity
        val opacityClamped = artMeshForm.getOpacity().coerceIn(0.0f, 1.0f)

        val syncWithPartSourceVisibility = cmodel.getSyncWithPartSourceVisibility()
        val chainAlpha = if (syncWithPartSourceVisibility && !isEntityVisibleInChain(artMesh, selectionState, selectionState.getAliasChain().size)) 0.0f else 1.0f
        val chainOpacity = calcOpacityChain(artMesh, selectionState, selectionState.getAliasChain().size)

        val relatedDeformer = cmodel.getDeformer(artMesh.getTargetDeformerGuid())
        val deformerMultAlpha = relatedDeformer?.getCalculatedTotalOpacity() ?: 1.0f
        val deformMultColor = relatedDeformer?.getCalculatedTotalMultiplyColor() ?: CFloatColor.defaultMultiplyColor()
        val deformScreenColor = relatedDeformer?.getCalculatedTotalScreenColor() ?: CFloatColor.defaultScreenColor()

        val highlightAlpha = calcHighlightAlpha(artMesh, selectionState, useHighlight)
        // localAlpha leaves out chain opacity and highlight, so a mesh dimmed or hidden through
        // its parents keeps its renderer enabled. Zero own opacity, own visibility or deformer
        // opacity disables it, except for clippers.
        val localAlpha = opacityClamped * visibleAlpha * deformerMultAlpha
        val finalAlpha = localAlpha * chainOpacity * chainAlpha * highlightAlpha

        val baseColor = cmodel.getBaseColor().toGVector4()

        val partMultColor = CFloatColor(artMeshForm.getMultiplyColor())
        partMultColor.setR(partMultColor.getR() * deformMultColor.getR())
        partMultColor.setG(partMultColor.getG() * deformMultColor.getG())
        partMultColor.setB(partMultColor.getB() * deformMultColor.getB())

        val partScreenColor = CFloatColor(artMeshForm.getScreenColor())
        partScreenColor.setR(partScreenColor.getR() + deformScreenColor.getR() - partScreenColor.getR() * deformScreenColor.getR())
        partScreenColor.setG(partScreenColor.getG() + deformScreenColor.getG() - partScreenColor.getG() * deformScreenColor.getG())
        partScreenColor.setB(partScreenColor.getB() + deformScreenColor.getB() - partScreenColor.getB() * deformScreenColor.getB())

        partMultColor.clamp()
        partScreenColor.clamp()

        val textureBlendColor = when (gsource.getTextureState()) {
            TextureState.MODEL_IMAGE, TextureState.TEXTURE_ATLAS -> gsource.getTextureState().getBlendColor()
            else -> gsource.getTextureState().getBlendColor()
        }
        // The blend colour is read as a four-element RGBA array, and its alpha scales the final
        // base alpha.
        val fakeAlpha = textureBlendColor[3]
        val baseCol = GVector4(
            textureBlendColor[0] * baseColor.getR(),
            textureBlendColor[1] * baseColor.getG(),
            textureBlendColor[2] * baseColor.getB(),
            fakeAlpha * baseColor.getA() * finalAlpha)

        if (isStandardRenderType(cmodel.getRenderType())) {
            baseCol.setR(baseCol.getR() * baseCol.getA())
            baseCol.setG(baseCol.getG() * baseCol.getA())
            baseCol.setB(baseCol.getB() * baseCol.getA())
        }

        val mat = artMesh.getMeshRenderer().getCurMaterial()
        mat.setVector4("baseColor", baseCol, selectionState.getRenderTargetIndex())
        mat.setVector4("multiplyColor", partMultColor.toGVector4RGB(), selectionState.getRenderTargetIndex())
        mat.setVector4("screenColor", partScreenColor.toGVector4RGB(), selectionState.getRenderTargetIndex())
        if (selectionState.getRenderTargetIndex() == null) {
            artMesh.getMeshRenderer().setEnabled(localAlpha > 0 || artMesh.isClipper())

            val mesh = artMesh.getMeshContainer().getMesh()!!
            // Subdivision needs three switches: selectionState's flag, the model's flag, and a
            // subdivision extension on the source. The first such extension's division count is
            // used.
            val canSubdivision = selectionState.isSubdivisionEnabled() &&
                                 cmodel.getSubDivisionEnabled() &&
                                 CSubdivisionExtension.hasSubdivision(gsource)

            if (canSubdivision) {
                try {
                    val subdivision = gsource.getExtensions()
                        .filterIsInstance<CSubdivisionExtension>()
                        .first()
                    SubdivisionUtils.subdivide(gsource, artMesh, artMeshForm, mesh,
                        subdivision.getSubDivideDiv())
                    // Preview is enabled only for a mesh selected in the main modeling selector
                    // while preview of the selected subdivision is on.
                    val modeling = useHighlight?.getCurrentEditMode()?.selector as? CModelingSelector_Main
                    if (selectionState.isPreviewSelectedSubdivision() && modeling?.isSelected(artMesh.guid) == true) {
                        SubdivisionUtils.enableSubdivisionPreview(artMesh)
                    } else {
                        SubdivisionUtils.disableSubdivisionPreview(artMesh)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            } else {
                SubdivisionUtils.disableSubdivisionPreview(artMesh)
                // Without subdivision, the form positions go to the mesh: a new array when the
                // sizes differ, an in-place copy otherwise. The positions buffer is then marked
                // dirty.
                if (mesh.getPositions().size != artMeshForm.getPositions().size) {
                    mesh.setPositions(artMeshForm.getPositions().copyOf())
                } else {
                    System.arraycopy(
                        artMeshForm.getPositions(),
                        0,
                        artMesh.getMeshContainer().getMesh()!!.getPositions(),
                        0,
                        artMeshForm.getPositions().size)
                }
                artMesh.getMeshContainer().getMesh()!!.getPositionsBuffer().markDirty()
            }
        }
    }

    /**
     * Parts take colours from their own form only, without deformer totals, and chainOpacity also
     * multiplies in the part's own partsOpacity. On the main target the group renderer is enabled
     * by local alpha, and Z is set to relative draw order times Z offset, even when the offset is
     * zero.
     */
    private fun updatePartAppearance(cpart: CPart, cmodel: CModel, selectionState: ModelingSelectionState, useHighlight: CModelingDocument?) {
        val rendererGroup = cpart.getRenderer() as? GGroupRenderer
        val cPartForm = cpart.calculatedForm
        val visibleAlpha = if (cpart.source.isVisible()) 1.0f else 0.0f

        // Opacity
        val opacityClamped = cpart.calculatedForm.getOpacity().coerceIn(0.0f, 1.0f)

        val syncWithPartSourceVisibility = cmodel.getSyncWithPartSourceVisibility()
        val chainAlpha = if (syncWithPartSourceVisibility && !isEntityVisibleInChain(cpart, selectionState, selectionState.getAliasChain().size)) 0.0f else 1.0f
        val chainOpacity = calcOpacityChain(cpart, selectionState, selectionState.getAliasChain().size) * cpart.partsOpacity

        val localAlpha = opacityClamped * visibleAlpha
        val finalOpacity = localAlpha * chainAlpha * chainOpacity

        val baseColor = cmodel.getBaseColor().toGVector4()
        val multiplyColor = cPartForm.getMultiplyColor().toGVector4RGB()
        val screenColor = cPartForm.getScreenColor().toGVector4RGB()

        val baseAlphaColor = GVector4(baseColor.getR(), baseColor.getG(), baseColor.getB(), baseColor.getA() * finalOpacity)
        if (isStandardRenderType(cmodel.getRenderType())) {
            baseAlphaColor.setR(baseAlphaColor.getR() * baseAlphaColor.getA())
            baseAlphaColor.setG(baseAlphaColor.getG() * baseAlphaColor.getA())
            baseAlphaColor.setB(baseAlphaColor.getB() * baseAlphaColor.getA())
        }

        val mat = rendererGroup?.getCurMaterial()
        mat?.setVector4("baseColor", baseAlphaColor, selectionState.getRenderTargetIndex())
        mat?.setVector4("multiplyColor", multiplyColor, selectionState.getRenderTargetIndex())
        mat?.setVector4("screenColor", screenColor, selectionState.getRenderTargetIndex())

        if (selectionState.getRenderTargetIndex() == null) {
            rendererGroup?.setEnabled(localAlpha > 0)
            cpart.getTransform().getPosition().setZ(cpart.getRelativeDrawOrder() * cmodel.getZ_offset())
        }

    }

    private fun updateAliasAppearance(alias: CAlias, cmodel: CModel, selectionState: ModelingSelectionState, useHighlight: CModelingDocument?) {
        val aliasSource = alias.source
        val aliasForm = alias.calculatedForm
        val visibleAlpha = if (aliasSource.isVisible()) 1.0f else 0.0f

        // Opacity
        val opacityClamped = if (aliasSource.getUseOffscreen()) {
            aliasForm.getOpacity().coerceIn(0.0f, 1.0f)
        } else {
            1.0f
        }
        val syncWithPartSourceVisibility = cmodel.getSyncWithPartSourceVisibility()
        val chainAlpha = if (syncWithPartSourceVisibility && !isEntityVisibleInChain(alias, selectionState, selectionState.getAliasChain().size)) 0.0f else 1.0f

        val chainOpacity = calcOpacityChain(alias, selectionState, selectionState.getAliasChain().size)

        val localAlpha = opacityClamped * visibleAlpha
        val finalAlpha = localAlpha * chainOpacity * chainAlpha

        val baseColor = cmodel.getBaseColor().toGVector4()
        val multiplyColor = CFloatColor(aliasForm.getMultiplyColor()).toGVector4RGB()
        val screenColor = CFloatColor(aliasForm.getScreenColor()).toGVector4RGB()

        val baseCol = GVector4(baseColor.getR(), baseColor.getG(), baseColor.getB(), baseColor.getA() * finalAlpha)
        if (isStandardRenderType(cmodel.getRenderType())) {
            baseCol.setR(baseCol.getR() * baseCol.getA())
            baseCol.setG(baseCol.getG() * baseCol.getA())
            baseCol.setB(baseCol.getB() * baseCol.getA())
        }

        val renderer = alias.getRenderer()
        val mat = renderer?.getCurMaterial()
        mat?.setVector4("baseColor", baseCol, selectionState.getRenderTargetIndex())
        mat?.setVector4("multiplyColor", multiplyColor, selectionState.getRenderTargetIndex())
        mat?.setVector4("screenColor", screenColor, selectionState.getRenderTargetIndex())
        if (selectionState.getRenderTargetIndex() == null) {
            alias.getRenderer()?.setEnabled(localAlpha > 0)
        }

        val ar = alias.getRenderer()
        if (ar != null) {
            // For an enabled alias whose source is not circulated, the referenced object's
            // appearance is computed again under a render target index obtained from
            // AliasRenderTargets. That index is recorded as used so its material values survive
            // the cleanup in updateAppearance.
            if (ar.getEnabled() && !alias.source.getCirculated()) {
                val ref = cmodel.getObject(alias.source.getReferenceObjectGuid())
                val nowindex = selectionState.getRenderTargetIndex()
                val aliasAnimatedForm = AliasRenderTargets.obtainIndex(alias, nowindex)
                selectionState.getUsedRenderTargetIndices().add(aliasAnimatedForm)
                selectionState.setRenderTargetIndex(aliasAnimatedForm)
                selectionState.getAliasChain().add(alias)
                updateEntityAppearance(cmodel, selectionState, useHighlight, ref)
                // The previous index and chain are restored after the recursion, so later siblings
                // see the outer render target and alias chain.
                selectionState.setRenderTargetIndex(nowindex)
                selectionState.getAliasChain().removeLast()
            }
        }

    }

    /**
     * Dispatches by type. A part is updated and then every child is passed back through this
     * method, whatever its visibility, so nested aliases in a referenced part recurse too. Other
     * entity types and null are ignored.
     */
    private fun updateEntityAppearance(cmodel: CModel, selectionState: ModelingSelectionState, useHighlight: CModelingDocument?, entity: GEntity?) {
        when (entity) {
            is CArtPath -> updateArtPathAppearance(entity, cmodel, selectionState, useHighlight)
            is CArtMesh -> updateArtMeshAppearance(entity, cmodel, selectionState, useHighlight)
            is CPart -> {
                updatePartAppearance(entity, cmodel, selectionState, useHighlight)
                // 必ずすべて流してしまう。
                entity.getChildren().forEach { child -> updateEntityAppearance(cmodel, selectionState, useHighlight, child) }
            }
            is CAlias -> updateAliasAppearance(entity, cmodel, selectionState, useHighlight)
        }
    }
}
