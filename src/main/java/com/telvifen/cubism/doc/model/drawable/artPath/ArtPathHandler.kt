/*
 * Edits a single art path and all of its keyforms. It hit-tests the stroke mesh, moves, inserts
 * and removes control points, switches the brush texture input and builds undo groups, and its
 * companion object creates new art path sources. Insertion runs from addPoint to addPointInternal,
 * which branches on the current keyform's point count. With two or more points, addPointToForms
 * either extends an open end, placing each keyform's point by terminal distance and angle, or
 * splits a segment on the current keyform and reproduces the same ratio on every other keyform.
 * Every keyform gets the new point at the same index, so point counts stay aligned. Edit methods
 * create their undo group before positions change.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.HitResult
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.drawable.TextureState
import com.telvifen.cubism.doc.model.drawable.artMesh.ArtMeshHandler
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.cubism.doc.model.drawable.artPath.Line.builder.SegmentFinder
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_ModelImage
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_TextureAtlasRegion
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.parts.ArtPathSelection
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.doc.CoordType
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.editableMesh.triangulation.GeometryUtil
import com.telvifen.graphics3d.type.GMatrix23
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArrayList
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CFloatColor
import com.telvifen.type.CFormGuid
import com.telvifen.type.CPartGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.PolylineSimplifier
import com.telvifen.util.UUOption
import com.telvifen.util.toArrayList
import app.text.Messages

/**
 * アートパスの処理を行うクラス。
 */
class ArtPathHandler(private val source: CArtPathSource) : ACParameterControllableHandler() {
    /** アートパスの選択。  */
    private val selection = ArtPathSelection(this)

    /** アートパスのソースを得る。 */
    val artPathSource: CArtPathSource
        get() = source

    /** アートパスの選択を得る。 */
    val artPathSelection: ArtPathSelection
        get() = selection

    /**
     * キーフォーム
     */
    private val keyforms: CArrayList<CArtPathForm>
        get() = source.keyforms

    /**
     * アートパスへのヒットを判定する。
     *
     * @param actionContext アクションの状況を持つ。
     *
     * @return ヒット結果、なければnull
     */
    override fun hitTest(actionContext: ActionFormLookup, point: GVector2, selectableDistance: Float): HitResult? {
        // The !! fails if the context's model holds no art path with this source's guid.
        val artPath = actionContext.getModel().getArtPath(source.guid)!!

        // Only an ActionContext2 is tested, and the tolerance is read from that context inside
        // hitTestPoint. Any other lookup gets null.
        return if (actionContext is ActionContext2) {
            hitTestPoint(actionContext, artPath, point)
        } else {
            null
        }
    }

    override fun getBounds() {
    }

    /** 指定の頂点を移動する。 */
    fun movePoint(
        model: CModel, point: CArtPathPoint,
        relativeMove: GVector2
    ): ACUndoable {
        // The undo group is built before the point moves, and the caller gets it back to register
        // the edit.
        val undo = createUndo_forAllEdit()
        val artPath = model.getArtPath(source.guid)!!
        applyPointPosition(point, artPath, model, relativeMove)
        return undo
    }

    /**
     * 頂点を追加する。
     *
     * @param context アクションの状況を持つ
     * @param v 追加する頂点のキャンバス座標系での位置
     */
    fun addPoint(
        context: ActionFormLookup, v: GVector2, envolve: Boolean,
        selectedIndicesAppendedOrNull: Int = -1, setting: CArtPathDefaultBrushSetting? = null
    ): Pair<ACUndoable, CArtPathPoint> {
        // An index of -1 means none was chosen. addPointInternal and addPointToForms then append
        // at the end, or use the segment after the last point on a closed path.
        return addPointInternal(context.getModel(), v, envolve, selectedIndicesAppendedOrNull, setting)
    }

    /**
     * Creates one new point and inserts it into every keyform. Its position and attributes are
     * worked out per keyform, and the case depends on how many points the current keyform already
     * holds.
     */
    private fun addPointInternal(
        model: CModel, v: GVector2, envolve: Boolean,
        selectedIndicesAppendedOrNull: Int, setting: CArtPathDefaultBrushSetting?
    ): Pair<ACUndoable, CArtPathPoint> {
        val artPath = model.getArtPath(source.guid)!!
        val undo = createUndo_forAllEdit()
        // createPoint fills width, color and opacity from setting, or falls back to 10, the
        // default color and 1.
        val point = createPoint(artPath, v, setting)

        // A missing current keyform ends the call with IllegalStateException, and no form has been
        // changed by then.
        val calculatedForm = artPath.currentKeyform ?: error("illegal_state : ")
        val calculatedPoints = calculatedForm.positions ?: error("illegal_state : ")

        val allForms = keyforms

        // Zero points: the first point. One point: a second point beside it. More points:
        // delegated, because end extension and segment splitting need a neighbouring segment.
        when (calculatedPoints.size) {
            0 -> {
                // On an empty path each keyform gets the new point at index 0, placed at v on the
                // canvas.
                allForms.forEach { form ->
                    applyPointPosition(point, artPath, model, v)
                    form.positions.add(0, point.reflectCopy())
                }
            }
            1 -> {
                // With a single existing point, -1 becomes 1, which appends after it. Index 0
                // would prepend instead.
                val selectedIndicesAppendedOrNullChecked =
                    if (selectedIndicesAppendedOrNull == -1) 1 else selectedIndicesAppendedOrNull

                val isFirstSelected =
                    selectedIndicesAppendedOrNullChecked == 0 || selectedIndicesAppendedOrNullChecked == 1

                // Only indices 0 and 1 are valid when one point exists.
                assert(isFirstSelected)

                // The new point is placed at v for the current keyform first, so its offset from
                // the existing point can be measured. For example, existing (10,10) and new
                // (14,13) give movedDistance (4,3).
                applyPointPosition(point, artPath, model, v)
                val moveTo = point.curvePointPosition.point
                val movedDistance =
                    moveTo.minus(artPath.currentKeyform!!.positions.first().curvePointPosition.point)

                // Each keyform adds the same offset to its own first point. A keyform whose point
                // sits at (50,20) gets the new point at (54,23).
                allForms.forEach { form ->
                    val offsetTo =
                        form.positions.first().curvePointPosition.point.plus(movedDistance)

                    // terminalInfo is null, so copyEndpointAttributes copies attributes from the
                    // chosen end and uses offsetTo as the position.
                    copyEndpointAttributes(
                        selectedIndicesAppendedOrNullChecked == 0,
                        point,
                        form,
                        null,
                        offsetTo
                    )
                    form.positions.add(selectedIndicesAppendedOrNullChecked, point.reflectCopy())
                }
            }
            else -> {
                // Two or more points: the new point is placed either at an open end or inside a
                // segment.
                addPointToForms(allForms, artPath, model, v, point, envolve, selectedIndicesAppendedOrNull)
            }
        }

        return Pair(undo, point)
    }

