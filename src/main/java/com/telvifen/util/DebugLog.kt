/*
 * Collects image helpers: showing an image in a viewer window, delegating pixelation, conversion,
 * effects and shadowed drawing to other utilities, filling an image with one ARGB color, and
 * writing an image to disk. Saving runs saveImage then writeImage. saveImage checks for overwrite,
 * writes into a temporary file, then moves that file over the target. writeImage picks the first
 * ImageIO writer for the format and reports its progress. saveImage begins a Progress that
 * writeImage continues as a sub-task, and the short aliases at the end all route to displayImage
 * or fillBackground.
 */
package com.telvifen.util

import com.telvifen.flags.DummyMarker
import com.telvifen.graphics.CImage
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.input.ImageViewerFrame
import com.telvifen.ui.CPainter
import com.telvifen.util.image2.ImageUtils
import com.telvifen.util.log.AppLogger
import i18n.Translator
import jp.telvifen.image.ImageConverter
import jp.lanlanex.framework.FrameworkMarker
import jp.lanlanex.framework.Progress
import jp.lanlanex.framework.progress.ProgressUtil
import jp.lanlanex.graphics.ImageEffects
import jp.lanlanex.graphics.UtImage
import app.text.Messages
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.util.Locale
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriter
import javax.imageio.event.IIOWriteProgressListener
import javax.imageio.plugins.jpeg.JPEGImageWriteParam

object DebugLog {
    val instance get() = this

    fun displayImage(image: CImage, title: String? = null) {
        val jImage = image.jImage
        // Without a title the window is named "img" followed by the current epoch milliseconds, so
        // untitled windows opened in different milliseconds get distinct names.
        val viewerTitle = title ?: "img${System.currentTimeMillis()}"
        ImageViewerFrame.open(jImage, 2, viewerTitle)
    }

    fun scaleImage(image: CWritableImage, width: Int, height: Int): CWritableImage {
        return ImageUtils.pixelate(image, width, height)
    }

    fun convertImage(image: BufferedImage): BufferedImage {
        return ImageConverter.instance.convert(image, 3, false)
    }

    fun applyEffect(image: BufferedImage, level: Int = 3) {
        ImageEffects.applyEffect(image, level)
    }

    fun drawImage(
        image: CWritableImage, painter: CPainter, image2: CWritableImage, x: Int,
        y: Int, flag: Boolean,
    ) {
        DummyMarker.dummyValue

        // the double parameter keeps its default value
        ImageUtils.drawWithShadow(image.jBufferedImage, painter.graphics as Graphics, image2.jBufferedImage,
            x, y, CompositeHideRoot = flag)
    }

    fun fillWhite(image: BufferedImage?) {
        fillBackground(image, null, 16777215)
    }

    /**
     * If graphics is null, a context is created from image and disposed here, while a caller's
     * context stays open; image must be non-null either way, because its width and height bound
     * the fill.
     */
    fun fillBackground(image: BufferedImage?, graphics: Graphics2D?, color: Int) {
        var g2d: Graphics2D? = graphics
        var created = false
        if (g2d == null) {
            g2d = image!!.createGraphics()
            created = true
        }
        val target = g2d!!
        val composite = target.composite
        // SRC replaces pixels, alpha included, instead of blending, so a transparent color such as
        // the 0 passed by clearImage leaves every pixel fully transparent.
        target.composite = AlphaComposite.getInstance(AlphaComposite.SRC)
        // The int is read as ARGB, with the alpha taken from its top byte.
        target.color = Color(color, true)
        target.fillRect(0, 0, image!!.width, image.height)
        // Restoring the composite hands a caller-supplied context back with the composite it had
        // before.
        target.composite = composite
        if (created) {
            target.dispose()
        }
    }

    /**
     * Returns true only when the write finished without an abort and the temporary file was then
     * moved onto file; throws IOException when file exists and overwrite is false.
     */
    fun saveImage(
        bufferedImage: BufferedImage?, file: File,
        quality: Float, overwrite: Boolean, progress: Progress,
    ): kotlin.Boolean {
        val tempFile: File?

        if (!overwrite && file.exists()) {
            throw IOException(Translator.translate("CORE-0193"))
        } else {
            // Writing goes to this temporary file first, so a failed or aborted write leaves an
            // existing target untouched; the finally block deletes it.
            tempFile = FileUtil.createTempFile(file, true)
        }
        val subProgress = ProgressUtil.wrap(progress)
        // Of the 20 units begun here, the shown code advances 1 before writing, 10 through the
        // sub-task in writeImage and 1 after it.
        subProgress.begin(20, Messages.instance.translate("CUBI-0027"), true)
        try {
            jp.lanlanex.util.FileUtil.prepareFile(file)
            // formats without alpha get an opaque copy
            val image = if (jp.lanlanex.util.FileUtil.isOpaqueFormat(file) && UtImage.hasAlpha(bufferedImage)) {
                UtImage.createSameTypeImage(bufferedImage, 1)
            } else {
                bufferedImage
            }

            subProgress.advance(1)
            val ext =
                jp.lanlanex.util.FileUtil.getExtension(file, false)
            // The writer is chosen by the lowercased extension; for example "photo.JPG" gives
            // "jpg", which also switches on the JPEG quality settings in writeImage.
            val format = ext.lowercase(Locale.getDefault())
            if (writeImage(image, tempFile, format, quality, subProgress)) {
                return (if (jp.lanlanex.util.FileUtil.moveFile(tempFile, file)) true else false) as Boolean
            }
            return false
        } catch (e: FrameworkMarker) {
            AppLogger.instance.info("UUImage::saveImage::image output is canceled")
            throw FrameworkMarker()
        } catch (e: IOException) {
            AppLogger.instance.info("UUImage::saveImage::IOException occurs during image output")
            throw IOException()
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        } finally {
            FileUtil.deleteTempFile(tempFile)
        }
    }

