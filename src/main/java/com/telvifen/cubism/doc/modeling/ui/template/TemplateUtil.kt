/*
 * Copies a template model's mesh setup onto a destination model, and also supplies the wheel and
 * zoom-step helpers used by the template view. runWithFlag marks the host busy, then applyTemplate
 * and applyTemplateData build a TemplateEditContext and hand it to applyTemplateWithUndo. That
 * method runs fixed stages in order: top deformer transform, deformer parents, part parents,
 * per-pair keyform grids and morph targets, clipping settings, morph target baking and orphan
 * deformer removal. Each TemplatePair links a template mesh guid to a destination mesh guid, and
 * the context's paramMap, deformerMap and partMap translate template guids into destination ones.
 * The stages that take the GroupUndo record into the single group created by context.newUndo().
 */
package com.telvifen.cubism.doc.modeling.ui.template

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.meshGenerator.warp.MeshWarpTransform
import com.telvifen.cubism.doc.model.io.json.validation.ParameterIdChecker
import com.telvifen.cubism.doc.model.morphTarget.KeyFormMorphTarget
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetBlendWeightConstraint
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.modeling.ui.template.settings.ClippingSettings
import com.telvifen.cubism.doc.modeling.ui.template.settings.ApplyOrder
import com.telvifen.cubism.doc.modeling.ui.template.meshBake.MorphTargetBaker
import com.telvifen.cubism.doc.modeling.ui.template.meshBake.TemplateEditContext
import com.telvifen.cubism.doc.modeling.ui.template.pair.TemplatePair
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CECameraManager
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CAffine
import com.telvifen.type.CollectionUtil
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPartGuid
import com.telvifen.undo.GroupUndo
import com.telvifen.util.DebugUtil
import com.telvifen.util.MathUtil
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.log.AppLogger
import jp.lanlanex.util.TimeLogger
import java.awt.event.MouseWheelEvent

/**
 * Holds no per-host state; lastConversionError is the only mutable field, and every call shares it
 * for as long as the object lives.
 */
object TemplateUtil {

    /** ズームステップ配列 */
    val ZOOM_STEPS = doubleArrayOf(
        0.02,
        0.05,
        0.1,
        0.25,
        0.5,
        0.75,
        1.0,
        1.5,
        2.0,
        3.0,
        4.0,
        8.0,
        16.0,
        32.0
    )

    /** 前回の適用エラー（抑制用） */
    private var lastConversionError: String? = null

    /**
     * テンプレートを自動適用する。
     *
     * @param function テンプレート終了後に実行するファンクション
     */
    fun runWithFlag(host: TemplateHost, function: () -> Unit) {
        // isBusy is set before anything else, and the finally clears it whether applyTemplate or
        // function returns or throws; exceptions are not caught here and still reach the caller.
        try {
            host.isBusy = true

            applyTemplate(host)

            // function runs only after applyTemplate returned normally, so a failed apply skips
            // it.
            function()
        } finally {
            host.isBusy = false
        }
    }

    /**テンプレートを適用する。*/
    private fun applyTemplate(host: TemplateHost) {
        if (DebugUtil.isDeveloperMode) {
            TimeLogger.start("apply template auto @TemplateUtil")
        }

        // Verbose checking covers just the duration of applyTemplateData; the finally turns it off
        // again even when that call throws.
        ParameterIdChecker.setVerbose(true)
        try {
            applyTemplateData(host)
        } finally {
            ParameterIdChecker.setVerbose(false)
        }

        if (DebugUtil.isDeveloperMode) {
            TimeLogger.stop("apply template auto @TemplateUtil")
        }
    }

    /**マウスホイールの回転量を補正する。
     * @param event マウスイベント
     */
    fun clampWheelRotation(event: MouseWheelEvent): Int {
        val wheelRotation = event.wheelRotation

        // 3段を超える場合は1段とみなす。
        if (wheelRotation > 3) {
            // Larger rotations collapse to one step rather than being capped at three: 5 gives 1
            // and -7 gives -1, while 2 and -3 pass through unchanged.
            return 1
        } else if (wheelRotation < -3) {
            return -1
        }

        return wheelRotation
    }

