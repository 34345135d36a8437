/*
 * Builds and scales ARGB images: it block-averages images for pixelation, draws placeholder and
 * sample images, and draws an image through a Graphics2D transform with its color and alpha
 * transformed separately. For strong downscaling, drawWithShadow picks power-of-two block sizes
 * per axis, averages the image into a bordered scratch image and folds the block size back into
 * the transform; otherwise it copies the image into a bordered scratch image unchanged. Both paths
 * end in drawShadow, and every scratch image taken from UtCache is released in a finally block.
 */
package com.telvifen.util.image2

import com.telvifen.core.RuntimeCheck
import com.telvifen.graphics.CWritableImage
import com.telvifen.type.CAffine
import com.telvifen.type.CColor
import com.telvifen.type.CSize
import com.telvifen.util.DebugLog
import com.telvifen.util.FontFactory

import java.awt.AlphaComposite
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.util.Arrays

import jp.lanlanex.graphics.GraphicsHelper
import jp.lanlanex.graphics.ImageFilter
import jp.lanlanex.graphics.ImageTools
import jp.lanlanex.util.AffineUtil
import com.telvifen.util.MathUtil
import jp.lanlanex.util.UtCache

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min

object ImageUtils {
    /**
     * marginX is the block edge and marginY is a transparent border on every side. Example: a
     * 100x50 image with marginX 8 gives a 13x7 grid, and marginY 2 makes the result 17x11.
     */
    fun pixelate(originalImage : CWritableImage, marginX : Int, marginY : Int) : CWritableImage {
        val sourceWidth = originalImage.width
        val sourceHeight = originalImage.height
        val targetSize = gridSize(marginX, originalImage.size)
        val targetWidth = targetSize.first
        val targetHeight = targetSize.second

        val resultImage = CWritableImage(targetWidth + marginY * 2, targetHeight + marginY * 2)
        val sourceRgbBuffer = originalImage.intBuffer!!
        val targetRgbBuffer = resultImage.intBuffer!!

        downsampleAveraged(marginX, sourceRgbBuffer, sourceWidth, sourceHeight, targetRgbBuffer, targetWidth, targetHeight, marginY)
        return resultImage
    }

    /**
     * Writes one alpha-weighted average per marginX-square source block into pixelsDst, whose rows
     * are widthDst + 2 * marginY wide, so a zero border of marginY pixels surrounds the blocks.
     */
    fun downsampleAveraged(marginX: Int, pixelsOrg: IntArray, widthOrg: Int, heightOrg: Int, pixelsDst: IntArray, widthDst: Int, heightDst: Int, marginY: Int) {
        val blockArea = marginX * marginX
        Arrays.fill(pixelsDst, 0)
        val targetStride = widthDst + marginY * 2
        for (blockY in 0..heightDst - 1) {
            val targetBaseY = (blockY + marginY) * targetStride
            val sourceStartY = blockY * marginX
            // End indices are clipped to the image edge, so the last block row and column can hold
            // fewer than marginX pixels.
            val sourceEndY = Math.min(sourceStartY + marginX - 1, heightOrg - 1)
            for (blockX in 0..widthDst - 1) {
                val sourceStartX = blockX * marginX
                val sourceEndX = Math.min(sourceStartX + marginX - 1, widthOrg - 1)
                var alphaSum = 0; var redSum = 0; var greenSum = 0; var blueSum = 0; var count = 0
                var alphaMaxSum = 0
                for (sourceY in sourceStartY..sourceEndY) {
                    val sourceBaseY = sourceY * widthOrg
                    for (sourceX in sourceStartX..sourceEndX) {
                        val sourceRgb = pixelsOrg[sourceX + sourceBaseY]
                        val sourceA = (sourceRgb ushr 24) and 0xFF
                        val sourceR = (sourceRgb ushr 16) and 0xFF
                        val sourceG = (sourceRgb ushr 8) and 0xFF
                        val sourceB = sourceRgb and 0xFF

                        alphaSum += sourceA
                        // Each color is premultiplied by alpha here and divided by the alpha total
                        // below, which gives an alpha-weighted mean.
                        redSum += sourceR * sourceA / 255
                        greenSum += sourceG * sourceA / 255
                        blueSum += sourceB * sourceA / 255
                        count++
                        alphaMaxSum += sourceA
                    }
                }
                // A block whose total alpha is zero keeps every sum at zero and is written as 0, a
                // fully transparent pixel.
                if (alphaMaxSum == 0 || count == 0) {
                } else {
                    // Alpha is divided by the full block area even for a clipped edge block.
                    // Example for a 2x2 block: alphas 255, 255, 0 and 0 give 510 / 4 = 127, and
                    // reds of 200 and 100 on the opaque pixels give (200 + 100) * 255 / 510 = 150.
                    alphaSum = alphaSum / blockArea
                    redSum = redSum * 255 / alphaMaxSum
                    greenSum = greenSum * 255 / alphaMaxSum
                    blueSum = blueSum * 255 / alphaMaxSum
                }
                pixelsDst[blockX + marginY + targetBaseY] = (alphaSum shl 24) or (redSum shl 16) or (greenSum shl 8) or blueSum
            }
        }
    }

