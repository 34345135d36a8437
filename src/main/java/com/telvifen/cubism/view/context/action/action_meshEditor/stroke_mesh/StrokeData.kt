package com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArrayList

/**
 * The strokes drawn for a stroke mesh: the strokes as drawn, the path they merge into, and the
 * widths along it ((place along the path 0..1, weight) pairs; 1 everywhere when none is set).
 */
class StrokeData : ICopyable {
    /** The width pairs; copying gives the same kind of list. */
    class WeightInfo : CArrayList<Pair<Float, Float>>() {
        /**
         * The pairs themselves are shared, which is enough since a Pair of Floats cannot change.
         */
        override fun reflectCopy(): WeightInfo = WeightInfo().also { it.addAll(this) }
    }

    val strokes = CArrayList<CArrayList<GVector2>>()
    val mergedPath = CArrayList<GVector2>()
    /** The paths after [mergedPath] of strokes that touch no path drawn before them: bands of their own. */
    val separatePaths = CArrayList<CArrayList<GVector2>>()
    val weightInfo = WeightInfo()

    /** Adds a drawn stroke and merges all strokes into [mergedPath] again. */
    fun addStrokePathAndUpdateMerged(path: ArrayList<GVector2>) {
        strokes += CArrayList<GVector2>().also { it.addAll(path) }
        // All strokes are merged again from scratch on every add, and the merger gets lists of its
        // own rather than strokes.
        val paths = StrokePathMerger.mergeStrokeList(ArrayList(strokes.map { ArrayList(it) }))
        mergedPath.clear()
        // The merger must return at least one path, because the first one becomes mergedPath.
        mergedPath.addAll(paths.first())
        separatePaths.clear()
        paths.drop(1).mapTo(separatePaths) { CArrayList<GVector2>().also { c -> c.addAll(it) } }
    }

    /** Moves the point [index] of the merged path to [pos]. */
    fun editMergedPath(index: Int, pos: GVector2) {
        // An index out of range is ignored, and a copy of pos is stored.
        if (index in mergedPath.indices) mergedPath[index] = GVector2(pos)
    }

    fun clearPaths() {
        strokes.clear()
        mergedPath.clear()
        separatePaths.clear()
        weightInfo.clear()
    }

    /** Where each width pair lies on the merged path, with its weight. */
    fun calcWeightPositionAndWeights(): ArrayList<Pair<GVector2, Float>> {
        val lengths = ArrayList<Float>()
        var total = 0f
        for (i in mergedPath.indices) {
            if (i > 0) total += mergedPath[i - 1].distance(mergedPath[i])
            // lengths[i] is the path length up to point i. For example, points (0,0), (3,4) and
            // (3,10) give 0, 5 and 11.
            lengths += total
        }
        val result = ArrayList<Pair<GVector2, Float>>()
        for ((rate, weight) in weightInfo) {
            val at = rate.coerceIn(0f, 1f) * total
            // This is the first point at or past the place, at least 1 so that i - 1 is valid,
            // which needs mergedPath to have two points. For the path above, rate 0.5 gives 5.5
            // and i = 2, so t = 0.5/6 and the result is (3, 4.5).
            val i = lengths.indexOfFirst { it >= at }.let { if (it <= 0) 1 else it }.coerceAtMost(mergedPath.size - 1)
            val span = lengths[i] - lengths[i - 1]
            // A zero-length span, from a repeated point, puts the pair at its start.
            val t = if (span > 0f) (at - lengths[i - 1]) / span else 0f
            result += mergedPath[i - 1].interpolate(mergedPath[i], t) to weight
        }
        return result
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? StrokeData ?: throw IllegalStateException("reinit type mismatch : $source")
        // Everything is copied before anything is cleared, so reinit with this object as its own
        // source keeps the data.
        val copiedStrokes = src.strokes.map { s -> CArrayList<GVector2>().also { c -> s.mapTo(c) { GVector2(it) } } }
        val copiedPath = src.mergedPath.map { GVector2(it) }
        val copiedSeparate = src.separatePaths.map { s -> CArrayList<GVector2>().also { c -> s.mapTo(c) { GVector2(it) } } }
        val copiedWeights = src.weightInfo.toList()
        strokes.clear()
        strokes.addAll(copiedStrokes)
        mergedPath.clear()
        mergedPath.addAll(copiedPath)
        separatePaths.clear()
        separatePaths.addAll(copiedSeparate)
        weightInfo.clear()
        weightInfo.addAll(copiedWeights)
    }
}