    /** ステップ配列から、現在の倍率に隣接する倍率を返す。 */
    fun findAdjacentStep(
        steps: DoubleArray,
        baseScale: Double,
        current: Double,
        direction: Int
    ): Double {
        // Steps must be ascending, and each one is divided by baseScale before it is compared with
        // current. Going up, the scan starts at the top, finds the first step not above current
        // and returns the next one. Going down, it starts at the bottom, finds the first step not
        // below current and returns the previous one. With ZOOM_STEPS, baseScale 1 and current
        // 0.6, up gives 0.75 and down gives 0.5; at exactly 1.0, up gives 1.5 and down gives 0.75.
        // Any direction that is not positive counts as down.
        val length = steps.size

        when {
            direction > 0 -> {
                for (j in length - 1 downTo 0) {
                    if (steps[j] / baseScale <= current) {
                        var rv = j + 1
                        // At the top end the result is pinned to the largest step: current 40
                        // going up matches 32 at the last index and returns 32 again.
                        if (rv >= length) {
                            rv = length - 1
                        }
                        return steps[rv] / baseScale
                    }
                }
            }

            else -> {
                for (j in 0 until length) {
                    if (steps[j] / baseScale >= current) {
                        var rv = j - 1
                        // At the bottom end the result is pinned to the smallest step: current
                        // 0.02 going down matches index 0 and returns 0.02 again.
                        if (rv < 0) {
                            rv = 0
                        }
                        return steps[rv] / baseScale
                    }
                }
            }
        }

        // Reached when no step qualifies: going up from below the smallest step, going down from
        // above the largest, or with an empty array. current is then returned unchanged.
        return current
    }

    /**ズーム補正をかける。*/
    fun clampZoom(baseScale: Double, zoom: Double, direction: Int): Double {
        // Both bounds are divided by baseScale, so they shrink as baseScale grows: with baseScale
        // 4 the maximum is 32 / 4 = 8.
        val scaleMax = ZOOM_STEPS[ZOOM_STEPS.size - 1] / baseScale
        val scaleMin = getMinStepForScale(baseScale)

        // scaleMinが最大倍率を超えている場合、最大倍率を返す
        if (scaleMin > scaleMax) {
            return scaleMax
        }

        // The candidate from CECameraManager.zoomFactor is then held between the two bounds.
        val candidate = CECameraManager.zoomFactor(direction, zoom)
        return MathUtil.clamp(candidate, scaleMin, scaleMax)
    }

    private fun getMinStepForScale(scale: Double): Double {
        // The threshold is 2^-6 times scale, and the lowest step strictly above it, divided by
        // scale, becomes the minimum. With scale 1 the threshold is 0.015625, the step is 0.02 and
        // the minimum is 0.02. With scale 4 the threshold is 0.0625, the step is 0.1 and the
        // minimum is 0.025.
        val threshold = MathUtil.pow(2f, -6f) * scale
        return ZOOM_STEPS.filter { it > threshold }[0] / scale
    }


    private fun applyTemplateData(host: TemplateHost) {
        val context = TemplateEditContext(host)
        // An invalid context stops the apply before any stage runs; the exception passes out
        // through runWithFlag, whose finally still clears isBusy.
        if (!context.isValid) {
            throw IllegalArgumentException("invalid template data")
        }
        applyTemplateWithUndo(context)
    }

    private fun applyTemplateWithUndo(context: TemplateEditContext) {
        context.prepare()

        // One GroupUndo collects the entries of every stage that takes it, starting with the
        // context's own undoable.
        val undo = context.newUndo()
        undo += context.undoable()

        // 上位デフォーマ設定
        applyTopDeformerTransform(context, context.dstTemplate(), undo)

        context.isBusy = false
        // This pair list is passed to the deformer, part and clipping stages; applyMeshesAndParts
        // reads the same list again from the host.
        val pairs = context.host().pairs().pairList

        val dst = context.dstTemplate()
        val src = context.srcTemplate()

        context.isBusy = true
        // パラメータを変更することで、描画できるようにする。
        dst.model.parameterSet.setValuesById(src.model.parameterSet)

        // モデルの描画更新
        ModelUpdater.updateAppearance(
            dst.model, ModelingSelectionState.instance,
            null
        )

        // Deformer parents are set only after the template's parameter values have been copied
        // into the destination and its appearance updated.
        applyDeformerTargets(context, dst, src, pairs, undo)

        context.isBusy = false
        applyPartParents(context, dst, src, pairs, undo)

        context.isBusy = false

        // This stage is given only the context, not the undo group.
        applyMeshesAndParts(context)

        context.isBusy = true
        // Clipping runs after the mesh edits and only copies per-mesh settings between paired
        // meshes.
        applyClippingSettings(context.host().clippingSettings(), pairs, undo)

        context.isBusy = true

        // パラメータを変更することで、描画できるようにする。
        dst.model.parameterSet.setValuesById(src.model.parameterSet)

        // モデルの描画更新
        ModelUpdater.updateAppearance(
            dst.model, ModelingSelectionState.instance,
            null
        )
        // Baking runs only after the destination's parameters have been reset to the template
        // values a second time and its appearance recomputed, after all mesh and clipping edits.
        applyDrawableSettings(dst, undo)

        context.isBusy = false
        // Runs after deformer and part parents have been reassigned, recording into the same
        // group.
        dst.removeOrphanDeformers(undo)

        context.isBusy = false
        // The parameter undo is taken last, from the parameter set that was overwritten with the
        // template's values.
        undo += dst.modelSource.handler.createParameterUndo(dst.model.parameterSet)

        context.isBusy = false
        context.isBusy = true
    }