    private fun addPointToForms(
        allForms: List<CArtPathForm>,
        artPath: CArtPath,
        model: CModel,
        v: GVector2,
        point: CArtPathPoint,
        envolve: Boolean,
        selectedIndicesAppendedOrNull: Int
    ) {
        val calculatedForm = artPath.currentKeyform ?: error("illegal_state : ")
        val calculatedPoints = calculatedForm.positions ?: error("illegal_state : ")

        val pointCount = calculatedPoints.size

        // The end branch below runs on an open path when the index is 0, -1, or at or beyond
        // pointCount. Any other index, or any index on a closed path, splits a segment.
        val isFirstSelected = selectedIndicesAppendedOrNull == 0

        // 閉じていないアートパスの端に追加する場合
        if ((isFirstSelected || (selectedIndicesAppendedOrNull <= pointCount - 1 && selectedIndicesAppendedOrNull != -1).not())
            && artPath.source.isClosed.not()
        ) {

            // 0 prepends and pointCount appends. With 5 points, an append inserts at index 5.
            val firstOrLast = if (isFirstSelected) 0 else pointCount
            // The distance and turn angle of v relative to the chosen end are measured once on the
            // current keyform and then reused for every keyform.
            val terminalAddPointInfo =
                calcTerminalAddPointInfo(artPath, v, model, isFirstSelected)

            // point is rewritten for each keyform before reflectCopy() is inserted, so each
            // insertion carries that keyform's attributes and position.
            allForms.forEach { form ->
                copyEndpointAttributes(isFirstSelected, point, form, terminalAddPointInfo, v)
                form.positions.add(firstOrLast, point.reflectCopy())
            }

        } else {
            // -1 inserts at pointCount. On a closed path that is the segment from the last point
            // back to the first.
            val index = if (selectedIndicesAppendedOrNull == -1) pointCount else selectedIndicesAppendedOrNull

            // The current keyform is handled first. It fixes the canvas position and returns the
            // ratio along the segment that the other keyforms reuse.
            val ratio = interpolatePointAttributes(index, artPath, v, model, artPath.currentKeyform!!, point, envolve)

            // The current keyform gets its copy before the loop below, and the loop skips it by
            // guid, so it receives the point only once.
            artPath.currentKeyform!!.positions.add(index, point.reflectCopy())

            // Every other keyform places the point at the same ratio along its own version of the
            // segment between index-1 and index.
            allForms.filter { it.guid != artPath.currentKeyform!!.guid }
                .forEach { form ->
                    setPointOnSegment(index, ratio, point, form, artPath, model)
                    form.positions.add(index, point.reflectCopy())
                }
        }
    }

    /**
     * Builds a temporary point at v, moves it, and measures its position against the chosen end of
     * the current keyform.
     */
    private fun calcTerminalAddPointInfo(
        artPath: CArtPath,
        v: GVector2,
        model: CModel,
        isFirstSelected: Boolean
    ): TerminalAddPointInfo? {
        val pt = CArtPathPoint.create(artPath, v.x, v.y)

        // The ACUndoable returned by movePoint is not added to any group here.
        movePoint(model, pt, v)

        // Returns null when the current keyform has fewer than two points. copyEndpointAttributes
        // then falls back to the raw position.
        return computeTerminalInfo(artPath, pt.curvePointPosition.point, isFirstSelected)
    }

    /**
     * Wraps the point in canvas-aware references so moveToOnCanvas can convert the canvas position
     * v into the point's own coordinates, using the model's deformers.
     */
    private fun applyPointPosition(
        targetPoint: CArtPathPoint,
        artPath: CArtPath,
        model: CModel,
        v: GVector2
    ) {
        val ptRef: IPointRefEx =
            ArtPathPointRefEx(ArtPathPointRef(targetPoint, artPath.source), model)

        ptRef.moveToOnCanvas(v)
    }

