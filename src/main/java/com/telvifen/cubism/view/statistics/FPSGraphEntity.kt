/*
 * Draws a small bar graph of frame rates as overlay geometry in component coordinates, with y
 * growing downward. The constructor builds a translucent background quad and a line at the 60 FPS
 * height. updateGraph rebuilds the bars mesh from the records, one bar per record, aligned to the
 * right. The background, bars and line sit in the overlay layer at orders 0, 1 and 2, so the line
 * draws above the bars.
 */
package com.telvifen.cubism.view.statistics

import com.telvifen.cubism.view.context.FpsCounter
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.type.CColor

/**
 * FPS の推移の棒グラフ（画面のコンポーネント座標、原点が左上）。1秒ごとの記録を1本の棒にし、
 * 60FPS の高さに基準線を引く。
 */
class FPSGraphEntity : GEntity("FPS Graph") {

    private val graphWidth = 120f
    private val graphHeight = 40f
    /**
     * This is the top of the scale; rates are clamped to it, so any rate of 75 or more draws at
     * full height.
     */
    private val maxFps = 75f

    private val background = GSimpleMeshEntity("FPS Graph Background", GMaterial("FPS Graph Background").apply {
        shader = BuiltinShaders.simpleColor
        setColor("baseColor", CColor(0f, 0f, 0f, 0.5f))
    })

    private val bars = GSimpleMeshEntity("FPS Graph Bars", GMaterial("FPS Graph Bars").apply {
        shader = BuiltinShaders.simpleColor
        setColor("baseColor", CColor(0.3f, 0.8f, 0.3f, 1f))
    })

    private val guide = GSimpleLinesEntity("FPS Graph 60fps", BuiltinShaders.simpleLine)

    init {
        for (e in listOf(background, bars)) {
            e.meshRenderer.sortingLayer = SortingLayer.Overlay
            children.add(e)
        }
        background.meshRenderer.orderInLayer = 0
        bars.meshRenderer.orderInLayer = 1
        background.meshContainer.mesh = quads(listOf(floatArrayOf(0f, 0f, graphWidth, graphHeight)))
        // With a height of 40 this is 40 - 40 * 60 / 75 = 8, measured from the top.
        val y60 = graphHeight - graphHeight * 60f / maxFps
        guide.setupLineFromLines(
            listOf(listOf(com.telvifen.graphics3d.type.GVector2(0f, y60), com.telvifen.graphics3d.type.GVector2(graphWidth, y60))),
            CColor(1f, 1f, 1f, 0.6f), 1f, BuiltinShaders.simpleLine, 3
        )
        guide.lineRenderer.sortingLayer = SortingLayer.Overlay
        guide.lineRenderer.orderInLayer = 2
        children.add(guide)
    }

    /**
     * 記録 records（古い順）からグラフを作る。capacity 本ぶんの幅に、右詰めで並べる。
     */
    fun updateGraph(records: List<FpsCounter.Record>, capacity: Int) {
        // A capacity of 0 or less counts as 1, so the division never uses zero. With a width of
        // 120 and a capacity of 60, each slot is 2 wide.
        val n = maxOf(1, capacity)
        val barWidth = graphWidth / n
        val rects = ArrayList<FloatArray>()
        // This aligns the bars to the right. With a capacity of 60 and 45 records, the oldest bar
        // takes slot 15 and the newest takes slot 59.
        val start = n - records.size
        records.forEachIndexed { i, r ->
            val h = graphHeight * (r.fps.toFloat() / maxFps).coerceIn(0f, 1f)
            val x = (start + i) * barWidth
            // Each bar fills 80% of its slot and leaves a gap. It runs from its top, set by the
            // rate, down to the bottom edge of the graph.
            rects.add(floatArrayOf(x, graphHeight - h, x + barWidth * 0.8f, graphHeight))
        }
        bars.meshContainer.mesh = quads(rects)
    }

    /** 矩形 (x0, y0, x1, y1) の並びのメッシュ */
    private fun quads(rects: List<FloatArray>): GMesh3 {
        val positions = FloatArray(rects.size * 12)
        val indices = IntArray(rects.size * 6)
        rects.forEachIndexed { i, r ->
            floatArrayOf(r[0], r[1], 0f, r[2], r[1], 0f, r[0], r[3], 0f, r[2], r[3], 0f).copyInto(positions, i * 12)
            val b = i * 4
            // Two triangles, (0,1,2) and (1,3,2), cover the quad using the corner order above.
            intArrayOf(b, b + 1, b + 2, b + 1, b + 3, b + 2).copyInto(indices, i * 6)
        }
        return GMesh3().also {
            it.positions = positions
            it.indices = indices
        }
    }
}