    private fun applyDrawableSettings(dst: ModelTemplate, undo: GroupUndo) {
        // A new baker is built for each apply and records its changes into the shared undo group.
        val baker = MorphTargetBaker(dst)
        baker.bake(undo)
    }

    /**
     * Draw orders are assigned before the progress task starts. applyMeshPairs then runs inside a
     * synchronous task sized pairs.size * 3, and finishLookups and finishParts are called only
     * once that task has returned.
     */
    private fun applyMeshesAndParts(context: TemplateEditContext) {
        val dst = context.dstTemplate()
        val src = context.srcTemplate()

        val host = context.host()
        val pairs = host.pairs().pairList
        val affine = host.affine()
        val drawOrderMode = host.clippingSettings().drawOrderMode

        applyDrawOrder(drawOrderMode, dst, pairs)

        SwingTaskRunner.runSynchronously { handler: ActionCallback ->
            handler.runTask(pairs.size * 3, Messages.translate("CUB3-0980"), false) { progress: ActionCallback ->
                applyMeshPairs(pairs, progress, src, dst, context, affine, drawOrderMode)
            }
        }

        context.finishLookups()
        context.finishParts()
    }

    private fun applyDrawOrder(
        drawOrderMode: ApplyOrder,
        dst: ModelTemplate,
        pairs: List<TemplatePair>
    ) {
        // Only AUTO mode writes draw orders here. Other modes leave the current values, and
        // TEMPLATE mode copies them per keyform later in transformKeyformPoints.
        if (drawOrderMode == ApplyOrder.APPLY_ORDER_AUTO) {
            val dstMeshes = dst.artMeshes

            // The step between meshes shrinks as the mesh count grows, down to 0 at 800 or more
            // meshes, where every paired mesh gets 500.
            val rate = when {
                dstMeshes.size < 80 -> {
                    10
                }

                dstMeshes.size < 160 -> {
                    5
                }

                dstMeshes.size < 400 -> {
                    2
                }

                dstMeshes.size < 800 -> {
                    1
                }

                else -> {
                    0
                }
            }

            // Meshes count down from the start value in artMeshes order. With 100 meshes the rate
            // is 5 and the start is 500 + 50 * 5 = 750, giving 750, 745 and so on down to 255.
            // With 79 meshes, 79 / 2 is 39, so the start is 890 and the last mesh gets 110.
            var drawOrder = 500 + dstMeshes.size / 2 * rate

            for (mesh in dstMeshes) {
                // A linear search of the pairs for each mesh; only meshes that appear as a
                // destination in some pair are changed.
                val pair = pairs.firstOrNull {
                    it.dstGuid() == mesh.source.guid
                }

                if (pair != null) {
                    // Every keyform of a paired mesh gets the same draw order.
                    mesh.source.keyforms.forEach { form ->
                        form.drawOrder = drawOrder
                    }
                }
                // The counter drops for every mesh, paired or not, so unpaired meshes leave gaps
                // and the relative order follows the list.
                drawOrder -= rate
            }
        }
    }

    internal fun applyMeshPairs(
        pairs: List<TemplatePair>,
        handler: ActionCallback,
        src: ModelTemplate,
        dst: ModelTemplate,
        context: TemplateEditContext,
        affine: CAffine,
        drawOrderMode: ApplyOrder
    ) {
        pairs.forEach { pair ->
            // 進捗報告
            handler.setTotal(1)

            // Pairs are processed one at a time in list order, and a failure in one pair does not
            // stop the others.
            applyMeshPair(pair, src, dst, context, affine, drawOrderMode)
        }
    }