    /**
     * Places targetPoint on the given keyform, blends width, color and opacity from the two
     * neighbours at index, and returns the blend ratio. setPointOnSegment reuses that ratio so the
     * split falls at the same relative spot in every keyform.
     */
    private fun interpolatePointAttributes(
        index: Int, artPath: CArtPath, v: GVector2, model: CModel,
        calculatedForm: CArtPathForm, targetPoint: CArtPathPoint, envolve: Boolean
    ): Float {
        run {
            // The only caller passes the current keyform, so here the point snaps onto the drawn
            // line only when envolve is true. Otherwise it is placed exactly at v.
            if (envolve || artPath.currentKeyform?.guid != calculatedForm.guid) {
                val transformToCanvas =
                    model.getDeformerTransform(source.targetDeformerGuid)
                        ?: ITransformBetweenLocalAndCanvas.identity
                // The subdivided line is built on the canvas using the target deformer's
                // transform, or the identity when there is none. nearestSegment then picks the
                // sub-segment closest to v.
                val pts = calculatedForm.calcLineSegmentInterpolatedPointsOnCanvas(true, transformToCanvas)
                val nearestSegment = SegmentFinder.nearestSegment(pts, v)
                val pair1 = nearestSegment.first.toInt()

                val leftPoint = pts[pair1]
                val rightPoint = pts[pair1 + 1]
                // The foot of the perpendicular from v onto that sub-segment, clamped to it,
                // becomes the new position, so the point lies on the visible stroke.
                val pointOnLine =
                    PolylineSimplifier.closestPointOnSegment(v, leftPoint, rightPoint)
                applyPointPosition(targetPoint, artPath, model, pointOnLine)
            } else {
                applyPointPosition(targetPoint, artPath, model, v)
            }
        }

        // The position is read back after applyPointPosition, so the weights below use the placed
        // point and not the raw v.
        val pointCanvas = targetPoint.curvePointPosition.point

        val calcedPointsOnCanvas = calculatedForm.positions.map { it.curvePointPosition.point }

        // computeIndexWeights gives the neighbour indices and how far the point sits toward the
        // right neighbour, from 0 to 1.
        val indexWeights = computeIndexWeights(
            calcedPointsOnCanvas,
            index,
            artPath,
            pointCanvas
        )

        val (leftPointIndex, rightPointIndex, ratio) = indexWeights

        val leftPoint = calculatedForm.positions[leftPointIndex]
        val rightPoint = calculatedForm.positions[rightPointIndex]

        // A linear blend in which ratio is the right neighbour's share. Widths 4 and 8 with ratio
        // 0.25 give 4·0.75 + 8·0.25 = 5.
        targetPoint.width =
            (leftPoint.width * (1 - ratio) + rightPoint.width * ratio)
        targetPoint.color =
            (leftPoint.color * (1 - ratio))
                .plus(rightPoint.color * ratio)
        targetPoint.opacity =
            (leftPoint.opacity * (1 - ratio) + rightPoint.opacity * ratio)

        // If the blended values fail the point's own check, clamp() pulls them back into its
        // accepted ranges.
        if (!targetPoint.verify()) {
            targetPoint.clamp()
        }

        return ratio
    }

    /**
     * Returns the left and right neighbours of insertion index, wrapping around the point list,
     * and the share of the right neighbour.
     */
    private fun computeIndexWeights(
        calcedPointsOnCanvas: List<GVector2>,
        index: Int,
        artPath: CArtPath,
        pointCanvas: GVector2
    ): Triple<Int, Int, Float> {
        // floorMod wraps the indices. With 4 points, index 0 gives left 3 and right 0, and index 4
        // gives left 3 and right 0.
        val leftPointIndex = Math.floorMod(index - 1, calcedPointsOnCanvas.size)
        val rightPointIndex = Math.floorMod(index, calcedPointsOnCanvas.size)
        val leftGrid = calcedPointsOnCanvas[leftPointIndex]
        val rightGrid = calcedPointsOnCanvas[rightPointIndex]
        // On an open path, prepending (index 0) takes everything from the first point with ratio
        // 1. Appending (index == size) takes everything from the last point with ratio 0.
        val ratio =

            if (!artPath.source.isClosed && index == 0) 1f else {
                if (!artPath.source.isClosed && index == calcedPointsOnCanvas.size) 0f else {
                    // Otherwise the ratio is the distance to the left neighbour over the total of
                    // both distances. Distances 3 and 1 give 0.75, so the point follows the right
                    // neighbour more.
                    val leftDistance = pointCanvas.minus(leftGrid).length()
                    val rightDistance = pointCanvas.minus(rightGrid).length()
                    // If both distances are zero, the point coincides with both neighbours and
                    // ratio 0 avoids dividing by zero.
                    if ((leftDistance + rightDistance) == 0f) 0f else leftDistance / (leftDistance + rightDistance)
                }
            }

        return Triple(leftPointIndex, rightPointIndex, ratio)
    }

