/*
 * The singleton tool splits art paths while keeping one chosen path in selectedPath. currentAction
 * classifies the cursor against that path, and both getCursor and performAction branch on that
 * result, so the cursor shows what a click will do. A click on an end point selects it. A click on
 * an inner point or near a segment cuts there: a closed path is reopened at that point, while an
 * open path is split by ArtPathEditor.duplicatePath. updateSelection keeps the chosen path while
 * it stays editable, and movePoints drags the selected points of the selected art paths.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import com.telvifen.cubism.doc.model.ControllableHit
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathHandler
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRef
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRefEx
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPoint
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.doc.selection.posOnCanvas
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.cursor.CursorSet
import com.telvifen.undo.GroupUndo
import com.telvifen.util.UUOption
import app.text.Messages

/**
 * ArtPathをカットするツール。
 */
object ArtPathCutTool :
    ArtPathToolMode(Messages.instance.translate("CUB3-2405")) {
    /**
     * What a click would do right now; NONE is returned only when no path is chosen.
     */
    private enum class CutAction {
        NONE,
        SELECT_END_POINT,
        CUT_PATH_SEGMENT,
        CUT_INTER_POINT
    }

    /**
     * The path the tool works on, written only by updateSelection and read by classification,
     * cutting and isSelected.
     */
    private var selectedPath: CArtPath? = null
        set

    /**
     * 現在の状況に応じて、端点の選択、ArtPathの分割、選択の解除のいずれかを行う。
     *
     * @param g 操作コンテキスト
     * @param groupUndo Undoを追加するグループUndo
     * @see com.telvifen.cubism.view.palette.tool.toolMode.artPath.ArtPathToolMode.performAction
     */
    public override fun performAction(g: ActionContext2, groupUndo: GroupUndo) {
        when (currentAction(g)) {
            CutAction.SELECT_END_POINT -> selectEndPoint(g, groupUndo)

            CutAction.CUT_PATH_SEGMENT,
            CutAction.CUT_INTER_POINT -> cutPathSegment(g, groupUndo)

            // With no chosen path, a click clears the active selector instead of editing.
            CutAction.NONE -> g.getActiveSelector().clearSelection()
        }
    }

    /**
     * 現在の状況から処理を判定する。
     *
     * @param g 操作コンテキスト
     * @return どの処理が選択されたか。
     */
    private fun currentAction(g: ActionContext2): CutAction {
        val path = selectedPath ?: return CutAction.NONE

        // A point hit becomes an end-point or inner-point action, and no point hit at all falls
        // back to a segment cut; cutPathSegment later gives up if no segment lies under the
        // cursor's projection.
        return ArtPathEditor.instance.hitTestPoint(path, g)?.let {
            if (isEndPoint(it.sourcePoint, path)) {
                CutAction.SELECT_END_POINT
            } else {
                CutAction.CUT_INTER_POINT
            }
        } ?: CutAction.CUT_PATH_SEGMENT
    }

    /**
     * カーソルを取り扱う関数。
     * 
     * @param g 操作コンテキスト
     * @return 該当するカーソルセット
     * @see com.telvifen.cubism.view.palette.tool.toolMode.artPath.ArtPathToolMode.getCursor
     */
    override fun getCursor(g: ActionContext2): CursorSet {
        return when (currentAction(g)) {
            CutAction.SELECT_END_POINT -> CubismSettings.instance.selectPointCursor()
            CutAction.CUT_PATH_SEGMENT -> CubismSettings.instance.cutSegmentCursor()
            CutAction.CUT_INTER_POINT -> CubismSettings.instance.cutPointCursor()
            CutAction.NONE -> CubismSettings.instance.defaultCursor()
        }
    }

    /**
     * 選択を更新する関数。
     * 既に選択済みArtPathが有効な限り、同じArtPathを選択する。
     * そうでない場合は、ヒットしたArtPathから選択し直す。
     *
     * @param g 操作コンテキスト
     * @see com.telvifen.cubism.view.palette.tool.toolMode.artPath.ArtPathToolMode.updateSelection
     */
    override fun updateSelection(g: ActionContext2) {
        // The choice is sticky: while ArtPathEditor still accepts the current path as editable, it
        // stays chosen even if another path is under the cursor.
        if (ArtPathEditor.instance.filterEditablePath(selectedPath, g) != null) {
            return
        }
        // Otherwise the first art path among the hits is chosen, or null when there are no hits or
        // none is an art path.
        selectedPath =
            g.getControllableHits()?.mapNotNull { (it as? ControllableHit)?.controllable as? CArtPath }
                ?.firstOrNull()
    }

    /**
     * 選択したポイントを移動する。
     *
     * @see com.telvifen.cubism.view.palette.tool.toolMode.artPath.ArtPathToolMode.movePoints
     */
    override fun movePoints(g: ActionContext2) {
        val moveVector = g.getMoveDelta()

        g.getSelectedArtPaths()?.forEach { path ->
            val pathSelection = path.source.selection

            // Selected paths whose form cannot be found for the selection guid are skipped.
            val form = g.findForm(pathSelection.guid) ?: return@forEach
            val selector = pathSelection.pointSelector
            for (ref in selector) {
                val weight = selector.getWeight(ref)
                // Each selected ref is expected to resolve in the form, and the point's selection
                // weight is passed with its new canvas position.
                form.getCompatiblePointRefEx(ref, g.getModel())!!.also {
                    it.moveToOnCanvas(it.posOnCanvas + moveVector, weight)
                }
            }
        }
    }

    /**
     * ポイントがArtPathの端点かどうかを判定する。
     *
     * @param pt 判定ポイント
     * @param path 判定ArtPath
     * @return 端点の場合、true
     */
    private fun isEndPoint(pt: CArtPathPoint, path: CArtPath): Boolean {
        val src = path.source
        // Closed paths have no end points; for open ones only the first or last default key form
        // position counts, so a one-point path's single point is both.
        return if (src.isClosed()) false else pt == src.defaultKeyForm.positions.firstOrNull()
            || pt == src.defaultKeyForm.positions.lastOrNull()
    }

    /**
     * カーソル位置から端点を選択する関数。
     *
     * @param g 操作コンテキスト
     * @param undo グループUndo
     */
    private fun selectEndPoint(g: ActionContext2, undo: GroupUndo) {
        val path = selectedPath ?: return
        val ref = ArtPathEditor.instance.hitTestPoint(path, g) ?: return

        // The key form edit undo is added to the group before the point selection changes.
        undo += path.handler.createUndo_forKeyformEdit()

        // Without additive selection, earlier points are cleared, so the end point becomes the
        // only selected point.
        if (!g.isAdditiveSelection()) {
            g.getEditMode().selector.clearSelection()
        }
        g.getEditMode().selector.addSelectedPoint(
            ArtPathPointRefEx(
                ref,
                g.getModel()
            )
        )
    }

    /**
     * ArtPathを分割する関数。
     * カーソル位置のポイント、またはカーソルに最も近い線分上の位置で分割する。
     *
     * @param g 操作コンテキスト
     * @param undo グループUndo
     * @return 分割した場合、true
     */
    private fun cutPathSegment(g: ActionContext2, undo: GroupUndo): Boolean {
        // キーフォームアニメーション状態を除外する
        if (g.getViewContext() is CEViewContext_FormAnimationView) {
            // Cutting is refused with an on-frame message while the form animation view is active.
            UUOption.instance.showInformationOnFrame(
                Messages.instance.translate("CUB3-2246")
            )
            return false
        }

        val main = g.getEditMode()
        val models = g.getModel()
        models.source
        val path = selectedPath ?: return false
        val source = path.source
        // Stays null for closed paths; only the open-path branch assigns it.
        var destination: CArtPathSource? = null

        val hitPoint = ArtPathEditor.instance.hitTestPoint(path, g)?.sourcePoint
        // No cut happens on an end point or on a path with fewer than two default positions.
        if (hitPoint != null && isEndPoint(hitPoint, path) || source.defaultKeyForm.positions.size < 2) {
            return false
        }

        // The guards run in order: edit block, user confirmation, then the path count limit; any
        // failure cancels without changes.
        if (ArtPathHandler.isEditBlocked(source)) {
            ArtPathHandler.showEditBlockedMessage()
            return false
        }

        if (!ArtPathHandler.confirmEdit(models, source, main.completePack)) {
            return false
        }

        // The last argument is the number of paths the cut adds: 1 for an open path, which is
        // split into two, and 0 for a closed one, which is only reopened.
        if (ViewStateGate.instance.exceedsLimit(
                models.allArtPaths.size,
                ViewStateGate.instance.getLimit(), true, (if (path.source.isClosed()) 0 else 1)
            )
        ) {
            return false
        }

        // 分割位置のポイントを決める
        val cutPoint: CArtPathPoint = hitPoint ?: run {
            // カーソル位置にポイントがない場合は新規ポイントを作成する。
            val (segment, position) = findNearestSegment(g, path) ?: return false
            // With no point under the cursor, a point is inserted at the projected canvas position
            // in the returned segment, its undo is recorded, and it becomes the cut point.
            val (undoAction, p1) = path.handler.insertPoint(g, position, false, segment)
            undo += undoAction
            p1
        }

        val allPoints = source.allPointRef
        // Position of the cut point among all point refs; the assert requires it to be present.
        val index = allPoints.indexOf(ArtPathPointRef(cutPoint, source))
        assert(index != -1)


        // 分割
        if (source.isClosed()) {
            // クローズが解除される
            undo += source.handler.createUndo_forAllEdit()
            // Reopening records a full-edit undo first, so the reorder and appended points below
            // can be undone.
            source.setClosed(false)
            if (index != 0) {
                // 分割位置の頂点が先頭になるように並べ替える。
                val numbers = index
                // Each key form is rotated by the same index so the cut point comes first; with
                // index 2 on [a,b,c,d,e], j runs 2,3,4,0,1 and gives [c,d,e,a,b].
                for (keyform in source.keyforms) {
                    var p = keyform.positions.toMutableList()
                    keyform.positions.clear()
                    var j = numbers
                    for (i in 0 until p.size) {
                        keyform.positions.add(p[j])
                        j = (j + 1) % p.size
                    }
                }
            }
            // 先頭の頂点の複製を末尾に追加する。
            val newPoint = CArtPathPoint.create(path, 0.0f, 0.0f)
            // Each key form gets its own copy of a template point at a copy of its new first
            // position, with that point's properties; [c,d,e,a,b] becomes [c,d,e,a,b,c'], so the
            // open path ends where it starts.
            for (keyform in source.keyforms) {
                val point = newPoint.reflectCopy() as CArtPathPoint
                val p0 = keyform.positions[0]

                point.curvePointPosition.point = p0.curvePointPosition.point.reflectCopy() as GVector2
                point.applyProperties(p0)
                keyform.positions.add(point)
            }

        } else {
            // 二つのArtPathに分割する。
            destination =
                ArtPathEditor.instance.duplicatePath(
                    undo,
                    source,
                    models,
                    index,
                    allPoints.size,
                    g
                ).second as CArtPathSource
            // The cut index and point count go to duplicatePath, whose second result is the new
            // path, named after the source with a suffix.
            destination.localName = "${source.nameOrIdString}_div"
        }

        main.selector.clearSelection()
        // 分割した後の末尾カーブポイントを選択させる
        val lastRef = source.allPointRef.last() as ArtPathPointRef
        main.selector.addSelectedPoint(
            ArtPathPointRefEx(
                lastRef,
                g.getModel()
            )
        )

        return true
    }

    /**
     * ユーザの指定位置に最も近い線分を探し、ポイントの挿入先を返す。
     * 
     * @param g 操作コンテキスト
     * @param path 対象となるパス
     * @return 挿入先のインデックスとキャンバス上の位置。見つからない場合はnull
     */
    private fun findNearestSegment(g: ActionContext2, path: CArtPath): Pair<Int, GVector2>? {
        // Without a deformer transform, the identity is used to map local points to the canvas.
        val localMat = g.getModel().getDeformerTransform(path.targetDeformerGuid)
            ?: ITransformBetweenLocalAndCanvas.identity
        val onCanvasPoints =
            path.currentKeyform?.calcLineSegmentInterpolatedPointsOnCanvas(true, localMat)
                ?: return null
        // Each source segment is drawn as stepCount interpolated pieces, which lets a piece index
        // be mapped back to a segment below.
        val stepCount = path.source.divNum + 1
        val mouse = g.getCursorPosOnCanvas()
        // A closed path also has the piece from the last point back to the first, through the
        // modulo below.
        val segmentCount =
            if (path.source.isClosed())
                onCanvasPoints.size
            else
                onCanvasPoints.size - 1

        var bestSegment: Int? = null
        var bestDist = Float.MAX_VALUE
        var bestPoint = g.getCursorPosOnCanvas()

        for (i in 0 until segmentCount) {
            val from = onCanvasPoints[i]
            val to = onCanvasPoints[(i + 1) % onCanvasPoints.size] - from
            // t is the projection of the mouse onto the piece; values outside 0..1 fall off the
            // piece and are skipped, and a zero-length piece gives NaN, which never beats
            // bestDist.
            val t = (mouse - from).dotProduct(to) / to.lengthSq()
            if (t < 0 || t > 1) continue
            val testPoint = from + to * t

            val dist = (mouse - testPoint).lengthSq()
            if (dist < bestDist) {
                bestSegment = i
                bestDist = dist
                bestPoint = testPoint
            }
        }

        return bestSegment?.let {
            // The piece index is turned into an insertion index: with divNum 3, stepCount is 4, so
            // piece 9 gives 9 / 4 + 1 = 3. The result is null if no projection fell on any piece.
            it / stepCount + 1 to bestPoint
        }
    }

    /**
     * Identity of the chosen path for callers, compared by equality.
     */
    fun isSelected(path: CArtPath): Boolean {
        return path == selectedPath
    }
}