    private fun applyMeshPair(
        pair: TemplatePair,
        src: ModelTemplate,
        dst: ModelTemplate,
        context: TemplateEditContext,
        affine: CAffine,
        drawOrderMode: ApplyOrder
    ) {
        // A pair whose mesh is missing from either model is skipped silently.
        val tmplArtMesh = src.model.getArtMesh(pair.srcGuid()) ?: return
        val dstArtMesh = dst.model.getArtMesh(pair.dstGuid()) ?: return

        val msg = "dstGuid: ${pair.dstGuid()}"

        // Any Throwable is printed with the destination guid and swallowed; nothing here reverts
        // edits the mesh received before the throw.
        try {
            applyMeshTemplate(dstArtMesh, tmplArtMesh, context, dst, affine, drawOrderMode)
        } catch (e: Throwable) {
            System.err.println(msg)
            e.printStackTrace()
        }
    }

    private fun applyMeshTemplate(
        dstArtMesh: CArtMesh,
        tmplArtMesh: CArtMesh,
        context: TemplateEditContext,
        dst: ModelTemplate,
        affine: CAffine,
        drawOrderMode: ApplyOrder
    ) {
        // Structure comes first because applyKeyformsAndMorphs matches keyforms by index and
        // expects the destination to already have the template's keyform count and morph targets.
        applyMeshKeyforms(dstArtMesh, tmplArtMesh, context, dst)
        applyKeyformsAndMorphs(dstArtMesh, tmplArtMesh, dst, affine, drawOrderMode)
    }

    private fun applyMeshKeyforms(
        dstArtMesh: CArtMesh,
        tmplArtMesh: CArtMesh,
        context: TemplateEditContext,
        dst: ModelTemplate
    ) {
        copyKeyformGrid(dstArtMesh, tmplArtMesh, context, dst)
        copyMorphTargets(dstArtMesh, tmplArtMesh, context)
    }

    /**
     * The destination must have exactly one keyform; otherwise IllegalArgumentException is thrown,
     * which applyMeshPair catches. That keyform is deep-copied until the count matches the
     * template grid. A template with 4 keyforms on its grid yields 3 copies and 4 keyforms in all;
     * with 0 or 1, no copies are made.
     */
    private fun copyKeyformGrid(
        dstArtMesh: CArtMesh,
        tmplArtMesh: CArtMesh,
        context: TemplateEditContext,
        dst: ModelTemplate
    ) {
        // コピー先が1キーのみであることを確認する
        if (dstArtMesh.source.keyforms.size != 1) {
            throw IllegalArgumentException("Illegal ArtMesh: " + dstArtMesh.source.id + " / " + dstArtMesh.source.localName + "}")
        }

        // テンプレートのキーの数
        val keyCountInTemplate = tmplArtMesh.source.keyformGridSource.keyformsOnGrid.size

        run {
            val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
            copyParam.runWithPostProcess {
                // テンプレートのキー数と同じ数になるようにキーフォームを複製する
                val keyform = dstArtMesh.source.keyforms[0]
                for (i in 0 until keyCountInTemplate - 1) {
                    val keyformCopy = keyform.deepCopy(copyParam)
                    dstArtMesh.source.keyforms.add(keyformCopy as CArtMeshForm)
                }
            }
        }

        // パラメータ-キーの対応付けを、存在しているものに限り変更する。
        val keyformBindings = ArrayList<Pair<CParameterGuid, FloatArray>>()
        // Each template binding's parameter is translated through paramMap. An unmapped one is
        // logged and left out, so only mapped parameters, with their key values, reach import.
        for (tmplBinding in tmplArtMesh.source.keyformGridSource.keyformBindings) {
            val guid2 = context.paramMap()[tmplBinding.parameterGuid]

            val paramToKey = when (guid2) {
                null -> {
                    AppLogger.error("invalid parameter: " + tmplBinding.parameterId)
                    null
                }
                else -> {
                    Pair(guid2 as CParameterGuid, tmplBinding.keys.toFloatArray())
                }
            }

            if (paramToKey != null) {
                keyformBindings.add(paramToKey)
            }
        }

        val dstKeyforms = dstArtMesh.source.keyforms.map { it.guid }
        // import receives the destination model source, the translated bindings, and the guids of
        // all destination keyforms in list order: the original first, then the copies.
        dstArtMesh.source.keyformGridSource.import(dst.modelSource, keyformBindings, dstKeyforms)

    }

