/*
 * Holds working data that mesh regeneration reuses between runs. setupTmpImage crops the source
 * image to its opaque area plus margins, scales it, and keeps the inverse transform so that points
 * found on the work image can be mapped back to raw image pixels. setupKeyformRemapper captures
 * the current mesh, so the keyform shapes and texture coordinates can later be rebuilt for a new
 * mesh.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.meshGenerator.warp.MeshWarpTransform
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.image.polygonMaker2.PolygonMakerSession
import com.telvifen.type.CFormGuid
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import kotlin.math.ceil
import kotlin.math.max

/**
 * メッシュの自動生成で使い回すもの: 輪郭を取る作業用の画像とその作成器、調整を始めたときのメッシュから
 * キーフォーム・テクスチャ座標を写し直す変換。
 */
class MeshGenerateCache {

    /** 作業用の画像を作ったもとの画像 */
    var srcImageGuid: String? = null

    /**
     * This is not set by setupTmpImage. It is kept next to srcImageGuid to record which source
     * state the work image came from.
     */
    var srcImageEditVersion: Int? = null

    /** 作業用の画像に取った、もとの画像の外側の余白（ピクセル） */
    var preparedOutsideMarginOnCanvas: Int = 0

    /**
     * The cropped and scaled image made by setupTmpImage. It is replaced on every call.
     */
    var tmpImage_forMakingPolygon: CWritableImage? = null

    /** 作業用の画像の座標からもとの画像の座標への変換 */
    var transformTmpImageToRawImage: AffineTransform? = null

    /**
     * Reset to null by every setupTmpImage call, so no session made for an earlier work image
     * survives.
     */
    var polygonMaker: PolygonMakerSession? = null

    /** 調整を始めたときのメッシュから各キーフォームの形への変換 */
    var keyformRemapper: Map<CFormGuid, VectorTransform>? = null

    /** 調整を始めたときのメッシュからテクスチャ座標への変換 */
    var uvRemapper: VectorTransform? = null

    /**
     * [src] の不透明な部分を [outsideMargin] + [padding] だけ広げて切り出し、[scale] 倍した作業用の画像を作る。
     * 切り出した部分が [minSize] より小さいときは [minSize] になるよう広げる（輪郭の点の間隔を保つため）。
     *
     * @param alphaRatio 不透明とみなすアルファの割合（0..1、切り出す範囲を決めるときだけ使う）
     */
    fun setupTmpImage(src: CWritableImage, scale: Float, outsideMargin: Int, alphaRatio: Float, minSize: Int, padding: Int) {
        val image = src.getJBufferedImage()
        // Pixels with alpha strictly above the threshold count as opaque. With alphaRatio 0 the
        // threshold is 0, so any alpha of 1 or more counts. With alphaRatio 1 the threshold is
        // capped at 254, so only alpha 255 counts.
        val threshold = (alphaRatio * 255).toInt().coerceIn(0, 254)
        var x0 = image.width; var y0 = image.height; var x1 = -1; var y1 = -1
        for (y in 0 until image.height) for (x in 0 until image.width) {
            if ((image.getRGB(x, y) ushr 24) > threshold) {
                if (x < x0) x0 = x
                if (y < y0) y0 = y
                if (x > x1) x1 = x
                if (y > y1) y1 = y
            }
        }
        // No pixel passed the threshold, so the whole image becomes the box to crop.
        if (x1 < 0) {
            x0 = 0; y0 = 0; x1 = image.width - 1; y1 = image.height - 1
        }
        val margin = outsideMargin + padding
        var w = x1 - x0 + 1 + margin * 2
        var h = y1 - y0 + 1 + margin * 2
        var left = x0 - margin
        var top = y0 - margin
        // The box is widened evenly on both sides until it reaches minSize. For example, opaque
        // columns 10..49 with outsideMargin 15 and padding 5 give margin 20, so w = 80 and left =
        // -10. With minSize 100, left moves by 10 to -20 and w becomes 100. With scale 0.5 the
        // result is tw = 50.
        if (w < minSize) { left -= (minSize - w) / 2; w = minSize }
        if (h < minSize) { top -= (minSize - h) / 2; h = minSize }

        val tw = max(1, ceil(w * scale).toInt())
        val th = max(1, ceil(h * scale).toInt())
        val tmp = CWritableImage(tw, th)
        val g = tmp.getJBufferedImage().createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // The translate is applied before the scale, so a raw point p goes to scale × (p − left).
        // The raw column `left` lands on column 0 of the work image.
        val toTmp = AffineTransform.getScaleInstance(scale.toDouble(), scale.toDouble()).apply { translate(-left.toDouble(), -top.toDouble()) }
        g.drawImage(image, toTmp, null)
        g.dispose()

        tmpImage_forMakingPolygon = tmp
        transformTmpImageToRawImage = toTmp.createInverse()
        preparedOutsideMarginOnCanvas = outsideMargin
        // The margin recorded is outsideMargin only; padding is not included.
        polygonMaker = null
    }

    /** いまの [artMesh] のメッシュから、各キーフォームとテクスチャ座標への変換を取っておく */
    fun setupKeyformRemapper(artMesh: CArtMeshSource) {
        val positions = artMesh.positions
        val indices = artMesh.indices
        // The current positions, indices and keyform shapes are read at call time. Call this while
        // the mesh is still the one the adjustment started from. If two keyforms share a guid, the
        // later one wins.
        keyformRemapper = artMesh.keyforms.associate { it.guid to MeshWarpTransform(positions, it.positions, indices, 2) }
        uvRemapper = MeshWarpTransform(positions, artMesh.uvs, indices, 2)
    }
}
