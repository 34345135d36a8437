/*
 * Samples a region's texture image to derive its average color, color clusters, opaque bounding
 * rectangle and an area-based weight. Subclasses set bounds, center and index, then call analyze,
 * which fills every other derived field. Until then groupIndex returns 0, and color is opaque
 * black. analyze reads every step-th pixel and merges each opaque sample into nearby ColorAverage
 * clusters. It then sorts the clusters largest first and multiplies counts by the step to estimate
 * full-image totals.
 */
package com.telvifen.cubism.doc.modeling.ui.template.region

import com.telvifen.cubism.doc.modeling.ui.template.face.ColorAverage
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CRect
import jp.lanlanex.graphics.ImageTools
import java.awt.image.BufferedImage

abstract class Region {

    /**
     * Null until a subclass assigns it; width and height dereference it with !! and throw while it
     * is unset.
     */
    var bounds: GRectF? = null
        protected set

    /**
     * リージョンの中心。
     */
    var center: GVector2? = null
        protected set

    /**
     * リージョンインデックス。
     */
    var index: Int = 0
        protected set

    /**
     * リージョンの包囲矩形。
     */
    val rect: CRect = CRect()

    var pixelCount: Int = 0
        private set

    var weight: Float = 0f
        private set

    /**
     * Color clusters built by analyze; afterwards they are ordered by count, descending, so index
     * 0 is the dominant color that groupIndex returns.
     */
    private val groups: ArrayList<ColorAverage> = ArrayList()

    /**
     * 最も面積の大きい色グループの色を取得する。
     *
     * @return 色。
     */
    val groupIndex: Int
        get() = if (groups.size == 0) 0 else groups[0].toRgb()

    /**
     * Hold channel sums while analyze runs, then their rounded means; color packs them with alpha
     * 0xff.
     */
    private var avgR: Int = 0
    private var avgG: Int = 0
    private var avgB: Int = 0


    /**
     * このリージョンの色を取得する。
     *
     * @return 色。
     */
    val color: Int
        get() = (0xff shl 24) or ((avgR and 0xff) shl 16) or ((avgG and 0xff) shl 8) or (avgB and 0xff)

    /**
     * リージョンIDを取得する。
     *
     * @return リージョンID。
     */
    val id: Int
        get() = index

    /**
     * 幅を取得する。
     *
     * @return 幅。
     */
    val width: Float
        get() = bounds!!.width

    /**
     * 高さを取得する。
     *
     * @return 高さ。
     */
    val height: Float
        get() = bounds!!.height


    /**
     * テクスチャを解析する。
     *
     * @param image 解析対象の画像。
     * @param nAreaFactor 面積の重み係数。
     */
    fun analyze(image: BufferedImage, nAreaFactor: Float) {

        val w = image.width

        // 不透明ピクセル数
        var pixels = 0

        var abgr = ImageTools.pixels(image)

        // サンプリング間隔
        var step = abgr.size / 1000
        // Images with fewer than 1000 pixels get step 0 from the division, so it is raised to 1; a
        // 64x64 image gives 4096 / 1000 = 4, about 1024 samples.
        if (step < 1) {
            step = 1
        }

        // 包囲矩形
        var left = Integer.MAX_VALUE
        var top = Integer.MAX_VALUE
        var right = Integer.MIN_VALUE
        var bottom = Integer.MIN_VALUE

        var bAlpha: Int
        var x = 0
        var y = 0

        avgR = 0
        avgG = 0
        avgB = 0

        var i = 0
        while (i < abgr.size) {

            // 不透明なピクセルのみ対象
            bAlpha = abgr[i] ushr 24 and 0xff
            // Only samples with alpha above minAlpha count; near-transparent pixels add nothing to
            // the averages, the clusters or the rectangle.
            if (bAlpha > minAlpha) {
                pixels++

                var r = abgr[i] ushr 16 and 0xff
                var g = abgr[i] ushr 8 and 0xff
                val b = abgr[i] ushr 0 and 0xff

                var bAdded = false
                // A sample is added to every cluster within mergeThreshold, so it can raise
                // several counts; only when none is close enough does it start a new cluster.
                for (ca in groups) {
                    val distance = ca.distanceTo(r, g, b)
                    if (distance < mergeThreshold) {
                        bAdded = true
                        ca.add(abgr[i])
                    }
                }

                if (!bAdded) {
                    groups.add(ColorAverage(abgr[i]))
                }

                // 包囲矩形
                x = i % w
                // The flat index is read as row-major: with width 64, index 130 gives x 2 and y 2.
                y = i / w

                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y

                avgR += r
                avgG += g
                avgB += b
            }


            i += step
        }

        // Rounds each mean to the nearest integer, e.g. a sum of 1005 over 10 samples gives 100.5
        // + 0.5, so 101. With no opaque samples the division is 0 / 0, NaN, and toInt yields 0.
        avgR = ((avgR / pixels.toFloat()) + 0.5).toInt()
        avgG = ((avgG / pixels.toFloat()) + 0.5).toInt()
        avgB = ((avgB / pixels.toFloat()) + 0.5).toInt()

        // Width and height are right - left and bottom - top in texture pixels, so a
        // one-pixel-wide column gives width 0.
        rect.setRect(left, top, right - left, bottom - top)


        // Clusters counted only sampled pixels; multiplying by step estimates full-image counts
        // before the sort, matching how pixelCount and weight are scaled.
        for (ca in groups) {
            ca.count = ca.count * step
        }

        // 色面積を降順ソート
        groups.sortWith(Comparator { o1, o2 -> o2.count - o1.count })

        // ピクセル数
        pixelCount = pixels * step

        // 領域の重み
        weight = nAreaFactor * pixels * step
    }


    /**
     * デバッグ用文字列表現。
     *
     * @return デバッグ用文字列。
     */
    override fun toString(): String {
        // id is the same value as index.
        return "Region[$id]"
    }


    companion object {
        /**
         * minAlpha is compared with the 0–255 alpha byte; mergeThreshold is compared with
         * ColorAverage.distanceTo.
         */
        private val minAlpha = 10
        private val mergeThreshold = 40
    }
}