    /**
     * The destination must start with no morph targets and no blend weight constraints; otherwise
     * IllegalArgumentException is thrown. Template targets and constraints are then added one at a
     * time, and one that cannot be added is logged while the rest continue.
     */
    private fun copyMorphTargets(
        dstArtMesh: CArtMesh,
        tmplArtMesh: CArtMesh,
        context: TemplateEditContext
    ) {
        // dstにモーフターゲットが無いことを確認する
        if (dstArtMesh.source.keyformMorphTargetSet.morphTargets.isNotEmpty()) {
            throw IllegalArgumentException("Illegal Morph Target ArtMesh: " + dstArtMesh.source.id + " / " + dstArtMesh.source.localName + "}")
        }
        if (dstArtMesh.source.keyformMorphTargetSet.blendWeightConstraintSet.constraints.isNotEmpty()) {
            throw IllegalArgumentException("Illegal Blend Weight Constraint ArtMesh: " + dstArtMesh.source.id + " / " + dstArtMesh.source.localName + "}")
        }

        // テンプレート先のキーを、存在しているものに限り変更する。
        for (tmplTarget in tmplArtMesh.source.keyformMorphTargetSet.morphTargets) {
            val success = tryAddMorphTarget(dstArtMesh.source, tmplTarget, context)
            if (!success) {
                AppLogger.error("Illegal Morph Target: " + dstArtMesh.source.id + " / " + tmplTarget.keyformGuid)
            }
        }
        for (tmplConstraint in tmplArtMesh.source.keyformMorphTargetSet.blendWeightConstraintSet.constraints) {
            val success = tryAddBlendWeightConstraint(dstArtMesh.source, tmplConstraint, context)
            if (!success) {
                AppLogger.error("Illegal Blend Weight Constraint: " + dstArtMesh.source.id + " / " + tmplConstraint.morphTargetParameterGuid)
            }
        }
    }

    /**
     * Returns false without changes if findKeyForm finds no keyform on the destination, if the
     * template target lacks a parameter guid or key value, if the parameter has no mapping, or if
     * canAddKey refuses the key. On success the key is added on the keyform findKeyForm returned,
     * not on one named by the template target.
     */
    private fun tryAddMorphTarget(
        dstArtMesh: CArtMeshSource,
        tmplTarget: KeyFormMorphTarget,
        context: TemplateEditContext
    ): Boolean {
        val existingKeyform = MorphTargetUtils.findKeyForm(dstArtMesh)
            ?: return false
        val guid2 = tmplTarget.parameterGuid ?: return false
        val paramGuid = context.paramMap()[guid2] as CParameterGuid?
            ?: return false
        val keyValue = tmplTarget.keyValue ?: return false

        // 既存のターゲットと重複が無いかチェックする
        if (!dstArtMesh.keyformMorphTargetSet.canAddKey(paramGuid, 0.001f, keyValue)) {
            return false
        }

        MorphTargetUtils.addKey(dstArtMesh, existingKeyform, paramGuid, keyValue)
        return true
    }

    /**
     * Both the target and the constraint parameter must be present and mapped. The parameter value
     * and blend weight are passed through unchanged, and tryAdd's result is returned.
     */
    private fun tryAddBlendWeightConstraint(
        dst2: CArtMeshSource,
        tmplConstraint: MorphTargetBlendWeightConstraint,
        context: TemplateEditContext
    ): Boolean {
        val paramMap = context.paramMap()

        val targetGuid = tmplConstraint.morphTargetParameterGuid ?: return false
        val targetParamGuid = paramMap[targetGuid] as CParameterGuid?
            ?: return false

        val constraintGuid = tmplConstraint.constraintParameterGuid ?: return false
        val constraintParamGuid = paramMap[constraintGuid] as CParameterGuid?
            ?: return false

        val parameterValue = tmplConstraint.constraintParameterValue
        val blend = tmplConstraint.blendWeight

        return dst2.keyformMorphTargetSet.blendWeightConstraintSet.tryAdd(targetParamGuid, constraintParamGuid, parameterValue, blend)
    }

    private fun applyKeyformsAndMorphs(
        dstArtMesh: CArtMesh,
        tmplArtMesh: CArtMesh,
        dst: ModelTemplate,
        affine: CAffine,
        drawOrderMode: ApplyOrder
    ) {
        applyGridKeyforms(dstArtMesh, tmplArtMesh, dst, affine, drawOrderMode)
        applyMorphTargetKeyforms(dstArtMesh, tmplArtMesh, dst, affine, drawOrderMode)

    }