    /**
     * output is handed to ImageIO.createImageOutputStream, so it may be a File or any other object
     * that factory accepts; returns false when no writer exists for format or when the writer
     * reports an abort.
     */
    fun writeImage(
        bufferedImage: BufferedImage?, output: Any?,
        format: String, quality: Float, progress: Progress?,
    ): kotlin.Boolean {
        val subProgress = ProgressUtil.wrap(progress)
        // A one-element array serves as a mutable flag shared with the listener below, which sets
        // it in writeAborted.
        val aborted = BooleanArray(1)
        val imageWritersByFormatName = ImageIO.getImageWritersByFormatName(format)
        var imageWriter: ImageWriter? = null
        imageWriter = if (imageWritersByFormatName.hasNext()) {
            imageWritersByFormatName.next() as ImageWriter
        } else {
            null
        }

        if (imageWriter == null) {
            return false
        }

        val isJpeg = format == "jpg" || format == "jpeg"

        val progressListener = object : IIOWriteProgressListener {
            override fun writeAborted(imageWriter: ImageWriter) {
                aborted[0] = true
            }

            override fun thumbnailComplete(imageWriter: ImageWriter) {}
            override fun thumbnailProgress(imageWriter: ImageWriter, f: Float) {}
            override fun thumbnailStarted(imageWriter: ImageWriter, i: Int, i3: Int) {}
            override fun imageComplete(imageWriter: ImageWriter) {}
            override fun imageProgress(imageWriter: ImageWriter, f: Float) {
                try {
                    // ImageIO reports percentages from 0 to 100, and multiplying by 100 maps them
                    // onto the 10000 units begun below; for example, 37.5 becomes 3750, and the
                    // cap holds the value at 10000.
                    var percent = (f * 10000.0f / 100.0f).toInt()
                    if (percent > 10000) percent = 10000
                    subProgress.setProgress(percent)
                } catch (e: FrameworkMarker) {
                    e.printStackTrace()
                    imageWriter.abort()
                }
            }

            override fun imageStarted(imageWriter: ImageWriter, i: Int) {}
        }
        // The listener is registered before write so that progress and abort callbacks arrive
        // while writing.
        imageWriter.addIIOWriteProgressListener(progressListener)
        val stream = ImageIO.createImageOutputStream(output)
        try {
            imageWriter.output = stream
            var jpegParam: JPEGImageWriteParam? = null
            if (isJpeg) {
                jpegParam =
                    JPEGImageWriteParam(Locale.getDefault())
                jpegParam.compressionMode = 2
                // ImageIO rejects a quality outside the range 0 to 1.
                jpegParam.compressionQuality = quality
            }

            subProgress.startSubTask(10)
            subProgress.begin(10000, "", true)
            // For formats other than JPEG the param is null, so the writer uses its default
            // settings.
            imageWriter.write(null, IIOImage(bufferedImage, null, null), jpegParam)
            subProgress.finish()
            subProgress.endSubTask()
        } finally {
            // Flushing before dispose and close pushes buffered bytes to output even when write
            // threw.
            stream.flush()
            imageWriter.dispose()
            stream.close()
        }

        subProgress.advance(1)
        val wasAborted = aborted[0]
        return if (wasAborted == false) true else false
    }

    /** デバッグ用に画像をビューアに表示する */
    fun i(image: CImage, title: String?) = displayImage(image, title)

    /**
     * These overloads show the image under the timestamp title built by displayImage.
     */
    fun logImage(image: CImage) = displayImage(image)

    fun logImage(image: BufferedImage) = displayImage(CImage(image))

    fun log(image: BufferedImage) = logImage(image)

    /** 画像全体を透明にする */
    fun clearImage(image: BufferedImage) = fillBackground(image, null, 0)

    /** 画像をウィンドウに表示する ([displayImage]) */
    fun showImage(image: CImage, title: String?) = displayImage(image, title)
}