    /**
     * Repeats a split in a non-current keyform. Attributes are blended from that keyform's own
     * neighbours with the ratio from the current keyform, and the point is placed at the same
     * fraction of arc length along that keyform's segment.
     */
    private fun setPointOnSegment(
        index: Int,
        ratio: Float, targetPoint: CArtPathPoint, form: CArtPathForm, artPath: CArtPath, model: CModel
    ) {
        val controlPoints = form.positions
        val transformToCanvas =
            model.getDeformerTransform(source.targetDeformerGuid)
                ?: ITransformBetweenLocalAndCanvas.identity
        // The line is subdivided on the canvas, so each control segment covers divNum consecutive
        // pieces in pts.
        val pts = form.calcLineSegmentInterpolatedPointsOnCanvas(true, transformToCanvas)

        // Same wrapping as computeIndexWeights. A closed path inserting at 0 uses the segment from
        // the last point to the first.
        val leftIndex = Math.floorMod(index - 1, controlPoints.size)
        val rightIndex = Math.floorMod(index, controlPoints.size)
        val controlPtA = controlPoints[leftIndex]
        val controlPtB = controlPoints[rightIndex]
        targetPoint.width =
            (controlPtA.width * (1 - ratio) + controlPtB.width * ratio)
        targetPoint.color =
            (controlPtA.color * (1 - ratio)).plus(controlPtB.color * ratio)
        targetPoint.opacity =
            (controlPtA.opacity * (1 - ratio) + controlPtB.opacity * ratio)
        // One more than source.divNum. The segment leaving control point k starts at pts[k·divNum]
        // and spans divNum pieces.
        val divNum = artPath.source.divNum + 1
        // Walks the segment's arc length up to lineLenSum·ratio. With four pieces of length 2 and
        // ratio 0.6, the target is 4.8: two pieces use 4, and the point lands 0.4 of the way into
        // the third.
        val calculatedMid: GVector2? = if (ratio != 0f) {
            val lineLenSum =
                (leftIndex * divNum until leftIndex * divNum + divNum).map { pts[it].distance(pts[it + 1]) }
                    .sum()

            var posInLine: GVector2? = null
            var atCurr = lineLenSum * ratio
            for (i in leftIndex * divNum until leftIndex * divNum + divNum) {
                val currLineLen =
                    pts[i].distance(pts[i + 1])
                // The first piece that can hold the remaining length contains the target, and it
                // is interpolated inside that piece.
                if (currLineLen >= atCurr) {
                    posInLine = pts[i].interpolate(pts[i + 1], atCurr / currLineLen)
                    break
                }
                atCurr -= currLineLen
            }
            posInLine
        } else {
            // A ratio of 0 places the point at the segment's starting control point without
            // walking.
            pts[leftIndex * divNum]
        }

        assert(calculatedMid != null)

        // The arc-length position is on the canvas, so it goes through the same canvas-to-point
        // conversion as user clicks.
        applyPointPosition(targetPoint, artPath, model, calculatedMid!!)
    }

    /**
     * Used when extending an open end. It copies width, color and opacity from the first or last
     * point of form and sets the position either from terminal info or from fallback.
     */
    private fun copyEndpointAttributes(
        isFirstSelected: Boolean,
        targetPoint: CArtPathPoint,
        form: CArtPathForm,
        terminalInfo: TerminalAddPointInfo?,
        fallback: GVector2
    ) {
        val controlPts = form.positions
        // isFirstSelected picks index 0, otherwise the last index.
        val basePoint = if (isFirstSelected) 0 else controlPts.size - 1
        targetPoint.width = controlPts[basePoint].width
        targetPoint.color = controlPts[basePoint].color
        targetPoint.opacity = controlPts[basePoint].opacity
        // With terminal info and at least two points, the new point sits at the recorded distance
        // from this keyform's end, turned by the recorded angle from this keyform's terminal
        // direction.
        if (controlPts.size >= 2 && terminalInfo != null) {
            targetPoint.curvePointPosition.point =
                terminalInfo.offsetBy(
                    controlPts[basePoint].curvePointPosition.point,
                    form.terminalDirection(isFirstSelected)
                )
        } else {
            // Used when no terminal info exists or the keyform has fewer than two points. The new
            // point then sits exactly at fallback.
            targetPoint.curvePointPosition.point = fallback
        }
    }

    /** 選択された点の数を取得する。  */
    fun getSelectedPointCount(): Int {
        return artPathSelection.pointSelector.selectedPoints.size
    }

    /** 戻り値 選択した頂点の中に一番最初の頂点が存在する。  */
    fun isFirstPointSelected(context: ActionFormLookup): Boolean {
        return isEndPointSelected(context, true)
    }

    /** 戻り値 選択した頂点の中に一番最後の頂点が存在する。  */
    fun isLastPointSelected(context: ActionFormLookup): Boolean {
        return isEndPointSelected(context, false)
    }

    /** 選択している頂点のindexを返す。  */
    fun getSelectedPointIndices(context: ActionFormLookup): CArrayList<Int> {
        // Point references are reduced to control-point ids, because selected refs and keyform
        // points are matched by id and not by identity.
        val selectedPoints =
            artPathSelection.pointSelector.selectedPoints

        val pointIds = selectedPoints.mapNotNull { (it as? ArtPathPointRef)?.sourcePoint?.ctrlPtId }

        val artPath = context.getModel().getArtPath(source.guid)!!

        // Without a current keyform no order exists, so the result is empty.
        val calculatedPoints =
            artPath.currentKeyform?.positions ?: return CArrayList()

        val result = CArrayList<Int>()
        // Indices follow the current keyform's point order and come out in ascending order.
        for (i in 0 until calculatedPoints.size) {
            if (pointIds.contains(calculatedPoints[i].ctrlPtId)) {
                result.add(i)
            }
        }

        return result
    }

    /**
     * 端点が選択されたかどうかを判断する
     *
     * @param fromFirstEndPoint true: 最初の頂点を判断する false: 最後の頂点を判断する.
     * @return 選択した頂点の中に選択した端点が存在するか
     */
    private fun isEndPointSelected(context: ActionFormLookup, fromFirstEndPoint: Boolean): Boolean {
        // Returns false when there is no current keyform, no points, or the end point lacks a
        // control-point id.
        val selection = this.artPathSelection.pointSelector.selectedPoints

        val artPath = context.getModel().getArtPath(source.guid)!!

        val currentKeyform = artPath.currentKeyform ?: return false

        val calculatedPoints = currentKeyform.positions ?: return false

        val endPt =
            if (fromFirstEndPoint) calculatedPoints.firstOrNull() else calculatedPoints.lastOrNull()

        endPt ?: return false

        val guid = endPt.ctrlPtId ?: return false

        for (ptRef in selection) {
            // A selected reference that is not an ArtPathPointRef, or that has no id, ends the
            // search with false at once, even if later references would match.
            val sourceGuid = (ptRef as? ArtPathPointRef)?.sourcePoint?.ctrlPtId ?: return false

            if (sourceGuid == guid) {
                return true
            }
        }

        return false
    }