    private fun applyGridKeyforms(
        dstArtMesh: CArtMesh,
        tmplArtMesh: CArtMesh,
        dst: ModelTemplate,
        affine: CAffine,
        drawOrderMode: ApplyOrder
    ) {
        val keyformsOnGrid1 = dstArtMesh.source.keyformGridSource.keyformsOnGrid
        val keyformsOnGrid2 = tmplArtMesh.source.keyformGridSource.keyformsOnGrid
        // Relies on copyKeyformGrid having made the counts equal; Kotlin's assert checks only when
        // JVM assertions are enabled. Keyforms are paired by grid position i, and first throws
        // NoSuchElementException when a grid guid has no keyform, which applyMeshPair catches.
        assert(keyformsOnGrid2.size == keyformsOnGrid1.size)
        for (i in keyformsOnGrid1.indices) {
            // テンプレートの対応フォームを取得する
            val tmplForm =
                tmplArtMesh.source.keyforms.first { it.guid == keyformsOnGrid2[i].keyformGuid() }
            val dstForm =
                dstArtMesh.source.keyforms.first { it.guid == keyformsOnGrid1[i].keyformGuid() }

            // キーフォーム（位置、色）をコピーする。
            transformKeyformPoints(tmplArtMesh, dst, affine, drawOrderMode, tmplForm, dstForm)
        }
    }

    private fun applyMorphTargetKeyforms(
        dstArtMesh: CArtMesh,
        tmplArtMesh: CArtMesh,
        dst: ModelTemplate,
        affine: CAffine,
        drawOrderMode: ApplyOrder
    ) {
        val dstBinding = dstArtMesh.source.keyformMorphTargetSet
        val tmplBinding = tmplArtMesh.source.keyformMorphTargetSet

        // Targets are paired by position i in each set; a pair where either keyform is missing is
        // skipped rather than thrown.
        assert(dstBinding.morphTargets.size == tmplBinding.morphTargets.size)
        for (i in dstBinding.morphTargets.indices) {
            // テンプレートの対応フォームを取得する
            val dstForm =
                dstArtMesh.source.keyforms.firstOrNull { it.guid == dstBinding.morphTargets[i].keyformGuid } ?: continue
            val tmplForm =
                tmplArtMesh.source.keyforms.firstOrNull { it.guid == tmplBinding.morphTargets[i].keyformGuid } ?: continue

            // キーフォーム（位置、色）をコピーする。
            transformKeyformPoints(tmplArtMesh, dst, affine, drawOrderMode, tmplForm, dstForm)
        }
    }

    /**
     * Builds a MeshWarpTransform from the template's calculated positions to this template
     * keyform's positions, over the template's indices. Each destination point is taken from
     * canvas space through the inverse affine into template space, warped, mapped back with the
     * affine and moved there. Colors are always copied; draw order is copied only in TEMPLATE
     * mode.
     */
    private fun transformKeyformPoints(
        tmplArtMesh: CArtMesh,
        dst: ModelTemplate,
        affine: CAffine,
        drawOrderMode2: ApplyOrder,
        tmplForm: CArtMeshForm,
        dstForm: CArtMeshForm,
    ) {
        val calculatedForm = tmplArtMesh.calculatedForm

        // The inverse is computed once per keyform and reused for every point.
        val inv = affine.createInverse()

        val dstPoints = dstForm.getAllPointRefEx(dst.model)
        if (drawOrderMode2 == ApplyOrder.APPLY_ORDER_TEMPLATE) {
            // 描画順を置き換える
            dstForm.drawOrder = tmplForm.drawOrder
        }

        // 色を複製する
        copyKeyformColors(tmplForm, dstForm)

        val warp = MeshWarpTransform(calculatedForm.positions, tmplForm.positions,
            tmplArtMesh.source.indices, 2)

        for (pointRef in dstPoints) {
            // テンプレート位置→変換前位置→変換後位置
            val pos = inv.transformPoint(pointRef.getPosOnCanvas())
            val pos2 = affine.transformPoint(warp.transformVector(pos))

            pointRef.moveToOnCanvas(pos2)
        }
    }

    /**
     * Opacity and each channel of the multiply and screen colors are written into the
     * destination's existing color objects rather than replacing them.
     */
    private fun copyKeyformColors(tmplForm: CArtMeshForm, dstForm: CArtMeshForm) {
        dstForm.opacity = tmplForm.opacity
        dstForm.multiplyColor.a = tmplForm.multiplyColor.a
        dstForm.multiplyColor.r = tmplForm.multiplyColor.r
        dstForm.multiplyColor.g = tmplForm.multiplyColor.g
        dstForm.multiplyColor.b = tmplForm.multiplyColor.b
        dstForm.screenColor.a = tmplForm.screenColor.a
        dstForm.screenColor.r = tmplForm.screenColor.r
        dstForm.screenColor.g = tmplForm.screenColor.g
        dstForm.screenColor.b = tmplForm.screenColor.b
    }

