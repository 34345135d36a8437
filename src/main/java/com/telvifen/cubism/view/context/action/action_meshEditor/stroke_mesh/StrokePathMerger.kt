/*
 * Merges hand-drawn strokes into polylines. mergeStrokeList folds the strokes in one at a time.
 * For each stroke, orientStroke flips it to run the same way as an existing path, and
 * computeTargetRate casts short rays from the stroke's two ends to find where it lands on that
 * path. mergeTwoStrokes then splices the stroke in by cutting the path at those rates with
 * splitPathAtRate. findCrossings does the ray test segment by segment, and angleDifference
 * supplies the angle orientStroke uses to decide whether to reverse.
 */
package com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh

import com.telvifen.cubism.doc.model.drawable.artPath.Line.util.PathMath
import com.telvifen.cubism.doc.model.drawable.geometry.SegmentIntersector
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.MathUtil
import com.telvifen.util.toArrayList
import kotlin.math.atan2

object StrokePathMerger {

    /**
     * Folds the strokes left to right, each new stroke spliced into the last path it crosses, and
     * returns the paths. A stroke whose ends cross no path starts a path of its own (joined on to
     * the path, a band ran across the gap over the others). An empty list throws from first().
     */
    fun mergeStrokeList(strokes: ArrayList<ArrayList<GVector2>>): ArrayList<ArrayList<GVector2>> {
        val result = arrayListOf(strokes.first())
        for (i in 1 until strokes.size) {
            val next = strokes[i]
            // Picks the last path in result whose ray test finds any crossing, with the stroke
            // oriented against that path first; a stroke that hits no path is kept as a new,
            // separate path.
            val target = result.indexOfLast { computeTargetRate(it, orientStroke(it, next)) != TargetRate(null, null) }
            if (target < 0) {
                result.add(next)
                continue
            }
            // The merged path replaces the target in place, so later strokes can splice onto the
            // grown path.
            result[target] = mergeTwoStrokes(result[target], next, 0.5f)
        }
        return result
    }

    fun mergeTwoStrokes(
        stroke1: ArrayList<GVector2>,
        stroke2: ArrayList<GVector2>,
        endPointDistanceThreshold: Float
    ): ArrayList<GVector2> {
        val merged = arrayListOf<GVector2>()
        //stroke2の向きを揃える
        val oriented2 = orientStroke(stroke1, stroke2)

        // Four cases follow. With no crossing, the paths are concatenated. With only an end
        // crossing, stroke2 is followed by stroke1's tail after the cut. With only a start
        // crossing, stroke1's head up to the cut is followed by stroke2. With both, stroke2
        // replaces the stretch between the two cuts.
        val (startRate, endRate) = computeTargetRate(stroke1, oriented2)
        //目的地が決まらなかったとき
        if (startRate == null && endRate == null) {
            merged.addAll(stroke1)
            merged.addAll(oriented2)
            return merged
        }
        //目的地を持つとき
        //開始位置が見つからなかった場合
        if (startRate == null) {
            val endRate = endRate!!
            val (_, strokePart2) = splitPathAtRate(stroke1, endRate)
            merged.addAll(oriented2)
            merged.addAll(strokePart2)
            return merged
        }
        //開始位置が見つかった場合

        //終了位置が見つからなかった場合
        if (endRate == null) {
            val startRate = startRate!!
            val (strokePart1,_) = splitPathAtRate(stroke1, startRate)
            merged.addAll(strokePart1)
            merged.addAll(oriented2)
            return merged
        }

        //終了位置が見つかった場合
        val (strokePart1,_) = splitPathAtRate(stroke1, startRate)
        val (_,strokePart2) = splitPathAtRate(stroke1, endRate)
        merged.addAll(strokePart1)
        merged.addAll(oriented2)
        merged.addAll(strokePart2)
        return merged
    }

    /**
     * 線strokeを割合rateに対応する点の位置で分割して返す
     */
    fun splitPathAtRate(
        stroke: ArrayList<GVector2>,
        rate: Float
    ): Pair<ArrayList<GVector2>, ArrayList<GVector2>> {
        //各点までの長さの割合
        val length = PathMath.lengthRates(stroke)
        // position is the last index kept in the first half; with 5 points and position 2, the
        // halves are points 0–2 and 3–4.
        val position = PathMath.indexAtRate(length, rate)
        val stroke1 = ArrayList<GVector2>()
        val stroke2 = ArrayList<GVector2>()
        for (i in 0..position) {
            stroke1.add(stroke[i])
        }
        for (i in position + 1 until stroke.size) {
            stroke2.add(stroke[i])
        }
        return Pair(stroke1, stroke2)
    }

    /**
     * 引数のsearchPosに最も近い、targetPathの点のインデックスを返す
     * targetPathが空のときは null を返す
     */
    fun findNearestIndex(searchPos: GVector2, targetPath: ArrayList<GVector2>): Int? {
        var nearest = Float.MAX_VALUE
        var nearestIndex = 0
        if (targetPath.isEmpty()) {
            return null
        }
        for (pathIndex in targetPath.withIndex()) {
            val (index, pos) = pathIndex
            val dist = searchPos.distance(pos)
            if (dist < nearest) {
                nearest = dist
                nearestIndex = index
            }
        }
        return nearestIndex
    }

