/*
 * Tidies the edge list of one region, where region.indexes holds vertex index pairs, each an edge.
 * After the bridge sets options and, in debug mode, refreshes the region, a region with outer
 * points gets every missing outline edge from i to i + 1 appended, with the last wrapping to 0,
 * and then loses every pair that crosses another. Appending comes first so the new outline edges
 * are crossing-tested too.
 */
package com.telvifen.graphics.image.polygonMaker2

import jp.lanlanex.framework.progress.Progress
import kotlin.math.max
import kotlin.math.min

class PolygonCleaner(
    private val builder: PolygonBridge,
    private val index: Int,
    private val callback: Progress?
) : Generator {

    override fun generate() {
        val region = builder.getPolygon(index)
        builder.setPolygonOption(region, index, callback)
        process(region)
    }

    private fun process(region: Region) {
        if (PolygonMakerContext.isDebug()) {
            builder.refreshPolygon(region)
        }
        val outer = region.outer
        if (outer == null || outer.isEmpty()) return
        addBoundaryEdges(region)
        removeCrossingEdges(region)
    }

    private fun addBoundaryEdges(region: Region) {
        val seen = Array(region.outer.size) { false }
        val count = region.indexes.size / 2
        for (i in 0 until count) {
            val low = min(region.indexes[i * 2], region.indexes[i * 2 + 1])
            val high = max(region.indexes[i * 2], region.indexes[i * 2 + 1])
            // Only adjacent pairs and the closing pair (0, n - 1) mark an edge, the closing one
            // marking slot n - 1. With four outer points, pairs (3, 0) and (1, 2) mark slots 3 and
            // 1, so 0-1 and 2-3 are appended.
            if (low >= region.outer.size || high >= region.outer.size || high - low != 1) {
                if (low != 0 || high != region.outer.size - 1) continue
            }
            seen[if (high - low == 1) low else high] = true
        }
        val extra = region.indexes.toMutableList()
        for (i in seen.indices) {
            if (!seen[i]) {
                extra.add(i)
                extra.add((i + 1) % region.outer.size)
            }
        }
        region.indexes = extra.toIntArray()
    }

    private fun removeCrossingEdges(region: Region) {
        val result = ArrayList<Int>()
        val count = region.indexes.size / 2
        for (i in 0 until count) {
            var crosses = false
            // Two in-range pairs that cross are both dropped, since each finds the other; pairs
            // sharing an endpoint never count, as Segment needs strict sides.
            for (j in 0 until region.indexes.size / 2) {
                if (i == j) continue
                if (region.indexes[j * 2] >= region.outer.size || region.indexes[j * 2 + 1] >= region.outer.size) continue
                val first = Segment(
                    region.getVertex(region.indexes[i * 2]),
                    region.getVertex(region.indexes[i * 2 + 1])
                )
                val second = Segment(
                    region.getVertex(region.indexes[j * 2]),
                    region.getVertex(region.indexes[j * 2 + 1])
                )
                if (first.crosses(second)) {
                    crosses = true
                    break
                }
            }
            if (!crosses) {
                result.add(region.indexes[i * 2])
                result.add(region.indexes[i * 2 + 1])
            }
        }
        region.indexes = result.toIntArray()
    }
}
