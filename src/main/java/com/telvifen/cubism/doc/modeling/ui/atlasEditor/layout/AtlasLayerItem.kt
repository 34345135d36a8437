package com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout

import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.TAE__EditLayer_ModelImage
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CAffine
import com.telvifen.type.CRect
import kotlin.math.max
import kotlin.math.min

/**
 * アトラス上に配置するテクスチャ画像レイヤーの情報を保持するクラス
 */
class AtlasLayerItem(val materialLayer: TAE__EditLayer_ModelImage) {
    /**
     * Fails at construction if the layer carries no model image.
     */
    private val modelImage: CModelImage = materialLayer.modelImage!!
    val pixelCount: Int

    var scale: Double = 1.0
        private set

    var visible: Boolean = false
        private set

    /** Whether the item keeps its place (is left out of the automatic layout). */
    val isVisible: Boolean
        get() = visible

    /** Where the automatic layout placed the item (its image to the atlas). */
    var transform: CAffine? = null

    init {
        // Computed once; a later change of the image size is not reflected. Large images can
        // overflow Int.
        this.pixelCount = modelImage.width * modelImage.height
    }

    /**
     * テクスチャ画像をおいたときに占有する矩形を取得する。
     *
     * @return テクスチャ画像の矩形を生成して返却する
     */
    val rect: CRect
        get() {
            // The rectangle always sits at the origin; translating by zero leaves it unchanged.
            val retval = CRect(0, 0, width, height)
            retval.translate(0, 0)

            return retval
        }

    /**
     * テクスチャイメージの幅を取得する
     *
     * @return 画像幅
     */
    val width: Int
        get() = modelImage.width

    /**
     * テクスチャイメージの高さを取得する
     *
     * @return 画像高さ
     */
    val height: Int
        get() = modelImage.height

    /**
     * With shapes, returns the union of their bounds, e.g. (0,0)-(10,5) and (4,2)-(20,8) give x 0,
     * y 0, width 20, height 8.
     */
    /** The area the item takes in the layout: the area of its [bounds]. */
    val area: Float
        get() = bounds.let { it.width * it.height }

    val bounds: GRectF
        get() = calcBounds()

    private fun calcBounds(): GRectF {
        if (materialLayer.drawDataShapes.isNotEmpty()) {
            val rect = DoubleArray(4)

            materialLayer.drawDataShapes.forEachIndexed { i, shape ->
                val r = shape.bounds2D

                // The first shape seeds the extremes so the zero-filled array does not pull the
                // union toward the origin.
                if (i == 0) {
                    rect[0] = r.minX
                    rect[1] = r.minY
                    rect[2] = r.maxX
                    rect[3] = r.maxY
                } else {
                    rect[0] = min(rect[0], r.minX)
                    rect[1] = min(rect[1], r.minY)
                    rect[2] = max(rect[2], r.maxX)
                    rect[3] = max(rect[3], r.maxY)
                }
            }

            return GRectF(
                rect[0].toFloat(),
                rect[1].toFloat(),
                (rect[2] - rect[0]).toFloat(),
                (rect[3] - rect[1]).toFloat()
            )
        }

        // Without shapes, the full image rectangle at the origin is used.
        return rect.toGRect()
    }
}
