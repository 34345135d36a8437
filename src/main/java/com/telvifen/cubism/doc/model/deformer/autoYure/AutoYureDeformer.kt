/*
 * Builds a swaying warp deformer from a dialog. execute opens a dialog with a 0–100 strength
 * slider. On OK, createSway reads the current selection, wraps the points of the selected
 * drawables in a new warp deformer and moves the drawables under it. It then adds a -1..1
 * parameter with keys at -1, 0 and 1, and bendKeyforms shifts the grid in the two end keyforms.
 * The singleton keeps the open dialog, its target label and the edit mode in fields; refresh and
 * reset only rewrite the label from that mode, and closeDialog clears all three.
 */
package com.telvifen.cubism.doc.model.deformer.autoYure

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.extension.autoYure.CAutoYureConfigExtension
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.interpolator.KeyformUtils
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlider
import com.telvifen.ui.window.AppDialog
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption

/**
 * Automatic sway: the selected drawables are put under a new warp deformer driven by a new sway
 * parameter (-1 .. 1). At the ends of the parameter the grid bends sideways, the top row most and
 * the bottom row not at all, so the drawables swing from their lower edge.
 *
 * [execute] opens a small dialog with the sway strength; the targets are the drawables selected
 * when OK is pressed.
 */
object AutoYureDeformer {
    /** 揺れの強さの既定値（外接矩形の幅に対する百分率） */
    private const val DEFAULT_STRENGTH = 20

    /**
     * At most one dialog is kept, because execute disposes the earlier one through closeDialog
     * before it builds a new one.
     */
    private var dialog: AppDialog? = null
    private var targetLabel: CLabel? = null
    /**
     * Edit mode of the open dialog, from which refresh reads the selection. It is null when no
     * dialog was opened and after closeDialog.
     */
    private var mode: CModelingEditMode_Main? = null

    /** 設定ダイアログを開く。OK で選択中の描画オブジェクトに揺れのデフォーマーを作る */
    fun execute(pack: CECompletePack, model: CModel, mode: CModelingEditMode_Main) {
        // Closing first also clears the old label and mode, so a later refresh only touches the
        // new dialog.
        closeDialog()
        this.mode = mode
        val label = CLabel(targetText(mode))
        // The slider value is divided by 100 on OK, so the default 20 becomes a strength of 0.2 of
        // the grid width.
        val slider = CSlider(0, 100, DEFAULT_STRENGTH).apply {
            majorTickSpacing = 10
            showTicks = true
        }
        targetLabel = label
        dialog = AppDialog.Builder(GuiUtils.getCFrame()).apply {
            setTitle(Messages.identity("Auto Yure"))
            // The slider is read when OK is pressed, and the targets are taken from the selection
            // at that moment. Returning true lets the dialog close even when createSway made
            // nothing.
            okButton { createSway(pack, mode, slider.value / 100f); true }
            cancelButton { true }
        }.build().also { dlg ->
            dlg.setMainWidget(CVBox().apply {
                +label
                +slider
            })
            dlg.pack()
            dlg.show()
        }
    }

    /** モデルの構成が変わったとき（カット・ペースト）、ダイアログの対象の表示を合わせる */
    fun refresh() {
        // With no mode (no dialog, or after closeDialog) there is no label to update.
        val mode = mode ?: return
        targetLabel?.setText(targetText(mode))
    }

    /** 選択が変わったとき、ダイアログの対象の表示を選択に合わせる */
    fun reset() = refresh()

    fun closeDialog() {
        dialog?.dispose()
        dialog = null
        targetLabel = null
        mode = null
    }

    private fun targets(mode: CModelingEditMode_Main): List<ACDrawableSource> =
        mode.selector.selectedObjects.filterIsInstance<ACDrawableSource>()

    private fun targetText(mode: CModelingEditMode_Main): String =
        Messages.identity("Targets") + " : " + targets(mode).size

