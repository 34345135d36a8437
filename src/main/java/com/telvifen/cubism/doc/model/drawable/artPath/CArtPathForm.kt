/*
 * Serializable form of an art path: an ordered list of control points. Keyforms are mixed by
 * calling zero and then one weighted blend per keyform. Each blend sums position, width, opacity
 * and color index by index, and takes id, owner and corner from the form being added. Point refs
 * are built fresh from positions on each call. Curve sampling turns the control points into a
 * dense list of points through LineBuilder, using the source's algorithm and division count.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.drawable.ACDrawableForm
import com.telvifen.cubism.doc.model.drawable.artPath.Line.builder.LineBuilder
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.doc.CoordType
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList

/**
 * アートパスのフォーム: 制御点（位置・太さ・不透明度・色）の並び。
 */
@SerializableClass
class CArtPathForm() : ACDrawableForm() {

    @Serialize
    @get:JvmName("positions_")
    @set:JvmName("positions_")
    var positions: CArrayList<CArtPathPoint> = CArrayList()

    fun getPositions(): CArrayList<CArtPathPoint> = positions

    constructor(source: CArtPathSource?) : this() {
        // The source getter below casts this base source to CArtPathSource.
        _source = source
    }

    constructor(source: CArtPathSource?, drawOrder: Int, opacity: Float, positions: List<CArtPathPoint>, coordType: CoordType) : this(source) {
        this.drawOrder = drawOrder
        this.opacity = opacity
        // Copies the list but not the points, so this form holds the same point objects that were
        // passed in.
        this.positions = CArrayList<CArtPathPoint>().also { it.addAll(positions) }
        this.coordType = coordType
    }

    override val source: CArtPathSource
        get() = super.source as CArtPathSource

    /** [grid] のキーフォームを [parameters] の値で補間する */
    fun interpolate__testImpl(grid: KeyformGridSource, parameters: CParameterSet, selectionState: ModelingSelectionState?) {
        interpolate(grid, parameters)
    }

    /** 制御点（このフォームのローカル座標の位置） */
    override val allPointRef: List<ArtPathPointRef>
        get() = positions.map { ArtPathPointRef(it, source) }

    /** 制御点（キャンバス上の位置はアートパスを動かすデフォーマで変換する） */
    override fun getAllPointRefEx(model: CModel): List<IPointRefEx> = positions.map { ArtPathPointRefEx(ArtPathPointRef(it, source), model) }

    /** The control point of this form with the id of the control point [pointRef] (of any form of the path). */
    override fun getCompatiblePointRefEx(pointRef: IPointRef, model: CModel): IPointRefEx? {
        // A ref that is not an art-path ref is handled by the base implementation.
        val id = (pointRef as? ArtPathPointRef)?.sourcePoint?.ctrlPtId ?: return super.getCompatiblePointRefEx(pointRef, model)
        // Returns null when this form has no point with that id.
        return positions.firstOrNull { it.ctrlPtId == id }?.let { ArtPathPointRefEx(ArtPathPointRef(it, source), model) }
    }

    /**
     * 制御点を結ぶ曲線の上の点（キャンバス座標）。制御点の間をそれぞれ divNum+1 に分け、
     * 区間 k は k*(divNum+1) から (k+1)*(divNum+1) 番目の点になる。[closeLoop] で閉じたパスなら、
     * 最後の制御点から最初の制御点へ戻る区間も加える。
     */
    fun calcLineSegmentInterpolatedPointsOnCanvas(closeLoop: Boolean, transformToCanvas: ITransformBetweenLocalAndCanvas): List<GVector2> {
        // A point that the transform cannot map is kept in local coordinates.
        val pts = ArrayList(positions.map { transformToCanvas.transformLocalToCanvas(it.curvePointPosition.point) ?: it.curvePointPosition.point })
        val corners = ArrayList(positions.map { it.corner })
        // Closing needs both closeLoop and a closed source. The first point and its corner flag
        // are appended, so 3 points become 4 and give 3 segments.
        if (closeLoop && (_source as? CArtPathSource)?.isClosed == true && pts.size >= 2) {
            pts.add(pts.first())
            corners.add(corners.first())
        }
        // With fewer than 2 points nothing is interpolated, and the mapped points are returned as
        // they are.
        if (pts.size < 2) return pts
        // Falls back to LineAlgorithm.SNS and DEFAULT_DIV_NUM when the source is not a
        // CArtPathSource.
        val algorithm = (_source as? CArtPathSource)?.algorithm ?: LineAlgorithm.SNS
        val divNum = (_source as? CArtPathSource)?.divNum ?: CArtPathSource.DEFAULT_DIV_NUM
        return LineBuilder.interpolate(algorithm, pts, corners, divNum)
    }