    /**
     * Uses the same averaging as downsampleAveraged, but with block sizes aLen across and bLen
     * down, a source of aDstLen by bDstLen pixels, texbuf0 by texbuf1 output blocks and texWidth
     * as the destination stride. drawWithShadow passes the source size as aDstLen and bDstLen and
     * its block counts as texbuf0 and texbuf1.
     */
    fun downsampleAveragedRgb(aLen : Int,bLen : Int, pixels : IntArray, aDstLen : Int, bDstLen : Int, sBuffer : IntArray, texWidth : Int, texbuf0 : Int, texbuf1 : Int, marginY : Int) {
        val blockArea = aLen * bLen
        // This is checked only when JVM assertions are enabled, and it covers the block grid but
        // not the border.
        assert(sBuffer.size >= texbuf0 * texbuf1)
        Arrays.fill(sBuffer, 0)
        for (blockY in 0..texbuf1 - 1) {
            val targetBaseY = (blockY + marginY) * texWidth
            val sourceStartY = blockY * bLen
            val sourceEndY = Math.min(sourceStartY + bLen - 1, bDstLen - 1)
            for (blockX in 0..texbuf0 - 1) {
                val sourceStartX = blockX * aLen
                val sourceEndX = Math.min(sourceStartX + aLen - 1, aDstLen - 1)
                var alphaSum = 0; var redSum = 0; var greenSum = 0; var blueSum = 0; var count = 0
                var alphaMaxSum = 0
                for (sourceY in sourceStartY..sourceEndY) {
                    val sourceBaseY = sourceY * aDstLen
                    for (sourceX in sourceStartX..sourceEndX) {
                        val sourceRgb = pixels[sourceX + sourceBaseY]
                        val sourceA = (sourceRgb ushr 24) and 0xFF
                        val sourceR = (sourceRgb ushr 16) and 0xFF
                        val sourceG = (sourceRgb ushr 8) and 0xFF
                        val sourceB = sourceRgb and 0xFF

                        alphaSum += sourceA
                        redSum += sourceR * sourceA / 255
                        greenSum += sourceG * sourceA / 255
                        blueSum += sourceB * sourceA / 255
                        count++
                        alphaMaxSum += sourceA
                    }
                }
                if (alphaMaxSum == 0 || count == 0) {
                } else {
                    alphaSum = alphaSum / blockArea
                    redSum = redSum * 255 / alphaMaxSum
                    greenSum = greenSum * 255 / alphaMaxSum
                    blueSum = blueSum * 255 / alphaMaxSum
                }
                // Rows are addressed with texWidth, so the marginY border on each side is skipped
                // over.
                sBuffer[blockX + marginY + targetBaseY] = (alphaSum shl 24) or (redSum shl 16) or (greenSum shl 8) or blueSum
            }
        }
    }

    /**
     * Fills the image with CColor.baseColor, writes the label with its baseline 20 pixels above
     * the bottom edge, then disposes the painter.
     */
    fun createPlaceholderImage(width: Int, height: Int): CWritableImage {
        val image = CWritableImage(width, height)
        val painter = image.graphics
        painter.enableAntialias()

        painter.setColor(CColor.baseColor)
        painter.fillRect(0, 0, width, height)

        painter.setFont(FontFactory.dialogFont(64))
        painter.setColor(CColor.labelColor)
        painter.drawString("NO IMAGE", 20f, (height - 20).toFloat())
        painter.dispose()
        return image
    }

    fun createFilledImage(width: Int, height: Int, color: CColor): CWritableImage {
        val img = CWritableImage(width, height)
        img.fill(color)
        return img
    }