    /** [strength]（矩形の幅に対する割合）で揺れるデフォーマーとパラメータを作る */
    private fun createSway(pack: CECompletePack, mode: CModelingEditMode_Main, strength: Float) {
        // Every early return comes before beginEdit, so no edit is left open.
        val model = mode.currentModel ?: return
        val targets = targets(mode)
        if (targets.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.identity("Select the drawables to sway."))
            return
        }
        val source = model.source
        val first = targets.first()
        // The new deformer is placed under the deformer of the first target only; the other
        // targets are moved under the new deformer whatever parent they had.
        val parentGuid = first.targetDeformerGuid
        // Canvas positions of all points of every target; a target with no runtime object adds
        // none.
        val points = targets.flatMap { t ->
            model.getObject(t.guid)?.allPointRefEx?.map { it.getPosOnCanvas() }
                ?: emptyList()
        }
        // When no target has points, nothing is created and no message is shown.
        if (points.isEmpty()) return
        val rect = GRectF(points)

        val undo = mode.beginEdit("Auto Yure")
        val name = source.handler.makeUniqueName(Messages.identity("Yure"))
        val (deformer, addUndo) = RotationDeformerFactory.createWarpDeformer(
            model, name, first.parent, 0, parentGuid, 5, 5, 2, 2, rect
        )
        undo += addUndo
        // The deformers are updated before the targets are attached, so the new deformer's runtime
        // state is computed before the targets go under it.
        ModelUpdater.updateDeformers(model, model.parameterSet)
        for (t in targets) DeformerCommands.setTargetDeformer(model, t, deformer.guid, undo, true)
        deformer.extensions.add(CAutoYureConfigExtension(deformer))

        val parameter = CParameterSource(source.handler.createId(CParameterId("ParamYure")), name, -1f, 1f, 0f)
        undo += source.handler.addParameter(source.rootParameterGroup, parameter)
        // The keyform snapshot is taken before the keys are added and bent, so undo puts back the
        // deformer's keyforms as they were.
        undo += deformer.handler.createUndo_forAllEdit("Auto Yure")
        KeyformUtils.addParameterKeys(deformer, KeyformUtils.ParameterKeys(parameter.guid, listOf(-1f, 0f, 1f)))
        // The bend amount is the distance from point 0 to point col of the first keyform, which
        // are the first and last points of the top row (rows hold col + 1 points), times strength.
        // A 400-wide top row with strength 0.2 gives 80.
        bendKeyforms(deformer, parameter, (deformer.keyforms.first() as CWarpDeformerForm).positions.let { GVector2.distance(it[0], it[1], it[deformer.col * 2], it[deformer.col * 2 + 1]) } * strength)

        source.updateModelInstances()
        mode.endEdit()
        pack.updateParameter()
        pack.updateInspector()
        pack.repaintCanvas()
    }

    /** パラメータの端のキーフォームで、格子を上ほど大きく横にずらす（下の行は動かさない） */
    private fun bendKeyforms(deformer: com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource, parameter: CParameterSource, amount: Float) {
        // Point counts per side are one more than row and col, so row 5 gives 6 rows of points.
        val rows = deformer.row + 1
        val cols = deformer.col + 1
        for (keyform in deformer.keyformGridSource.keyformsOnGrid) {
            val key = keyform.accessKey.keyOf(parameter.guid)?.value ?: continue
            // The keyform at 0 keeps the unbent grid; the ones at -1 and 1 bend to opposite sides.
            if (key == 0f) continue
            val form = deformer.keyforms.firstOrNull { it.guid == keyform.keyformKey } as? CWarpDeformerForm ?: continue
            val positions = form.positions
            // A keyform whose positions are shorter than the grid is left as it is.
            if (positions.size < rows * cols * 2) continue
            for (r in 0 until rows) {
                // Row 0 is the top edge; the weight falls to 0 at the bottom row.
                val weight = 1f - r.toFloat() / (rows - 1)
                for (c in 0 until cols) {
                    // Only x (the even indices) moves, by key × amount × weight². With 6 rows,
                    // amount 80 and key 1, row 1 has weight 0.8 and moves 80 × 0.64 = 51.2.
                    positions[(r * cols + c) * 2] += key * amount * weight * weight
                }
            }
            // Writes the array back through the form's setter.
            form.positions = positions
        }
    }
}
