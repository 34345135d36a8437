/*
 * Converts AWT images: toBufferedImage redraws any Image onto a fresh TYPE_INT_ARGB buffer, and
 * unpremultiply rescales colour channels in place in the raster's backing array. unpremultiply
 * handles the two int ARGB types and TYPE_4BYTE_ABGR, reading alpha from the top bits or the first
 * byte of each pixel, and throws for any other type. Both paths leave fully opaque and fully
 * transparent pixels unchanged.
 */
package com.telvifen.graphics

import jp.lanlanex.graphics.UtImage
import java.awt.Image
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.awt.image.DataBufferInt

/**
 * BufferedImageの変換を行うクラスです。
 *
 */
object BufferedImageConverter {

    fun toBufferedImage(image: Image): BufferedImage {
        // With a null observer, getWidth and getHeight return -1 while the size is still unknown,
        // which makes the BufferedImage constructor throw, so the source must already be loaded.
        val bufferedImage = BufferedImage(
            image.getWidth(null), image.getHeight(null),
            BufferedImage.TYPE_INT_ARGB,
        )
        UtImage.clear(bufferedImage)
        val g = bufferedImage.createGraphics()
        g.drawImage(image, 0, 0, null)
        g.dispose()
        return bufferedImage
    }

    /**
     * プリマルチプライドされた画像の色値を非乗算の値に戻します。
     */
    fun unpremultiply(image: BufferedImage) {
        if (image.type == BufferedImage.TYPE_INT_ARGB || image.type == BufferedImage.TYPE_INT_ARGB_PRE) {
            // The cast to DataBufferInt exposes the raster's own array, so writes change the image
            // directly.
            val buffer = (image.raster.dataBuffer as DataBufferInt).data
            var i = 0
            val max = buffer.size
            while (i < max) {
                val pixel = buffer[i]

                val a = pixel ushr 24 and 0xFF
                // Skipping alpha 0 also means crushedMax below is at least 1, so the divisions
                // cannot divide by zero.
                if (a == 255 || a == 0) {
                    i++
                    continue
                }
                var r = pixel ushr 16 and 0xFF
                var g = pixel ushr 8 and 0xFF
                var b = pixel and 0xFF

                // 各チャンネルをアルファ値と色の最大値で割って 0～255 に戻す
                run {
                    val crushedA = a
                    val crushedR = r
                    val crushedG = g
                    val crushedB = b

                    // 各チャンネルの最大値を取得
                    val crushedMax = Math.max(crushedA, Math.max(crushedR, Math.max(crushedG, crushedB)))

                    // 各チャンネルの最大値を255に合わせる復元計算を行う
                    r = crushedR * 255 / crushedMax
                    g = crushedG * 255 / crushedMax
                    b = crushedB * 255 / crushedMax

                    // 0～255の範囲に補正
                    r = Math.min(Math.max(r, 0), 255)
                    g = Math.min(Math.max(g, 0), 255)
                    b = Math.min(Math.max(b, 0), 255)
                }

                // 復元補正後の値に修正
                buffer[i] = (a shl 24) or (r shl 16) or (g shl 8) or b

                i++
            }
        } else if (image.type == BufferedImage.TYPE_4BYTE_ABGR) {
            val buffer = (image.raster.dataBuffer as DataBufferByte).data
            var i = 0
            // Rounds down to whole four-byte pixels so that i+3 never passes the end of the array.
            val max = buffer.size / 4 * 4
            while (i < max) {
                // Alpha is the first byte of each four-byte group; the other three bytes go
                // through the same formula, so their order does not change the result.
                val a = 0xFF and buffer[i].toInt()
                if (a == 255 || a == 0) {
                    i += 4
                    continue
                }

                var r = 0xFF and buffer[i + 1].toInt()
                var g = 0xFF and buffer[i + 2].toInt()
                var b = 0xFF and buffer[i + 3].toInt()

                // 各チャンネルをアルファ値と色の最大値で割って 0～255 に戻す
                run {
                    val crushedA = a
                    val crushedR = r
                    val crushedG = g
                    val crushedB = b

                    // 各チャンネルの最大値を取得
                    val crushedMax = Math.max(crushedA, Math.max(crushedR, Math.max(crushedG, crushedB)))

                    // 各チャンネルの最大値を255に合わせる復元計算を行う
                    r = crushedR * 255 / crushedMax
                    g = crushedG * 255 / crushedMax
                    b = crushedB * 255 / crushedMax

                    // 0～255の範囲に補正
                    r = Math.min(Math.max(r, 0), 255)
                    g = Math.min(Math.max(g, 0), 255)
                    b = Math.min(Math.max(b, 0), 255)
                }

                // 復元補正後の値に修正
                buffer[i] = a.toByte()
                buffer[i + 1] = r.toByte()
                buffer[i + 2] = g.toByte()
                buffer[i + 3] = b.toByte()

                i += 4
            }
        } else {
            // その他の画像種類は未対応
            throw RuntimeException("Not Implemented")
        }
    }
}