    /** すべてのキーフォームから [index] 番目の頂点を取り除く（[createRemovePointUndo] と同じ） */
    fun removePoint(context: ActionFormLookup, index: Int): ACUndoable = createRemovePointUndo(context, index)

    /** [index] の位置に頂点を加える（[addPoint] と同じ） */
    fun insertPoint(
        context: ActionFormLookup, v: GVector2, envolve: Boolean, index: Int, setting: CArtPathDefaultBrushSetting? = null
    ): Pair<ACUndoable, CArtPathPoint> = addPoint(context, v, envolve, index, setting)

    /**
     * Removes the point at index from every keyform, which keeps point counts aligned, and
     * re-checks art mesh links.
     */
    fun createRemovePointUndo(context: ActionFormLookup, index: Int): ACUndoable {
        // The undo group is created before any keyform changes, and the link refresh below adds
        // its changes to the same group.
        val undo = createUndo_forAllEdit() as GroupUndo

        val allForms = keyforms

        allForms.forEach { form ->
            form.positions.removeAt(index)
        }

        // refreshLinks receives the whole model source and the undo group, so link changes made by
        // removing the point can be undone together with the removal.
        CArtPathPointToArtMeshExtension.refreshLinks(context.getModel().source, undo)

        return undo
    }

    /** 選択されている頂点の、全頂点の中でのインデックスを取得する。  */
    fun getMatchingPointIndices(context: ActionFormLookup): CArrayList<Int> {
        // Unlike getSelectedPointIndices, this reads selections from the modeling edit mode's
        // selector and keeps only those for this art path's guid.
        val artPath = context.getModel().getArtPath(source.guid)!!

        val selectingPoints = CArrayList<Int>()
        val pts = artPath.allPointRefEx

        val modelingEditMode = context.getModelingEditMode()

        modelingEditMode?.selector?.forEach { selection ->
            if (selection.guid == source.guid) {
                val selectedPoints = selection.pointSelector.selectedPoints
                // Each pairing of a path point with a selected point that shares its control-point
                // id adds the path index, so several matching selections for one point add its
                // index more than once.
                for (index in pts.indices) {
                    for (index2 in selectedPoints.indices) {
                        val selectedPt = selectedPoints[index2] as ArtPathPointRef
                        val currentPt = (pts[index] as ArtPathPointRefEx)._sourcePoint
                        if (currentPt?.ctrlPtId == selectedPt._sourcePoint?.ctrlPtId) {
                            selectingPoints.add(index)
                        }
                    }
                }
            }
        }
        return selectingPoints
    }

