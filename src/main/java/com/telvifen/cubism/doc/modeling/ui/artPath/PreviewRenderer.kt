/*
 * Builds a preview of an art-path brush texture, scaled to a fixed width, and shows it in a pane.
 * updatePreview takes the brush's texture image and passes it to renderBrushImage. That method
 * draws the image over a theme-colored background and, for two curve types, adds UV guide lines in
 * the dialog's chosen color. The result goes into a label that becomes the pane's center. If the
 * texture has no image, the pane is left empty.
 */
package com.telvifen.cubism.doc.modeling.ui.artPath

import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathDrawingCurveType
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.type.CIcon
import com.telvifen.type.CPoint
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CLabel

import java.awt.BasicStroke
import java.awt.Graphics2D
import java.awt.image.BufferedImage

import javax.swing.ImageIcon

/**
 * プレビュー描画を担当するクラス
 */
class PreviewRenderer(private val dialogProperty: ArtPathBrushSettingDialog.DialogProperty) {

    private var point = CPoint()

    /** 描画領域 */
    val pane = CSimplePane()

    /** プレビュー用画像を保持するラベル */
    private val label = CLabel()

    /**
     *  ブラシのテクスチャにUVガイドを重ねたプレビュー画像を
     *  ラベルに設定して描画領域に表示する
     */
    fun updatePreview(brush: CArtPathBrush) {
        pane.removeAll()
        pane.revalidate()

        // The texture must be non-null and a GTexture2D. If the image resource or the image is
        // missing, the method returns early and leaves the pane already cleared.
        val previewImageSource = (brush.textureInput.texture!! as GTexture2D).srcImageResource?.image ?: return

        val previewImage: BufferedImage = renderBrushImage(previewImageSource.jBufferedImage ?: return, brush, dialogProperty)

        label.icon = CIcon(ImageIcon(previewImage))

        pane.removeAll()
        pane.setCenter(label)

        pane.revalidate()
    }

    /** プレビュー画像の更新を行う */
    fun refreshPreview(brush: CArtPathBrush) {
        updatePreview(brush)
    }

    companion object {

        val previewWidth = 400

        /**
         * Scales any image to previewWidth pixels wide: an 800-pixel-wide texture gives 0.5, and a
         * 200-pixel one gives 2.0.
         */
        fun getScaleFactor(image: BufferedImage): Float {
            return previewWidth.toFloat() / image.width
        }

        private fun renderBrushImage(image: BufferedImage, brush: CArtPathBrush, property: ArtPathBrushSettingDialog.DialogProperty): BufferedImage {
            val scaleFactor = PreviewRenderer.getScaleFactor(image)

            val scaledWidth = (image.width * scaleFactor).toInt()
            // Height keeps the aspect ratio, so 800x300 at 0.5 becomes 400x150, truncated toward
            // zero.
            val scaledHeight = (image.height * scaleFactor).toInt()

            // 画像を描くためのバッファを作成
            val previewImage = BufferedImage(scaledWidth, scaledHeight, image.type)
            val g = previewImage.createGraphics()

            // 背景を塗りつぶす
            g.color = FlatLaFCommon.theme.backgroundColor()
            g.fillRect(0, 0, scaledWidth, scaledHeight)

            // 線の色を設定
            g.color = property.uvLineColor.jColor

            // 線の太さを設定
            g.stroke = BasicStroke(1F)

            // 画像を描画
            drawScaledImage(g, image, scaledWidth, scaledHeight)

            // TIP_USE / UV_MANAGED の描画モードだけ水平・縦方向のガイドラインを描く
            if (CArtPathDrawingCurveType.TIP_USE == brush.drawingCurveType || brush.drawingCurveType == CArtPathDrawingCurveType.UV_MANAGED) {
                // Guide positions are fractions of the preview size: up, upInter, downInter and
                // down give rows, and inStart, repeatStart, repeatEnd and outEnd give columns.
                val textureUvData = brush.textureUvData
                drawHorizontalGuide(scaledHeight, scaledWidth, g, textureUvData.up)
                drawHorizontalGuide(scaledHeight, scaledWidth, g, textureUvData.upInter)
                drawHorizontalGuide(scaledHeight, scaledWidth, g, textureUvData.downInter)
                drawHorizontalGuide(scaledHeight, scaledWidth, g, textureUvData.down)
                drawVerticalGuide(scaledWidth, g, scaledHeight, textureUvData.inStart)
                drawVerticalGuide(scaledWidth, g, scaledHeight, textureUvData.repeatStart)
                drawVerticalGuide(scaledWidth, g, scaledHeight, textureUvData.repeatEnd)
                drawVerticalGuide(scaledWidth, g, scaledHeight, textureUvData.outEnd)
            }
            return previewImage
        }

        private fun drawScaledImage(g: Graphics2D, image: BufferedImage, scaledWidth: Int, scaledHeight: Int) {
            g.drawImage(image, 0, 0, scaledWidth, scaledHeight, null, null)
        }

        private fun drawVerticalGuide(scaledWidth: Int, g: Graphics2D, scaledHeight: Int, position: Float) {
            // A position of 1.0 would put x at scaledWidth, outside the image, so it is pulled
            // back to the last column. For example, width 400 at 0.25 gives x 100, and at 1.0 it
            // gives 399.
            val x = (scaledWidth * position).toInt().let { if (it == scaledWidth) it - 1 else it }
            g.drawLine(x, 0, x, scaledHeight)
        }

        private fun drawHorizontalGuide(scaledHeight: Int, scaledWidth: Int, g: Graphics2D, position: Float) {
            // Rows use the same clamp: height 150 at 1.0 gives 150, which is drawn at 149.
            val y = (scaledHeight * position).toInt().let { if (it == scaledHeight) it - 1 else it }
            g.drawLine(0, y, scaledWidth, y)
        }

    }
}