    /**
     * 戻り値：stroke1の向きに揃えたstroke2を返す
     * 方針：
     * ・stroke2が二点以下の場合はエラー
     * ・stroke2の始点に最も近いstroke1の線分を求める
     * ・stroke2の始点側の向きとその線分の向きの角度差から、stroke2を反転するかを判断
     */
    fun orientStroke(stroke1: ArrayList<GVector2>, stroke2: ArrayList<GVector2>): ArrayList<GVector2> {
        assert(stroke2.size > 2)
        //stroke2の始点
        val st2Start = stroke2[0]
        //stroke2の始点のひとつ先
        val st2Next = stroke2[1]
        val st1Index = findNearestIndex(st2Start, stroke1) ?: 0

        // When the nearest point is stroke1's last, the segment before it is used, so st1Index2 +
        // 1 stays inside the list.
        val st1Index2 = if (st1Index == stroke1.size - 1) st1Index - 1 else st1Index
        val st1Start = stroke1[st1Index2]
        val st1Next = stroke1[st1Index2 + 1]

        // Both vectors point backwards (start minus next), so their angle difference matches that
        // of the forward directions.
        val diff1 = angleDifference(
            st2Start.minus(st2Next),
            st1Start.minus(st1Next))
        val diff1Less = MathUtil.PI2 / 4f
        val diff1Upper = MathUtil.PI2 * 0.75f
        // A difference below a quarter of PI2 or above three quarters means the two directions are
        // within a quarter-turn of each other. In that case stroke2 itself is returned; otherwise
        // a reversed copy is returned.
        if (diff1 < diff1Less || diff1 > diff1Upper) {
            return stroke2
        }
        return stroke2.reversed().toArrayList()
    }

    data class TargetRate(val startRate:Float?, val endRate: Float?)

    /**
     * 戻り値：strokeの描く向きと矛盾のないstroke2がstroke1のどの位置にあるか
     */
    fun computeTargetRate(stroke1: ArrayList<GVector2>, stroke2: ArrayList<GVector2>): TargetRate {
        //stroke2のstroke1に対する位置の判定を行う
        //stroke2側の始点の向きstartDirと終点の向きendDir
        val startDir2 = stroke2[1].minus(stroke2[0])
        startDir2.normalize().norm()
        val endDir2 = stroke2[stroke2.size - 1].minus(stroke2[stroke2.size - 2])
        endDir2.normalize().norm()
        val length = 40f

        val crossInfoAtStart = findCrossings(stroke2[0], startDir2, length, stroke1)
        val crossInfoAtEnd = findCrossings(stroke2[stroke2.size - 1], endDir2, length, stroke1)
        val strokeRate = PathMath.lengthRates(stroke1)
        /**
         * A crossing is reported as the rate PathMath.lengthRates gives for the first point of the
         * crossed segment, not for the exact crossing point, so the cut snaps to a vertex.
         */
        return TargetRate(crossInfoAtStart?.let { strokeRate[it.startIndex] },
            crossInfoAtEnd?.let { strokeRate[it.startIndex] })
    }

    data class CrossingInfo(val pos: GVector2, val distance: Float, val startIndex: Int)

    /**
     * 戻り値：startPosから両方向に延ばした線とtargetPathの交点のうち、startPosに最も近いもの
     * 交点がない場合は null
     */
    fun findCrossings(
        startPos: GVector2,
        extendDir: GVector2,
        length: Float,
        targetPath: ArrayList<GVector2>
    ): CrossingInfo? {
        val st = startPos
        val end1 = st + extendDir * length
        val end2 = st - extendDir * length
        val crossInfos = arrayListOf<CrossingInfo>()
        /**
         * Each segment is tested against the forward and the backward ray separately; each hit
         * records its distance from startPos and the segment's start index.
         */
        for (i in 0 until targetPath.size - 1) {
            val ip1 = targetPath[i]
            val ip2 = targetPath[i + 1]

            val inters1 = SegmentIntersector.IntersectResult()
            val inter1 = SegmentIntersector.segSegInter(st, end1, ip1, ip2, inters1)
            if (inters1.intersected) {
                val ext1Dist = st.distance(inter1)
                crossInfos.add(
                    CrossingInfo(
                        inter1, ext1Dist, i
                    )
                )
            }

            val inters2 = SegmentIntersector.IntersectResult()
            val inter2 = SegmentIntersector.segSegInter(st, end2, ip1, ip2, inters2)
            if (inters2.intersected) {
                val distance = st.distance(inter2)
                crossInfos.add(
                    CrossingInfo(
                        inter2, distance, i
                    )
                )
            }
        }
        if (crossInfos.isEmpty()) return null
        /**
         * sortedWith is stable, so on equal distances the lower segment index wins, and within one
         * segment the forward hit comes before the backward one.
         */
        return crossInfos
            .sortedWith(CrossingDistanceComparator())
            .first()
    }

    /**
     * 引数のv1とv2の角度差を返す
     * 0～2pi(360deg)の範囲
     */
    private fun angleDifference(v1: GVector2, v2: GVector2): Float {
        // a1 is lifted into a non-negative angle but a2 is used as atan2 returns it; the loops
        // then wrap the difference into 0 to PI2, so a negative result such as −π/2 is raised by
        // PI2.
        var a1 = atan2(v1.y, v1.x)
        if (a1 < 0f) {
            a1 += MathUtil.PI2
        }
        var a2 = atan2(v2.y, v2.x)
        var diff1 = a1 - a2
        while (diff1 < 0f) {
            diff1 += MathUtil.PI2
        }
        while (diff1 > MathUtil.PI2) {
            diff1 -= MathUtil.PI2
        }
        return diff1
    }
}
