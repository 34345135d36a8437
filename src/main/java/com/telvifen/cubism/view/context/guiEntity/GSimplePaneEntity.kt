/*
 * Flat one-colour quad in component pixels, used as a backdrop. The init block puts it on its
 * layer, behind the buttons, and paints the default colour. setBoundsOnComponent rebuilds the
 * two-triangle mesh; unlike the image button, it gives no uvs. setNormalColor stores the colour
 * premultiplied in the material.
 */
package com.telvifen.cubism.view.context.guiEntity

import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CColor

/**
 * 画面（コンポーネント座標）の矩形を一色で塗る板（ツールバーの背景など）。
 */
class GSimplePaneEntity(name: String, sortingLayer: SortingLayer = SortingLayer.Gui) :
    GSimpleMeshEntity(name, GMaterial(name).apply { shader = BuiltinShaders.simpleColor }) {

    init {
        meshRenderer.sortingLayer = sortingLayer
        // 同じレイヤーのボタンより奥に描く
        meshRenderer.orderInLayer = -1
        setNormalColor(CColor.defaultColor())
    }

    @get:JvmName("rectOnComponent_")
    var rectOnComponent: GRectF = GRectF(0f, 0f, 0f, 0f)
        private set

    @get:JvmName("boundsOnComponent_testImpl_")
    val boundsOnComponent_testImpl: GRectF
        get() = rectOnComponent

    /** 矩形を設定する。scale は画面の拡大率で、大きさにだけ掛ける。 */
    fun setBoundsOnComponent(rect: GRectF, scale: Float = 1f) {
        // Scale multiplies the size only; the origin stays where it is.
        rectOnComponent = GRectF(rect.x, rect.y, rect.width * scale, rect.height * scale)
        val r = rectOnComponent
        meshContainer.mesh = GMesh3().apply {
            positions = floatArrayOf(r.x, r.y, 0f, r.x + r.width, r.y, 0f, r.x, r.y + r.height, 0f, r.x + r.width, r.y + r.height, 0f)
            // Two triangles, 0-1-2 and 1-3-2, cover the corners top left, top right, bottom left
            // and bottom right.
            indices = intArrayOf(0, 1, 2, 1, 3, 2)
        }
    }

    /** 塗る色 */
    fun setNormalColor(color: CColor) {
        // Premultiplied before storing: (1, 0, 0, 0.5) is stored as (0.5, 0, 0, 0.5).
        meshRenderer.curMaterial.setColor("baseColor", color.toPremultiplied())
    }
}