    /** [calcLineSegmentInterpolatedPointsOnCanvas] と同じ点を、このフォームの座標のまま求める */
    fun calcLineSegmentInterpolatedPoints(closeLoop: Boolean): List<GVector2> =
        calcLineSegmentInterpolatedPointsOnCanvas(closeLoop, ITransformBetweenLocalAndCanvas.identity)

    /** 端の向き（[isFirst] なら始点で、二番目の点から始点へ。終点なら一つ前から終点へ）の単位ベクトル */
    fun terminalDirection(isFirst: Boolean): GVector2 {
        // Fewer than 2 points, or two ends at the same place, give the fixed direction (1, 0).
        if (positions.size < 2) return GVector2(1f, 0f)
        val (end, prev) = if (isFirst) positions[0] to positions[1] else positions[positions.size - 1] to positions[positions.size - 2]
        val d = end.curvePointPosition.point.minus(prev.curvePointPosition.point)
        // For example, an end at (3, 4) with the previous point at (0, 0) gives (0.6, 0.8).
        return if (d.length() == 0f) GVector2(1f, 0f) else d.normalize_new()
    }

    /** 制御点の位置を [trans] で変換して [dst] に入れる（点の数がそろっていること） */
    fun transform(trans: VectorTransform, dst: CArtPathForm) {
        // Iterates over this form's points and writes by index, so dst needs at least as many
        // points. The index is also passed to the transform.
        for (i in positions.indices) {
            trans.transform(positions[i].curvePointPosition.point, dst.positions[i].curvePointPosition.point, i)
        }
    }

    /**
     * Compatibility compares only the point count. Ids are not compared.
     */
    override fun isCompatible(other: ACForm?): Boolean = other is CArtPathForm && other.positions.size == positions.size

    override fun zero(): IBlendable {
        super.zero()
        // Zeroes every blended channel so that blend can accumulate from zero. Ids and corner
        // flags are left as they are.
        for (p in positions) {
            p.curvePointPosition.point.set(0f, 0f)
            p.width = 0f
            p.opacity = 0f
            p.color.r = 0f; p.color.g = 0f; p.color.b = 0f; p.color.a = 0f
        }
        return this
    }

    /** 制御点の値を重み付きで足す（角かどうかと番号は [that] のもの） */
    override fun blend(that: IBlendable, weightOfThat: Float) {
        super.blend(that, weightOfThat)
        val src = (that as CArtPathForm).positions
        // When the counts differ, this form's points are replaced by zeroed copies of the other
        // form's points. The sum then starts from zero in the new layout.
        if (positions.size != src.size) {
            positions = CArrayList<CArtPathPoint>().also { list ->
                src.forEach { s -> list.add((s.reflectCopy() as CArtPathPoint).also { it.curvePointPosition.point.set(0f, 0f); it.width = 0f; it.opacity = 0f; it.color.r = 0f; it.color.g = 0f; it.color.b = 0f; it.color.a = 0f }) }
            }
        }
        for (i in src.indices) {
            val d = positions[i]
            val s = src[i]
            // Weights 0.25 and 0.75 over x values 0 and 40, applied after zero, give 0 + 30 = 30.
            d.curvePointPosition.point.x += s.curvePointPosition.point.x * weightOfThat
            d.curvePointPosition.point.y += s.curvePointPosition.point.y * weightOfThat
            d.width += s.width * weightOfThat
            d.opacity += s.opacity * weightOfThat
            d.color.r += s.color.r * weightOfThat
            d.color.g += s.color.g * weightOfThat
            d.color.b += s.color.b * weightOfThat
            d.color.a += s.color.a * weightOfThat
            // Id, owner and corner are overwritten rather than blended, so the last form blended
            // decides them.
            d.ctrlPtId = s.ctrlPtId
            d.ownerGuid = s.ownerGuid
            d.corner = s.corner
        }
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        // Each point is copied with reflectCopy, so the new form does not share point objects with
        // the source form.
        positions = CArrayList<CArtPathPoint>().also { list ->
            (source as CArtPathForm).positions.forEach { list.add(it.reflectCopy() as CArtPathPoint) }
        }
    }
}