    /**
     * For each pair, the basic-setting undo is recorded before any change. Masks, culling, color
     * composition and alpha composition are each copied only when their flag is on; the label
     * color is copied for every pair regardless of flags.
     */
    private fun applyClippingSettings(
        clipSetting: ClippingSettings,
        pairs: List<TemplatePair>,
        undo: GroupUndo,
    ) {
        for (pair in pairs) {
            val dst2 = pair.dstWrapper().source
            val src2 = pair.srcWrapper().source

            undo += dst2.handler.createUndo_forBasicSetting("Clipping Mask Undo")

            if (clipSetting.applyMask()) {
                copyClippingMasks(dst2, src2, pairs)
            }
            if (clipSetting.applyCulling()) {
                dst2.culling = src2.culling
            }
            if (clipSetting.applyColorComposition()) {
                dst2.colorComposition = src2.colorComposition
            }
            if (clipSetting.applyAlphaComposition()) {
                dst2.alphaComposition = src2.alphaComposition
            }

            // ラベル
            (dst2.labelColor).reflectCopy(src2.labelColor)
        }
    }

    /**
     * Each template mask guid becomes every destination guid paired with it, and template masks
     * with no pair are dropped. Duplicates are then removed, keeping the first occurrence, and so
     * is the mesh itself. Example: template masks [A, B], pairs A→X, A→Y, B→X, destination mesh Y:
     * collected [X, Y, X], distinct [X, Y], result [X]. The invert flag is copied even when the
     * new list is empty.
     */
    private fun copyClippingMasks(
        dst2: CArtMeshSource,
        src2: CArtMeshSource,
        pairs: List<TemplatePair>,
    ) {
        // 新しいマスクを作成
        val newMask = mutableListOf<CDrawableGuid>()
        for (guid in src2.clipGuidList) {
            val items = findMatchingDrawableGuids(guid, pairs)
            newMask.addAll(items)
        }

        // マスク（重複、自分）を削除。
        val flSet = newMask.distinct().filter { it != dst2.guid }

        // マスクを置き換え
        CollectionUtil.replaceContents(dst2.clipGuidList, flSet)

        // マスク反転の復元
        dst2.invertClippingMask = src2.invertClippingMask
    }

    private fun findMatchingDrawableGuids(
        guid: CDrawableGuid,
        pairs: List<TemplatePair>,
    ): List<CDrawableGuid> {
        // A linear scan; one template guid may map to several destination guids.
        return pairs.filter { it.srcGuid() == guid }.map { it.dstGuid() }
    }

    /**
     * The host's top deformer guid is translated through deformerMap. A missing mapping, or a
     * deformer with other than one keyform, only logs and returns. The source lookup uses !! and a
     * cast to CRotationDeformerSource, so a missing source or another deformer kind throws
     * uncaught out of the apply. The origin is moved through the affine, while scale and angle are
     * replaced outright by the affine's scale and rotation rather than combined with the old
     * values.
     */
    private fun applyTopDeformerTransform(
        context: TemplateEditContext, dst: ModelTemplate, undo: GroupUndo,
    ) {
        val guid = context.host().topDeformerGuid()
        val dstTopDeformer = context.deformerMap()[guid]

        // 変形器が見つからなかったとき、何もしない。
        if (dstTopDeformer == null) {
            AppLogger.error("invalid top deformer")
            return
        }

        // 回転変形器であることを確認する。
        val deformer = dst.modelSource.getDeformerSource(dstTopDeformer as CDeformerGuid)!!
        deformer as CRotationDeformerSource
        if (deformer.keyforms.size != 1) {
            AppLogger.error("invalid top deformer")
            return
        }

        // 形状をTransformする
        val keyform = deformer.keyforms.first() as CRotationDeformerForm

        // アンドゥ
        undo += deformer.handler.createUndo_forKeyformEdit("Destination Top Deformer Keyform Edit")

        // アフィンを取得
        val affine = context.host().affine()

        // 適用
        val p = affine.transformPoint(keyform.origin)
        val scale = getAffineScale(affine)
        // rotationRad is converted to degrees with MathUtil.radToDeg before being set.
        val angle = affine.rotationRad * MathUtil.radToDeg

        // 適用（アンドゥは事前に要求済み）
        keyform.setOriginX(p.x)
        keyform.setOriginY(p.y)
        keyform.setScale(scale)
        keyform.setAngle(angle)
    }