    /**
     * Draws a fixed pattern over bgColor and captions it with the image size; no part of it
     * depends on any input image.
     */
    fun createInfoImage(width: Int, height: Int, bgColor: CColor): CWritableImage {
        val image = CWritableImage(width, height)
        val painter = image.graphics
        painter.enableAntialias()

        // 背景
        painter.setColor(bgColor)
        painter.fillRect(0, 0, width, height)

        // 左上に円を描く
        painter.setColor(CColor.baseColor)
        painter.drawOval(0, 0, (width / 2), width / 2)

        // 下半分に円を描く
        val oldComposite = painter.getComposite()
        // Under AlphaComposite.Src, each fill replaces the destination pixels, alpha included,
        // instead of blending over them.
        painter.setComposite(AlphaComposite.Src)
        painter.setColor(CColor(0xFFFFFF))
        painter.fillOval(0, height / 2, width, width)
        painter.setComposite(AlphaComposite.Src)
        painter.setColor(CColor(0x8000ff00))
        painter.fillOval(width - width / 3, height / 4, width / 3, width / 3)
        painter.setComposite(oldComposite)

        painter.setColor(CColor.accentColor)
        painter.setFont(FontFactory.dialogFont(64))
        val oldTransform = painter.getTransform()
        val newTransform = CAffine()
        newTransform.rotate(PI / 4.0)
        newTransform.scale(1.0, 4.0)
        painter.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f))
        // setTransform replaces the painter's transform outright; the saved transform is put back
        // right after the text.
        painter.setTransform(newTransform)
        painter.drawString("HELLO WORLD! HELLO WORLD! HELLO WORLD! HELLO WORLD! ", 10f, 10f)
        painter.setTransform(oldTransform)
        painter.setColor(CColor.accentColor)

        // The half-opacity composite set for the rotated text is never reset, so this rectangle,
        // the caption and the cross are drawn with it too.
        painter.drawRect(30, 30, 100, 100)
        painter.setColor(CColor.captionColor)
        painter.drawString("SAMPLE IMAGE / ( ${width} , ${height} ) ", 20f, height - 20f)

        painter.setColor(CColor.baseColor)
        val r = 10

        painter.drawLine(width / 2 - r, height / 2, width / 2 + r, height / 2)
        painter.drawLine(width / 2, height / 2 - r, width / 2, height / 2 + r)
        painter.dispose()

        return image
    }

    /**
     * Counts the cells needed to cover each axis, rounding up: a width of 100 with gridSize 8
     * gives 12 full cells plus one partial cell, so 13. A gridSize of 0 throws
     * ArithmeticException.
     */
    fun gridSize(gridSize: Int, size: CSize): Pair<Int, Int> {
        val gridWidth = size.width / gridSize + (if (size.width % gridSize != 0) 1 else 0)
        val gridHeight = size.height / gridSize + if (size.height % gridSize != 0) 1 else 0
        return Pair(gridWidth, gridHeight)
    }

    /**
     * Draws rgb_temp at (xSnap, ySnap) in cacheRoot's user space through drawShadow. If either
     * axis scale is at or below aththreshold, the image is first block-averaged so that each drawn
     * axis scale reaches at least aththreshold. root only supplies the size and type of
     * drawShadow's buffers.
     */
    fun drawWithShadow(root : BufferedImage, cacheRoot : Graphics, rgb_temp : BufferedImage, xSnap : Int, ySnap : Int, aththreshold : Double = 0.45, CompositeHideRoot: Boolean) {
        RuntimeCheck.check();
        var mine = null as BufferedImage?;
        // This is the width of the border placed around the image inside each scratch buffer.
        val cDW = 2;
        try {
            assert(rgb_temp.type == BufferedImage.TYPE_INT_ARGB)
            val cacheRoot1 = cacheRoot as (Graphics2D);
            // The six values are rebuilt below as translate, rotate, shear and scale, using
            // elements 4 and 5, then 3, then 2, then 0 and 1.
            val mtx = AffineUtil.decompose(cacheRoot1.transform, null);
            val mul0 = mtx[0]
            val mul1 = mtx[1]
            val aff0 = mtx[2]
            val aff1 = mtx[3]
            val shx = mtx[4]
            val shy = mtx[5];
            val minScaleLen = min(abs(mul0), abs(mul1));
            // A zero scale on either axis draws nothing, and the early return leaves mine null for
            // the finally block.
            if ( minScaleLen == 0.0 ) { return; }
            val scaleBig = minScaleLen > aththreshold;
            if ( !scaleBig ) {
                // 縮小率が大きい場合はブロック平均で縮小してから描画する
                val aLen = powerOfTwoScale(abs(mul0), aththreshold);
                val bLen = powerOfTwoScale(abs(mul1), aththreshold);
                val aDstLen = alignUp(rgb_temp.width, aLen);
                val bDstLen = alignUp(rgb_temp.height, bLen);
                mine = UtCache.getBufferedImage(aDstLen + cDW * 2, bDstLen + cDW * 2, BufferedImage.TYPE_INT_ARGB);
                val iAff = ImageTools.intPixels(rgb_temp);
                val sBuffer = ImageTools.intPixels(mine);
                // The call writes into mine's interior with mine.width as the stride; the scratch
                // image is cDW wider on each side than the block grid.
                downsampleAveragedRgb(aLen, bLen, iAff, rgb_temp.width, rgb_temp.height, sBuffer, mine.width, aDstLen, bDstLen, cDW);
                if ( CompositeHideRoot ) {
                    DebugLog.log(mine);
                }
                run {
                    val newTx = AffineTransform();
                    newTx.translate(shx, shy);
                    newTx.rotate(aff1);
                    newTx.shear(aff0, 0.0);
                    // Multiplying each scale by its block size makes one averaged pixel cover as
                    // much space as aLen by bLen source pixels did.
                    newTx.scale(mul0 * aLen, mul1 * bLen);
                    // This translation is in averaged-pixel units. Example: xSnap 16 with aLen 8
                    // gives 16 / 8 - 2 = 0, so the border starts at the origin and interior pixel
                    // 2 maps to 2 * 8 = 16, the same place as xSnap.
                    newTx.translate(xSnap.toDouble() / aLen + (-cDW), ySnap.toDouble() / bLen + (-cDW));
                    val oldTx = cacheRoot1.transform;
                    try {
                        cacheRoot1.transform = newTx;
                        GraphicsHelper.applyImageHints(cacheRoot1);
                        drawShadow(root, cacheRoot1, mine, 0, 0);
                    } finally {
                        cacheRoot1.transform = oldTx;
                    }
                }
            } else {
                mine = UtCache.getBufferedImage(rgb_temp.getWidth(null) + cDW * 2, rgb_temp.getHeight(null) + cDW * 2, rgb_temp.getType());
                DebugLog.clearImage(mine);
                val newNx = mine.createGraphics();
                if ( CompositeHideRoot ) {
                    DebugLog.logImage(rgb_temp);
                }
                newNx.transform = AffineTransform();
                newNx.drawImage(rgb_temp, cDW, cDW, null);
                newNx.dispose();
                if ( CompositeHideRoot ) {
                    DebugLog.logImage(mine);
                }
                val oldTx = cacheRoot1.transform;
                GraphicsHelper.applyImageHints(cacheRoot1);
                // Subtracting cDW cancels the border, so the first source pixel lands at (xSnap,
                // ySnap).
                drawShadow(root, cacheRoot1, mine, xSnap - cDW, ySnap - cDW);
                cacheRoot1.transform = oldTx;
            }
        } finally {
            // mine is still null if the method returns or throws before a buffer is taken, so only
            // a buffer that was actually acquired goes back to UtCache.
            if ( mine != null ) { UtCache.release(mine); }
        }
    }

    /**
     * Draws applying at (xSnap, ySnap) under baseG1's transform with color and alpha transformed
     * separately. Color goes through image hints into a base-sized ARGB buffer, alpha goes through
     * mask hints into a base-sized gray buffer, the gray values then become the ARGB alpha, and
     * the merged buffer is copied onto baseG1 pixel for pixel.
     */
    private fun drawShadow(base : BufferedImage, baseG1: Graphics2D, applying: BufferedImage, xSnap: Int, ySnap: Int) {
        RuntimeCheck.check();
        val cShadowAlpha = 3;
        val alphaFill = UtCache.getBufferedImage(applying.width, applying.height, applying.type);
        val alphaMask = UtCache.getBufferedImage(alphaFill.width, alphaFill.height, BufferedImage.TYPE_BYTE_GRAY);
        val baseBuffer = UtCache.getBufferedImage(base.width, base.height, base.type);
        val baseAlphaBuffer = UtCache.getBufferedImage(base.width, base.height, BufferedImage.TYPE_BYTE_GRAY);
        try {
            val alphaBuffer_cache = ImageTools.bytePixels(alphaMask);
            val RgbBuffer_cache = ImageTools.intPixels(alphaFill);
            val RgbBufferWrite_cache = ImageTools.intPixels(baseBuffer);
            val alphaBuffer_cache_A = ImageTools.bytePixels(baseAlphaBuffer);
            val baseG1Alpha = baseAlphaBuffer.createGraphics();
            val baseG2 = baseBuffer.createGraphics();
            ImageTools.copyImage(applying, alphaFill, 0);
            // Filtering happens before the alpha is split off, so the mask carries the filtered
            // alpha.
            ImageFilter.filter(alphaFill, cShadowAlpha);
            Arrays.fill(alphaBuffer_cache, 0.toByte())
            // アルファをマスクへ移し、色側は不透明にする
            for ( y in 0 .. applying.height - 1 ) {
                val yScan0 = y * alphaFill.width;
                val yScan1 = y * alphaMask.width;
                for ( x in 0 .. applying.width - 1 ) {
                    val wx = x;
                    alphaBuffer_cache[wx + yScan1] = ((RgbBuffer_cache[wx + yScan0] ushr 24) and 0xFF).toByte();
                    // 0xFF000000 is a Long literal in Kotlin, so the pixel is widened, combined
                    // with OR and truncated back to Int; the result keeps the RGB with alpha 0xFF.
                    RgbBuffer_cache[wx + yScan0] = 0xFF000000.or(RgbBuffer_cache[wx + yScan0].toLong()).toInt();
                }
            }
            ImageTools.fillImage(baseBuffer, 0);
            Arrays.fill(ImageTools.bytePixels(baseAlphaBuffer), 0.toByte());
            val srcTx = baseG1.transform;
            run {
                // Both buffers are drawn with baseG1's transform, so their pixels are already in
                // base's device space, which is why the merge is copied with an identity
                // transform.
                baseG2.transform = srcTx;
                GraphicsHelper.applyImageHints(baseG2);
                baseG2.drawImage(alphaFill, xSnap, ySnap, null);
            }
            baseG1Alpha.transform = srcTx;
            GraphicsHelper.applyMaskHints(baseG1Alpha);
            baseG1Alpha.drawImage(alphaMask, xSnap, ySnap, null);
            // 変換後のマスクを色側のアルファへ戻す
            for ( y in 0 .. base.height - 1 ) {
                val yScan0 = y * baseBuffer.width;
                val yScan1 = y * baseAlphaBuffer.width;
                for ( x in 0 .. base.width - 1 ) {
                    val wx = x;
                    val alpha = alphaBuffer_cache_A[wx + yScan1];
                    val baseRgb = RgbBufferWrite_cache[wx + yScan0];
                    // Each pixel keeps its RGB and takes the transformed mask value as alpha, so
                    // areas the mask did not reach become transparent.
                    RgbBufferWrite_cache[wx + yScan0] = (alpha.toInt() and 0xFF).shl(24).or(baseRgb and 0xFFFFFF);
                }
            }
            val oldTx = baseG1.transform;
            val oldHint = baseG1.renderingHints;
            GraphicsHelper.applyCopyHints(baseG1);
            baseG1.transform = AffineTransform();
            baseG1.drawImage(baseBuffer, 0, 0, null);
            baseG1.transform = oldTx;
            // Transform and hints are both put back, so the caller's graphics state is unchanged.
            baseG1.setRenderingHints(oldHint);
        } finally {
            UtCache.release(alphaFill);
            UtCache.release(alphaMask);
            UtCache.release(baseBuffer);
            UtCache.release(baseAlphaBuffer);
        }
    }

    /**
     * drawWithShadow uses the result of MathUtil.ceilDiv as a block count along an axis, not as an
     * aligned length.
     */
    fun alignUp(initW: Int, marginY: Int): Int {
        return MathUtil.ceilDiv(initW, marginY);
    }

    /**
     * Doubles from 1 until value * result >= coeffa and returns that power of two; a value already
     * at or above coeffa returns 1.
     */
    fun powerOfTwoScale(value : Double, coeffa : Double) : Int {
        var ali1 = 1
        while (value < (1.0 / ali1) * coeffa ) {
            ali1 *= 2
        }
        return ali1
    }
}
