/*
 * Finds which art path and vertex the cursor hits, and splits an art path in two by duplicating
 * it. The object keeps no state. hitTestPoint finds the vertex nearest the cursor, if it lies
 * within the squared range from hitRange. filterEditablePath adds editability, visibility and line
 * tests on top of that vertex test. duplicatePath records every step it takes in the caller's
 * GroupUndo, so the whole split undoes as one group.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathHandler
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRef
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPoint
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.core.CopyParam
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo

object ArtPathEditor {
    val instance get() = this
    /**
     * Squared hit radius: the base squared range times the squared scale setting, so distances can
     * be compared without a square root; a base of 100 (10 px) and a scale of 4 give 400 (20 px).
     */
    private fun hitRange(ac: ActionContext2): Float {
        return ac.baseHitRangeSq() * AppSetting.tool.controllerSetting.ctrlPointEditRangeScaleSq
    }

    /**
     * Measures against the path's calculated form, not its keyforms, and returns the nearest
     * vertex with its squared distance, or null when there are no vertices or the nearest is not
     * strictly inside the range.
     */
    private fun findNearestPoint(point: GVector2, artPath: CArtPath, maxSqDistance: Float): Pair<CArtPathPoint, Float>? {
        val points = artPath.calculatedForm.positions
        if (points.isEmpty()) {
            return null
        }

        val pointsWithDist: MutableList<Pair<CArtPathPoint, Float>> = mutableListOf()
        for (pt in points) {
            val pos = pt.curvePointPosition.point
            val squaredDistance: Float =
                (pos.x - point.x) * (pos.x - point.x) + (pos.y - point.y) * (pos.y - point.y)
            pointsWithDist.add(Pair(pt, squaredDistance))
        }

        // On equal distances the earliest vertex in the list wins.
        val (point, minDist) = pointsWithDist.minByOrNull { it.second }
                ?: return null
        // With squared distances 9 and 25 and a range of 25 the result is the vertex at 9; with a
        // range of 9 the result is null, because the bound is exclusive.
        if (minDist >= maxSqDistance) {
            return null
        }

        return point to minDist
    }

    fun hitTestPoint(artPath: CArtPath, ac: ActionContext2): ArtPathPointRef? {
        val nearestPt = findNearestPoint(ac.cursorPosition(), artPath, hitRange(ac))
        return if (nearestPt != null) ArtPathPointRef(
            nearestPt.first,
            artPath.source
        ) else null
    }

    /**
     * Returns the path itself when it can be edited and is under the cursor, or null in every
     * other case, including a null input.
     */
    fun filterEditablePath(artPath: CArtPath?, ac: ActionContext2): CArtPath? {

        if (artPath == null) {
            return null
        }

        // 選択されたポリラインが編集可能か検査する
        var canHit = true
        // The path must still be registered as a drawable in the action context's model under its
        // guid.
        canHit = canHit && (ac.model().getDrawable(artPath.source.guid) != null)
        canHit = canHit && artPath.source.isEditableInHierarchy
        canHit = canHit && artPath.isVisible

        if (!canHit) {
            return null
        }

        // 頂点に当たる、もしくはライン上にあるならヒット
        if (hitTestPoint(artPath, ac) == null && ArtPathHandler.hitTestLine(
                ac,
                artPath,
                ac.cursorPosition()
            ) == null
        ) {
            return null
        }

        return artPath
    }

    /**
     * Splits the path at startPointIndex and returns (original, copy). With pointCount 5 and
     * startPointIndex 2, the original keeps vertices 0..2 and the copy keeps the original's 2..4,
     * so both share the vertex at the split.
     */
    fun duplicatePath(
        ug: GroupUndo,
        artPath: CArtPathSource,
        model: CModel,
        startPointIndex: Int,
        pointCount: Int,
        ac: ActionContext2
    ): Pair<CArtPathSource, CArtPathSource> {
        val modelSource: CModelSource = model.source

        // アートパス操作のアンドゥ
        // アートパスの頂点数変化のアンドゥ
        val artPathHandler: ACParameterControllableHandler = artPath.handler
        // Captures the keyform state before any vertices are removed, so undo can restore the
        // original's full vertex list.
        ug += artPathHandler.createUndo_forKeyformEdit()

        // コピーする
        val param: CopyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
        // The id resolver must be set up before deepCopy runs inside runWithPostProcess; the !!
        // throws if the copy comes back null.
        modelSource.setupIdMap(param.getIdResolver())

        val divPath: CArtPathSource = param.runWithPostProcess { artPath.deepCopy(param) }!!
        val parent: CPartSource? = artPath.parent

        // Undoを登録
        val addAsChildUndo: ACUndoable? = parent?.handler?.addPartChild(divPath)
        ug += addAsChildUndo

        // 一旦モデル再構築してモデル情報を初期化する
        modelSource.setup()
        model.reinitModelInstance()

        // ターゲットデフォーマを設定
        val deformerGuid: CDeformerGuid =
            artPath.targetDeformerSource?.guid ?: CDeformerGuid.Companion.defaultGuid()
        DeformerCommands.setTargetDeformer(model, divPath, deformerGuid, ug, true)

        // ドローアブルを追加する
        val undoable = modelSource.handler.addDrawableUndo(divPath)
        ug += undoable

        // 選択した頂点以外が残らないように削除して、開始頂点を0に変更する
        for (i in startPointIndex + 1..<pointCount) {
            val undo: ACUndoable? = artPath.handler.createRemovePointUndo(
                ac as ActionFormLookup,
                startPointIndex + 1
            )
            ug += undo
        }
        // Drops the leading vertices from the copy by removing index 0 startPointIndex times.
        for (i in 0..<startPointIndex) {
            val undo: ACUndoable? = divPath.handler.createRemovePointUndo(ac as ActionFormLookup, 0)
            ug += undo
        }

        // 複製した頂点の所有者GUIDを複製先に付け替える
        for (form in divPath.keyforms) {
            for (point in form.positions) {
                point.ownerGuid = divPath.guid
            }
        }
        // The copy is always open, even when the original was closed.
        divPath.closed = false
        val parent1: CPartSource? = artPath.parent
        if (parent1 != null) {
            // Places the copy directly after the original among its parent's children; if indexOf
            // returns -1, the copy goes first.
            val index: Int = parent1.children.indexOf(artPath) + 1
            val undo: ACUndoable? = divPath.handler.changePart(parent1, index)
            ug += undo
        }

        divPath.localName = artPath.nameOrIdString + "_div"
        divPath.brushGuid = artPath.brushGuid

        return Pair(artPath, divPath)
    }
}
