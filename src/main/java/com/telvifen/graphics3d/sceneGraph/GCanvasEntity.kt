/*
 * Builds and maintains the canvas background: one rectangular mesh under a child group, drawn with
 * the check-pattern shader. setupCanvas rebuilds that mesh from a rectangle. Every setter on the
 * instance ends by calling updateMaterial, which writes the color and check settings into the
 * plane's material. The check size, shade difference and default opaque color live in the
 * companion and are shared by all canvases. Changing them reaches a canvas only on its next
 * updateMaterial call.
 */
package com.telvifen.graphics3d.sceneGraph

import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector4
import com.telvifen.type.CColor

/**
 * キャンバス（文書の範囲）。背景の板 [canvasPlane] を描き、モデルなどはこの子として置く。
 *
 * 透明モードでは背景を市松模様で、そうでなければ不透明色で塗る。
 */
class GCanvasEntity : GEntity("Canvas") {

    /** キャンバスの背景など、キャンバス自体の表示物 */
    @get:JvmName("canvasItems_")
    val canvasItems: GEntity = GEntity("Canvas Items")

    /** キャンバスの背景の板 */
    val canvasPlane: GSimpleMeshEntity = GSimpleMeshEntity("Canvas Plane", GMaterial("Canvas").apply {
        shader = BuiltinShaders.checkPattern
    })

    /** キャンバスの範囲 */
    var canvasRect: GRectF = GRectF(0f, 0f, 0f, 0f)
        private set

    var transparentMode: Boolean = true
        private set

    /**
     * Captured from the shared opaqueColor when the canvas is constructed, so a later
     * setOpaqueColor call does not change an existing canvas; setColor is the only way to change
     * it afterwards.
     */
    private var color: CColor = opaqueColor

    init {
        children.add(canvasItems)
        canvasItems.children.add(canvasPlane)
        canvasPlane.meshRenderer.sortingLayer = SortingLayer.Back
        // Int.MIN_VALUE is the lowest possible order, so no other entry in the Back sorting layer
        // can be given a lower order than the plane.
        canvasPlane.meshRenderer.orderInLayer = Int.MIN_VALUE
        // Writes the initial color and check settings so the material already has them before
        // setupCanvas is first called.
        updateMaterial()
    }

    fun getCanvasItems(): GEntity = canvasItems

    /**
     * キャンバスの範囲と透明モードを設定する。
     */
    fun setupCanvas(rect: GRectF, transparent: Boolean) {
        // Stores a new GRectF built from the fields, not the caller's instance.
        canvasRect = GRectF(rect.x, rect.y, rect.width, rect.height)
        transparentMode = transparent
        val x0 = rect.x
        val y0 = rect.y
        val x1 = rect.x + rect.width
        val y1 = rect.y + rect.height
        // For the rect (10, 20, 100, 50) the corners are (10,20), (110,20), (10,70) and (110,70)
        // at z 0. The indices 0,1,2 and 1,3,2 split the quad into two triangles that share the
        // edge from vertex 1 to vertex 2. The uvs map vertex 0 to (0,0) and vertex 3 to (1,1).
        canvasPlane.meshContainer.mesh = GMesh3().apply {
            positions = floatArrayOf(x0, y0, 0f, x1, y0, 0f, x0, y1, 0f, x1, y1, 0f)
            uvs = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
            indices = intArrayOf(0, 1, 2, 1, 3, 2)
        }
        updateMaterial()
    }

    fun setTransparentMode(transparent: Boolean) {
        transparentMode = transparent
        updateMaterial()
    }

    /** 不透明モードの背景色 */
    fun setColor(c: CColor) {
        color = c
        updateMaterial()
    }

    /** 設定（市松の大きさ・濃淡差）を描画に反映する */
    fun updateMaterial() {
        canvasPlane.meshRenderer.curMaterial.apply {
            // The color is passed through toPremultiplied before it is set as baseColor.
            val c = color.toPremultiplied()
            setColor("baseColor", c)
            // Packs the check settings into one vector: x is the cell size, y the shade
            // difference, z is 1 in transparent mode and 0 otherwise, and w is always 0.
            setVector4("checkSetting", GVector4(transparentCheckSize, checkColorDiff, if (transparentMode) 1f else 0f, 0f))
        }
    }

    companion object {
        /**
         * These setters do not call updateMaterial, so the new values are seen only after each
         * canvas calls updateMaterial again.
         */
        private var checkColorDiff: Float = 0.03f
        private var transparentCheckSize: Float = 10f
        private var opaqueColor: CColor = defaultOpaqueColor()

        /** 市松模様の明暗の差（0..1） */
        fun getCheckColorDiff(): Float = checkColorDiff

        fun setCheckColorDiff(f: Float) {
            checkColorDiff = f
        }

        /** 市松模様の一マスの大きさ（ピクセル） */
        fun getTransparentCheckSize(): Float = transparentCheckSize

        fun setTransparentCheckSize(f: Float) {
            transparentCheckSize = f
        }

        fun getOpaqueColor(): CColor = opaqueColor

        fun setOpaqueColor(c: CColor) {
            opaqueColor = c
        }

        fun defaultOpaqueColor(): CColor = CColor(1f, 1f, 1f, 1f)

        /** 現在の設定でのキャンバスの色 */
        fun canvasColor(): CColor = opaqueColor
    }
}