    /**
     * 詳細はArtMeshHandlerを参照してください。
     * @param isTextureAtlas null の場合は現在のテクスチャ状態から判断する。
     * @param selectedArtMeshHandler テクスチャを設定できなかったアートパスを集める。
     * null の場合は集めない。
     */
    fun updateTextureState(
        isTextureAtlas: Boolean?, selectedArtMeshHandler: ArtMeshHandler.TextureStateErrors?
    ) {
        // Switches the brush to its first model-image texture input and refreshes the brush
        // texture. If there is none, an error state is recorded, but only while the art path is
        // visible in the hierarchy.
        fun changeModelImage(paintData: CArtPathBrush) {
            val modelImage =
                paintData.textureInputs.map { it as? CTextureInput_ModelImage }
                    .filterNotNull()
                    .firstOrNull()
            if (modelImage != null) {
                paintData.currentTextureInputData = modelImage

                ArtPathBrushUpdater.updateTexture(paintData)

                source.textureState = TextureState.MODEL_IMAGE
            } else {
                // A hidden art path keeps its previous texture state, and it is not added to the
                // error collection.
                if (source.isVisibleInHierarchy) {
                    source.textureState = TextureState.NO_MODEL_IMAGE_ERROR

                    selectedArtMeshHandler?.getNoModelImageSources()?.add(source)
                }
            }
        }

        // The texture-atlas counterpart. It picks the first atlas-region input, and when none
        // exists it records NO_TEXTURE_ATLAS and collects the source.
        fun changeTextureAtlas(paintData: CArtPathBrush) {
            val textureInput =
                paintData.textureInputs.map { it as? CTextureInput_TextureAtlasRegion }
                    .filterNotNull()
                    .firstOrNull()
            if (textureInput != null) {
                paintData.currentTextureInputData = textureInput

                ArtPathBrushUpdater.updateTexture(paintData)

                source.textureState = TextureState.TEXTURE_ATLAS
            } else {
                if (source.isVisibleInHierarchy) {
                    source.textureState = TextureState.NO_TEXTURE_ATLAS

                    selectedArtMeshHandler?.getNoTextureAtlasSources()?.add(source)
                }
            }
        }

        try {
            val paintData = source.brush

            // Without a brush neither kind of texture input exists. The state becomes an extension
            // error and the error collector is flagged.
            if (paintData == null) {
                source.textureState =
                    TextureState.NO_TEXTURE_INPUT_EXTENSION_ERROR

                selectedArtMeshHandler?.setNoTextureInputExtension(true)
                return
            }

            // When isTextureAtlas is null, the current mode is kept: atlas if the state is already
            // TEXTURE_ATLAS, model image in every other state, including the error states.
            val changeToTextureAtlas = isTextureAtlas
                ?: (source.textureState == TextureState.TEXTURE_ATLAS)

            if (changeToTextureAtlas) {
                changeTextureAtlas(paintData)
                return
            }

            changeModelImage(paintData)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Groups the basic-settings, keyform-grid and keyform undos under one name, so a full point
     * edit reverts as a unit.
     */
    override fun createUndo_forAllEdit(actionName: String): ACUndoable {
        val undo =
            GroupUndo(actionName)
        undo += createUndo_forBasicSetting(Messages.get("CUB3-0102"))
        undo += createUndo_forKeyformGridSourceEdit(Messages.get("CUB3-0103"))
        undo += createUndo_forKeyformEdit(Messages.translate("キーフォームの変更"))
        return undo
    }

    override fun createUndo_forBasicSetting(actionName: String): ACUndoable {
        return source.createUndoable_forBasicSettings(actionName)
    }

    /**
     * One SimpleUndo per keyform currently in the source. A keyform added after this group is
     * built is not covered by it.
     */
    override fun createUndo_forKeyformEdit(actionName: String): ACUndoable {
        val undo = GroupUndo(actionName)
        val allForms = source.keyforms
        allForms.forEach { form ->
            undo +=
                SimpleUndo(
                    Messages.translate("Keyformの更新"),
                    form
                )
        }

        return undo
    }

    /**
     * 引数で渡したpositionから、近い線の末端までの距離と、線の角度を取得する。
     *
     * @param position 基準となる位置。
     * @param isFirstSelected trueなら始点、falseなら終点を基準にする。
     */
    private fun computeTerminalInfo(
        artPath: CArtPath,
        position: GVector2,
        isFirstSelected: Boolean
    ): TerminalAddPointInfo? {
        // Returns null when the current keyform or its positions are missing, or when fewer than
        // two points exist, because an end direction needs a neighbour.
        val calculatedForm = artPath.currentKeyform ?: return null
        val points = calculatedForm.positions ?: return null

        val posArray =
            (points.map { it.curvePointPosition.point }).toArrayList() ?: return null

        if (posArray.size < 2) {
            return null
        }

        val (distance, endpointDirection, pointerDirection) =
            if (isFirstSelected) {
                val distance2 = posArray[0].distance(position)
                // The end direction points outward, from the neighbour to the end point. The
                // pointer direction goes from the end point to position.
                val endpointDirection = posArray[0].minus(posArray[1])
                val pointerDirection = position.minus(posArray[0])

                Triple(distance2, endpointDirection, pointerDirection)
            } else {
                val distance2 = posArray.last().distance(position)
                val endpointDirection = posArray.last().minus(posArray[posArray.size - 2])
                val pointerDirection = position.minus(posArray.last())

                Triple(distance2, endpointDirection, pointerDirection)
            }

        // The angle is measured from the outward end direction to the pointer. Applying it to
        // another keyform's terminal direction in offsetBy reproduces the same turn.
        val angle = GeometryUtil.angleBetween(endpointDirection, pointerDirection)

        return TerminalAddPointInfo(distance, angle)

    }

    /**
     * Holds the distance and angle from computeTerminalInfo for reuse on every keyform.
     */
    private data class TerminalAddPointInfo(val distance: Float, val angle: Float) {

        /**
         * Rotates direction by angle about the zero vector, scales it by distance and adds it to
         * position. With angle 0, distance 5 and direction (1,0), position (2,3) becomes (7,3).
         */
        fun offsetBy(position: GVector2, direction: GVector2): GVector2 {
            return position.plus(
                GMatrix23.rotation(
                    angle,
                    GVector2()
                ).transform(direction).times(distance)
            )
        }
    }

    override fun getSource(): ACParameterControllableSource {
        return source
    }

    override fun getSelection(): ACParameterControllableSelection {
        return artPathSelection
    }

    companion object {
        /**
         * True when the first point-to-mesh extension maps at least one point. A missing extension
         * counts as size 0 and gives false.
         */
        fun hasPointToMeshExtension(it: CArtPathSource): Boolean {
            return it.extensions.mapNotNull { elem -> elem as? CArtPathPointToArtMeshExtension }
                .firstOrNull()?.artPathPointToPointInTriangle?.size ?: 0 >= 1
        }

        /**
         * True only for a point of an art path whose first point-to-mesh extension has an entry
         * for this point's control-point id.
         */
        fun hasTriangleReference(pt: IPointRef): Boolean {
            val artPt = pt as? ArtPathPointRef ?: return false
            val target = artPt.source as? CArtPathSource ?: return false

            return target.extensions.mapNotNull { it as? CArtPathPointToArtMeshExtension }
                .firstOrNull()?.artPathPointToPointInTriangle?.get(artPt.sourcePoint.ctrlPtId) != null
        }

        fun anyHasPointToMeshExtension(it: List<CArtPathSource>): Boolean {
            return it.any { hasPointToMeshExtension(it) }
        }

        fun showUnsupportedMessage() {
            UUOption.showError(Messages.get("CUB3-2484"))
        }

        /**
         * @return 編集可能な状態か否か
         * */
        fun checkEditable(
            model: CModel, source: CArtPathSource,
            cePack: CECompletePack
        ): Boolean {
            // Wraps the single source in a list so one rule covers single and multiple checks.
            return checkEditableList(model, arrayListOf(source), cePack)
        }

        fun checkEditableList(
            model: CModel, targets: List<CArtPathSource>,
            cePack: CECompletePack
        ): Boolean {
            // Every target must resolve to an art path in model that has a current keyform. An
            // empty list passes.
            val hasCalcuratedForm =
                targets.all {
                    model.getArtPath(it.guid)
                        ?.currentKeyform != null
                }
            // A hint is shown on the current view context, if there is one, with the value 2f, and
            // the edit is refused.
            if (!hasCalcuratedForm) {
                cePack.currentViewContext?.showHint(
                    Messages.get("CUB3-2276"),
                    2f
                )
                return false
            }

            return true
        }

        // アートパス作成処理

        private fun createPoint(
            artPath: CArtPath,
            v: GVector2,
            setting: CArtPathDefaultBrushSetting?
        ): CArtPathPoint {
            // The point starts at v with attributes from setting or defaults. Callers then
            // overwrite its position and attributes for each keyform.
            val point = CArtPathPoint.create(artPath, v.x, v.y)
            point.width = setting?.width ?: 10f

            point.color =
                if (setting == null || setting.color == null) {
                    CArtPathPoint.defaultColor().reflectCopy()
                } else {
                    CFloatColor(setting.color!!)
                }

            point.opacity = setting?.opacity ?: 1f
            return point
        }

        fun createArtPath(
            main: CModelingEditMode_Main,
            name: String,
            modelSource: CModelSource,
            id: CDrawableId?,
            parent: ACParameterControllableSource?,
            order: Int?,
            undo: GroupUndo
        ): CArtPathSource {
            // The source is created and attached to its parent part first, then registered as a
            // drawable in the same undo group.
            val artPathSource = createArtPathSource(name, modelSource, id, parent, order, undo)
            undo += modelSource.handler.addDrawableUndo(artPathSource)

            // Undo and redo change the drawable set, so the listener rebuilds model instances and
            // the part palette each time.
            undo.addUndoRedoListener {
                modelSource.updateModelInstances()
                main.completePack.updatePartPalette()
            }

            // Instances are rebuilt once now as well, so the new source is in use before any undo
            // happens.
            modelSource.updateModelInstances()

            return artPathSource
        }

        fun createArtPathWithPoints(
            main: CModelingEditMode_Main,
            name: String,
            modelSource: CModelSource,
            id: CDrawableId?,
            parent: ACParameterControllableSource?,
            order: Int?,
            undo: GroupUndo,
            positions: CArrayList<GVector2>,
            widths: CArrayList<Float>,
            colors: CArrayList<CFloatColor>,
            opacity: CArrayList<Float>,
            isCornerList: CArrayList<Boolean>
        ): CArtPathSource {
            // Only positions and widths are checked for equal size. Colors, opacity and corner
            // flags are read at the same indices and must be at least as long.
            assert(positions.size == widths.size)

            val artPathSource = createArtPath(main, name, modelSource, id, parent, order, undo)

            val alignedCalcPointsList =
                CArrayList<CArtPathPoint>()

            // Builds one point per index, with the position and attributes taken from the parallel
            // lists.
            for (index in 0..(positions.size - 1)) {
                val modifiedPoint = CArtPathPoint(artPathSource.guid)
                modifiedPoint.curvePointPosition.point = positions[index]
                modifiedPoint.width = widths[index]

                modifiedPoint.color = colors[index]
                modifiedPoint.opacity = opacity[index]
                modifiedPoint.corner = isCornerList[index]

                alignedCalcPointsList.add(modifiedPoint)
            }

            // 作成時に最初のキーフォームが作られている
            assert(artPathSource.keyforms.isNotEmpty())

            // The list replaces the positions of the only keyform that createArtPathSource added.
            // Other keyforms are not touched.
            artPathSource.keyforms[0].positions = alignedCalcPointsList

            return artPathSource
        }

        private fun createArtPathSource(
            name: String,
            modelSource: CModelSource,
            id: CDrawableId?,
            parent: ACParameterControllableSource?,
            order: Int?,
            undo: GroupUndo
        ): CArtPathSource {
            // Builds the source, attaches it to a parent part within undo, then names it and gives
            // it one default keyform and a keyform grid.
            val artPathSource = CArtPathSource(modelSource)

            artPathSource.localName = name
            // The id and order are set only when given, so null keeps the source's own defaults.
            id?.let {
                artPathSource.id = it
            }

            order?.let {
                artPathSource.setDefaultOrder_forEditor(it)
            }

            // parentのタイプによって、処理を変える
            val parentPartSource = when (parent) {
                is ACDeformerSource -> {
                    // Under a deformer, the art path targets that deformer and lives in the
                    // deformer's parent part, or the root part if the deformer has none.
                    artPathSource.targetDeformerGuid = parent.guid
                    parent.parent ?: modelSource.rootPart
                }
                is CPartSource -> {
                    // Under a part, the art path targets the root deformer and becomes a child of
                    // that part.
                    artPathSource.targetDeformerGuid = CDeformerGuid.root()
                    parent
                }
                else -> {
                    // parentがnullならそのままルートパートを指定
                    if (parent == null) {
                        // With no parent, both part and deformer are the roots. For other
                        // controllable parents, the art path inherits the parent's deformer and
                        // joins the parent's part.
                        artPathSource.targetDeformerGuid = CDeformerGuid.root()
                        modelSource.rootPart
                    } else {
                        // Part以外のParameterControllableSourceを親とするときはそのsourceを継承する
                        artPathSource.targetDeformerGuid = parent.targetDeformerGuid
                        // parent.parentがnullの時だけrootPartを指定する
                        parent.parent ?: modelSource.rootPart
                    }
                }
            }

            // 親パート内での指定された親の位置に追加する。
            val newIndex = parentPartSource.indexOf(parent?.guid)

            // 見つからない時は先頭に追加する。
            val createdPartChildIndex = if (newIndex >= 0) newIndex else 0

            // An inherited deformer guid can be notSet, and it is replaced by the root deformer so
            // the art path always has a target.
            if (artPathSource.targetDeformerGuid == CDeformerGuid.notSet()) {
                artPathSource.targetDeformerGuid = CDeformerGuid.root()
            }

            // The position found above, or 0 when the parent is not among the part's children, is
            // where the art path is inserted, and the insertion goes into undo.
            undo += parentPartSource.handler.addPartChild(artPathSource, createdPartChildIndex)

            val nameCandidate =
                if (parentPartSource.guid == CPartGuid.root()) {
                    // rootPartの時はそのまま名前を使う
                    name
                } else {
                    // Outside the root part the name is built from a format message and the parent
                    // part's name or id, then made unique within the model.
                    val nameFormat: String = Messages.get("CUB3-2273")
                    val canidateName =
                        String.format(
                            nameFormat,
                            parentPartSource.nameOrIdString
                        )
                    // 名前が被らないようにしている
                    artPathSource.modelSource.handler.resolveUniqueName(canidateName)
                }

            artPathSource.localName = nameCandidate

            // Keyformを追加
            val createdKeyforms =
                ArrayList<CArtPathForm>()
            // The default keyform starts with no points. Its coordinate type is chosen after
            // targetDeformerGuid is settled, so it matches the final deformer.
            val defaultKeyform =
                CArtPathForm(
                    artPathSource,
                    500,
                    1f,
                    ArrayList(),
                    getDefaultCoordType(artPathSource)
                )

            // 作ったキーフォームに必要なguidとorderを付けた
            defaultKeyform.guid = CFormGuid()
            // The keyform gets a fresh guid and the source's editor draw order before it is added.
            defaultKeyform.drawOrder = artPathSource.getDefaultOrder_forEditor()

            artPathSource.keyforms.add(defaultKeyform)
            createdKeyforms.add(defaultKeyform)

            // KeyformGridSourceを生成
            val keyformGridSource =
                KeyformGridSource(artPathSource)
            // The grid's initial keyform is the one just created, which createArtPathWithPoints
            // later fills through keyforms[0].
            keyformGridSource.initialKeyform = createdKeyforms.first().guid
            artPathSource.keyformGridSource = keyformGridSource

            return artPathSource
        }

        /**
         * hitTestPoint and hitTestLine run the same mesh test, with the tolerance taken from the
         * context.
         */
        fun hitTestPoint(
            actionContext: ActionContext2, artPath: CArtPath,
            point: GVector2
        ): HitResult? {
            return hitTestMesh(point, actionContext.getSelectableDistance(), artPath)
        }

        /** Hit on the line of [artPath] (its stroke mesh) at [point]. */
        fun hitTestLine(
            actionContext: ActionContext2, artPath: CArtPath,
            point: GVector2
        ): HitResult? = hitTestMesh(point, actionContext.getSelectableDistance(), artPath)

        fun hitTestMesh(
            point: GVector2, selectableDistance: Float,
            artPath: CArtPath
        ): HitResult? {
            // The !! fails if the art path has no built stroke mesh.
            val artPathMesh = artPath.meshContainer.mesh!!

            if (artPathMesh.contains(point)) {
                // Finds which segment the hit falls on, as the index of the point after it, so the
                // opacity of the two points around the hit can be checked.
                val insertIndex =
                    ArtPathToolHandler.calcInsertIndex(
                        point,
                        selectableDistance,
                        artPath
                    )

                val positions = artPath.calculatedForm.positions
                // For an interior segment, insertIndex 2 checks points 1 and 2. If both are fully
                // transparent, nothing visible was hit.
                if (insertIndex in 1 until positions.size) {
                    // 近い位置の頂点の不透明度が両方とも0ならヒットさせない
                    if (positions[insertIndex - 1].opacity == 0f && positions[insertIndex].opacity == 0f) {
                        return null
                    }

                    return HitResult(artPath)
                }

                // 両端の頂点の不透明度が両方とも0ならヒットさせない
                if (positions.first().opacity == 0f && positions.last().opacity == 0f) {
                    // Any other insert index is treated as the closing or end region. The hit is
                    // rejected when the first and last points are both transparent.
                    return null
                }

                return HitResult(artPath)
            }
            return null
        }

        /**
         * Root-deformer targets store points in canvas coordinates. Any other deformer uses its
         * local coordinates.
         */
        private fun getDefaultCoordType(targetPart: ACParameterControllableSource): CoordType {
            return if (targetPart.targetDeformerGuid == CDeformerGuid.root()) {
                CoordType.canvas()
            } else {
                CoordType.deformerLocal()
            }
        }

        /** アートメッシュに割り当てた点があって編集できないとき true */
        fun isEditBlocked(source: CArtPathSource): Boolean = hasPointToMeshExtension(source)

        /**
         * Blocked when any source in the list has a point-to-mesh extension that maps at least one
         * point.
         */
        fun isEditBlocked(sources: List<CArtPathSource>): Boolean = anyHasPointToMeshExtension(sources)

        fun showEditBlockedMessage() = showUnsupportedMessage()

        /** 編集してよいか確かめる（[checkEditable]） */
        fun confirmEdit(model: CModel, source: CArtPathSource, cePack: CECompletePack): Boolean =
            checkEditable(model, source, cePack)

        fun confirmEdit(model: CModel, sources: List<CArtPathSource>, cePack: CECompletePack): Boolean =
            checkEditableList(model, sources, cePack)
    }
}
