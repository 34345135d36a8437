package unnamed

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.PolylineSimplifier

/**
 * 折れ線への近さの検索。
 */
object PolylineUtil
{
    val instance get() = this

    /**
     * path の線分 [i, i+1] のうち pos に最も近いものを探し、その距離が precision 以下なら
     * (線分の始点の index, 線分上で pos に最も近い点) を返す。見つからなければ null。
     */
    fun findNearestIndex(path: List<GVector2>, pos: GVector2, precision: Float): Pair<Int, GVector2>?
    {
        var best: Pair<Int, GVector2>? = null
        var bestDist = Float.MAX_VALUE
        // A path of fewer than two points has no segment and returns null.
        for (i in 0 until path.size - 1)
        {
            val p = PolylineSimplifier.closestPointOnSegment(pos, path[i], path[i + 1])
            val d = p.distance(pos)
            // The strict < keeps the earlier segment on a tie, as at a vertex two segments share.
            if (d <= precision && d < bestDist)
            {
                bestDist = d
                best = i to p
            }
        }
        return best
    }
}
