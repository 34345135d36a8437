/*
 * Stores a controller curve as an ordered list of CControllerPoint vertices and converts between
 * canvas positions and a 0..1 fraction of the polyline's length. updateInnerCurve caches
 * cumulative lengths, and totalLength rebuilds that cache only when its size differs from the
 * point count. getPosOnCanvas, nearestT and getNearestPoint read the cache, while setup and reinit
 * link each point back to this curve.
 */
package com.telvifen.cubism.doc.model.extension.controller

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CControllerCurveGuid
import kotlin.math.sqrt

/**
 * コントローラの曲線: 制御点を結ぶ折れ線。位置は全長に対する割合（0..1）で表す。
 */
@SerializableClass
class CControllerCurve() : ICopyable {

    @Serialize
    var curveGuid: CControllerCurveGuid = CControllerCurveGuid()

    @Serialize
    val points: CArrayList<CControllerPoint> = CArrayList()

    /**
     * Set by setup and not saved, so it is null after loading until setup runs.
     */
    @DontSerialize
    @Transient
    var _extension: CControllerExtension? = null

    /** 各制御点までの長さ（[updateInnerCurve] で作る） */
    @DontSerialize
    @Transient
    private var lengths: FloatArray = FloatArray(0)

    fun setup(extension: CControllerExtension) {
        _extension = extension
        points.forEach { it._curve = this }
    }

    /** 制御点の位置から長さを作り直す */
    fun updateInnerCurve(model: CModel?) {
        // lengths[i] is the distance along the polyline from the first point to point i; for
        // example, points (0,0), (3,4), (3,10) give 0, 5, 11.
        val ret = FloatArray(points.size)
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            val dx = b.x - a.x
            val dy = b.y - a.y
            ret[i] = ret[i - 1] + sqrt(dx * dx + dy * dy)
        }
        lengths = ret
    }

    private val totalLength: Float
        get() {
            if (lengths.size != points.size) updateInnerCurve(null)
            return lengths.lastOrNull() ?: 0f
        }

    /** 全長の割合 [t] の位置（制御点が無ければ null） */
    fun getPosOnCanvas(t: Float): GVector2? {
        if (points.isEmpty()) return null
        if (points.size == 1 || totalLength <= 0f) return points[0].getPos()
        val d = t.coerceIn(0f, 1f) * totalLength
        // With lengths 0, 5, 11 and t = 0.5, d = 5.5, so i = 2 and f = 0.5 / 6, which gives (3,
        // 4.5).
        val i = (1 until points.size).firstOrNull { lengths[it] >= d } ?: (points.size - 1)
        val seg = lengths[i] - lengths[i - 1]
        val f = if (seg <= 0f) 0f else (d - lengths[i - 1]) / seg
        val a = points[i - 1].getPos()
        val b = points[i].getPos()
        return a + (b - a) * f
    }

    /** 曲線上のもっとも近い点: 曲線、全長の割合、位置、[pos] からの距離 */
    class NearestPoint(val curveGuid: CControllerCurveGuid, val totalT: Float, val pos: GVector2, val distance: Float)

    /** [pos] にもっとも近い曲線の上の点（制御点が無ければ null） */
    fun getNearestPoint(pos: GVector2): NearestPoint? {
        val t = nearestT(pos)
        val p = getPosOnCanvas(t) ?: return null
        return NearestPoint(curveGuid, t, p, p.distance(pos))
    }

    /** [pos] にもっとも近い曲線の位置（割合） */
    fun nearestT(pos: GVector2): Float {
        if (points.size < 2 || totalLength <= 0f) return 0f
        var best = 0f
        var bestDist = Float.MAX_VALUE
        for (i in 1 until points.size) {
            val a = points[i - 1].getPos()
            val b = points[i].getPos()
            val ab = b - a
            val len2 = ab.x * ab.x + ab.y * ab.y
            // Projects pos onto each segment, clamped to the segment's ends, and compares squared
            // distances.
            val f = if (len2 <= 0f) 0f else (((pos.x - a.x) * ab.x + (pos.y - a.y) * ab.y) / len2).coerceIn(0f, 1f)
            val p = a + ab * f
            val dist = (pos.x - p.x) * (pos.x - p.x) + (pos.y - p.y) * (pos.y - p.y)
            if (dist < bestDist) {
                bestDist = dist
                // Maps the fraction within the segment back to a fraction of the whole curve
                // through the cached lengths.
                best = (lengths[i - 1] + (lengths[i] - lengths[i - 1]) * f) / totalLength
            }
        }
        return best
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CControllerCurve
        // A duplicate gets a fresh GUID, while other copies keep the source's. Points are
        // deep-copied and relinked, and the emptied length cache rebuilds on next use.
        curveGuid = if (param.isDuplicate()) CControllerCurveGuid() else src.curveGuid
        points.clear()
        src.points.mapTo(points) { (it.deepCopy(param) as CControllerPoint).also { p -> p._curve = this } }
        lengths = FloatArray(0)
    }
}
