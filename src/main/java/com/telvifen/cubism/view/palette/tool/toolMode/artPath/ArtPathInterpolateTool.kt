/*
 * The tool moves the points of each selected art path onto a drawn line. applyInterpolation opens
 * one edit and, for every selection, records a full-edit undo and clears the target deformer. It
 * then rewrites positions in the found form and restores the deformer, with both deformer steps
 * going into the same undo. Positions are mapped by parameter: each point's parameter along its
 * current polyline is looked up on the drawn line through PolylineInterpolator. After endEdit, the
 * model instances, inspector, palettes and canvas are refreshed.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathContext
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathHandler
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.drawable.artPath.Line.util.PolylineInterpolator
import com.telvifen.cubism.doc.modeling.util.DeformerTargetSwitch
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.util.toArrayList
import app.text.Messages

/**
 * ArtPathを補間するツール。
 */
object ArtPathInterpolateTool :
    ArtPathToolHandler(Messages.instance.translate("CUB3-2967")) {
    /**
     * Nothing is prepared when a stroke starts; all work happens in applyInterpolation.
     */
    override fun onStart(g: ActionContext2, l: ArtPathContext) {
    }

    /**
     * Nothing is done when a stroke ends.
     */
    override fun onEnd(g: ActionContext2, l: ArtPathContext) {
    }

    /**
     * 選択したArtPathの頂点を、与えたラインに沿って再配置する。
     */
    override fun applyInterpolation(g: ActionContext2, l: ArtPathContext) {
        val main = g.getEditMode()
        // Without a current model, the method returns before any edit is begun.
        val models = main.currentModel ?: return
        val undo = main.beginEdit()

        for (selection in main.selector) {
            undo += selection.handler.createUndo_forAllEdit()

            // 一時的に変形器解除
            val target = DeformerTargetSwitch(selection.source, models)
            target.clearTargetDeformer(undo)

            val form = g.findForm(selection.guid)
            if (form is CArtPathForm) {
                val points =
                    (selection.handler!! as ArtPathHandler).getSelectedPointIndices(g)

                // Fewer than two selected points means the whole path is fitted to the line.
                if (points.size < 2) {
                    // すべての頂点を含める
                    interpolatePositions(form, l)
                } else {
                    // 選択された頂点のみを補間する。
                    interpolateSelected(
                        form,
                        l,
                        points
                    )
                }
            }

            // 変形器設定を元に戻す
            target.restoreTargetDeformer(undo)
        }

        main.endEdit()

        models.source.updateModelInstances()
        main.completePack.updateInspector()
        main.completePack.updatePartPalette()
        main.completePack.updateDeformerPalette()
        main.completePack.repaintCanvas()
    }

    private fun interpolatePositions(form: CArtPathForm, l: ArtPathContext) {
        // The parameters of the current positions (inter0) select where each point lands on the
        // drawn line's polyline (p1, inter1).
        val p0 = form.positions.map { it.curvePointPosition.point }.toArrayList()
        val inter0 = PolylineInterpolator.instance.calcParameters(p0)

        val p1 = l.getPoints()
        val inter1 = PolylineInterpolator.instance.calcParameters(p1)

        for (i in form.positions.indices) {
            val pos = PolylineInterpolator.instance.pointAt(
                p1,
                inter1,
                inter0[i])

            val p = form.positions[i]
            p.curvePointPosition.point = pos
        }
    }

    private fun interpolateSelected(
        form: CArtPathForm,
        l: ArtPathContext,
        points: ArrayList<Int>
    ) {
        assert(isIndexRangeValid(form, points))
        // Only the selected points form the source polyline, in the order of the index list;
        // unselected points keep their positions.
        val p0 = points.map { form.positions[it].curvePointPosition.point }.toArrayList()
        val inter0 = PolylineInterpolator.instance.calcParameters(p0)

        val p1 = l.getPoints()
        val inter1 = PolylineInterpolator.instance.calcParameters(p1)

        for (i in points.indices) {
            val pos = PolylineInterpolator.instance.pointAt(
                p1,
                inter1,
                inter0[i]
            )
            form.positions[points[i]].curvePointPosition.point = pos
        }
    }

    /**
     * 与えた範囲がポイントのインデックスに収まっているか確認する関数。
     *
     * @param form 補間キーフォーム
     * @param points バリデート範囲
     * @return インデックスの範囲であればTrue
     */
    private fun isIndexRangeValid(form: CArtPathForm, points: ArrayList<Int>): Boolean {
        val size = form.positions.size
        return points.all { it <= size }
    }
}