    /**
     * Measures how far the unit x vector stretches under the affine. With scale 2 and translation
     * (10, 5), (0, 0) maps to (10, 5) and (1, 0) maps to (12, 5), so the ratio is 2 / 1 = 2. Only
     * the x axis is measured, so the result is the length of the mapped x axis.
     */
    private fun getAffineScale(affine: CAffine): Float {
        val p0 = GVector2(0.0f, 0.0f)
        val x0 = GVector2(1.0f, 0.0f)

        val p = affine.transformPoint(p0)
        val x = affine.transformPoint(x0)

        // 2点間の距離を出す。
        val distBefore = x0.distance(p0)
        val distAfter = x.distance(p)

        return distAfter / distBefore
    }

    /**
     * For each pair whose template mesh has a target deformer, the destination mesh is reparented
     * to the mapped deformer through DeformerCommands, using the shared undo. Meshes missing in
     * either model are reported and skipped, and template meshes whose target is the empty guid
     * are left alone.
     */
    private fun applyDeformerTargets(
        context: TemplateEditContext,
        dst: ModelTemplate,
        src: ModelTemplate,
        pairs: List<TemplatePair>,
        undo: GroupUndo
    ) {
        //
        // デフォーマの設定
        //
        val errorList = mutableListOf<String>()
        for (pair in pairs) {
            val dstGuid = pair.dstGuid()
            val tmplGuid = pair.srcGuid()

            val dstArtMesh = dst.findArtMesh(dstGuid)
            val tmplArtMesh = src.findArtMesh(tmplGuid)
            if (dstArtMesh == null) {
                System.err.printf("dstArtMesh not found : %s \n", dstGuid)
                continue
            }
            if (tmplArtMesh == null) {
                System.err.printf("tmplArtMesh not found : %s \n", tmplGuid)
                continue
            }

            val tmplTargetDeformer = tmplArtMesh.source.targetDeformerGuid
            if (tmplTargetDeformer != CDeformerGuid.empty()) {
                // An unmapped deformer makes !! throw, and that exception is collected in
                // errorList like any failure from setParentDeformer.
                try {
                    // 移行先の対応するデフォーマを取得する
                    val targetDeformer = context.deformerMap()[tmplTargetDeformer]!!

                    DeformerCommands.setParentDeformer(
                        dst.model,
                        dstArtMesh.source,
                        targetDeformer,
                        undo
                    )
                } catch (e: Exception) {
                    errorList.add("${dstGuid.toString()} : ${e.message}")
                }
            }
        }

        // All errors are joined, with "   , " after each message. When the joined text equals the
        // last one printed, only a dot is printed; lastConversionError lives in the object, so
        // identical failures across repeated applies shrink to dots.
        if (errorList.size > 0) {
            var msg = ""
            for (message in errorList) {
                msg = msg + message + "   , "
            }
            if (msg != lastConversionError) {
                System.err.println("conversion failed : $msg")
                lastConversionError = msg
            } else {
                // 前回のエラーと同じだった場合、抑制処理
                System.err.print(".")
            }
        }
    }


    /**
     * The template mesh's parent part is translated through partMap, and the destination mesh is
     * added as a child of that part, recording undo. A pair is skipped silently when either mesh
     * is missing, either mesh has no parent, the template parent has no mapping, or the mapped
     * part does not exist; any Throwable is printed and the loop moves on.
     */
    private fun applyPartParents(
        context: TemplateEditContext,
        dst: ModelTemplate,
        src: ModelTemplate,
        pairs: List<TemplatePair>,
        undo: GroupUndo
    ) {
        // 設定された部品を記憶しておくための配列
        val changedPartGuids = HashSet<CPartGuid>()

        val partMap = context.partMap()
        for (pair in pairs) {
            try {
                val dstArtMeshWrapper = dst.findArtMesh(pair.dstGuid()) ?: continue
                val srcArtMeshWrapper = src.findArtMesh(pair.srcGuid()) ?: continue

                val tmplParent = srcArtMeshWrapper.source.parent ?: continue
                val dstParent = dstArtMeshWrapper.source.parent ?: continue

                val nextParentPartGuid = partMap[tmplParent.guid] ?: continue
                val nextParentPart = dst.modelSource.getPartSource(nextParentPartGuid) ?: continue

                changedPartGuids.add(dstParent.guid)

                undo += nextParentPart.handler.addPartChild(dstArtMeshWrapper.source)
            } catch (e: Throwable) {
                e.printStackTrace()
                continue
            }
        }
    }
}
