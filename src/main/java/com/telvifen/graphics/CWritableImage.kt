package com.telvifen.graphics

import com.telvifen.type.CRect
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CColor
import com.telvifen.ui.CPainter
import java.awt.Image
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.awt.image.DataBufferInt
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.util.UUID
import javax.imageio.ImageIO

/**
 * An image held in memory as a BufferedImage that can be drawn into and read pixel by pixel.
 * Loaded images are converted to INT_ARGB, so [intBuffer] is available for them.
 */
@NotSerializableClass
open class CWritableImage : CImage, ICTreeAccessible {

    /**
     * The pixels; [jImage] is the same object.
     */
    @get:JvmName("jBufferedImage")
    val jBufferedImage: BufferedImage

    /**
     * Identifies this image for caches keyed by image (mesh generation, textures).
     */
    val guid: String = UUID.randomUUID().toString()

    /**
     * Raised each time the image is handed out for drawing or filled, so caches can tell an edited
     * image from the one they were built from.
     */
    var edit_version: Int = 0
        /**
         * Only this class raises it, through graphics and fill.
         */
        private set

    constructor(width: Int, height: Int, type: ImageType = ImageType.getDefault()) :
            this(BufferedImage(width, height, type.bufferedImageTypeNo))

    /**
     * Wraps the given image without copying; writes to either are shared.
     */
    constructor(image: BufferedImage) : super(image) {
        jBufferedImage = image
    }

    /**
     * The property getter is renamed to jBufferedImage() for Java, so this explicit getter does
     * not clash.
     */
    fun getJBufferedImage(): BufferedImage = jBufferedImage

    override val width: Int
        get() = jBufferedImage.width

    override val height: Int
        get() = jBufferedImage.height

    val type: ImageType
        get() = ImageType.fromBufferedImageType(jBufferedImage.type)

    /** The backing array of an int-packed image, else null. Writes go to the image. */
    val intBuffer: IntArray?
        get() = (jBufferedImage.raster.dataBuffer as? DataBufferInt)?.data

    /** The backing array of a byte image (e.g. BYTE_GRAY), else null. Writes go to the image. */
    val byteBuffer: ByteArray?
        get() = (jBufferedImage.raster.dataBuffer as? DataBufferByte)?.data

    /**
     * A new painter on this image; the caller disposes it.
     */
    val graphics: CPainter
        get() {
            // Counted when the painter is handed out, whether or not anything is then drawn.
            edit_version++
            return CPainter(jBufferedImage.createGraphics(), this)
        }

    override val treeAccess: TreeAccess by lazy { WritableImageTreeAccess(this) }

    /** Sets every pixel to the ARGB value [argb]. */
    fun fill(argb: Int) {
        edit_version++
        val buffer = intBuffer
        // Int-packed images are filled in their array directly; others go row by row through
        // setRGB, which converts ARGB to the image's format.
        if (buffer != null) {
            buffer.fill(argb)
        } else {
            val row = IntArray(width) { argb }
            for (y in 0 until height) {
                jBufferedImage.setRGB(0, y, width, 1, row, 0, width)
            }
        }
    }

    fun fill(color: CColor) {
        fill(color.jColor.rgb)
    }

    /** The colour of one pixel (components 0..1). */
    fun getColor(x: Int, y: Int): CColor {
        return CColor(jBufferedImage.getRGB(x, y), true)
    }

    /**
     * A copy as INT_ARGB, or as INT_RGB when [hasAlpha] is false.
     */
    fun copyAs(hasAlpha: Boolean = true): CWritableImage {
        val ret = CWritableImage(width, height, if (hasAlpha) ImageType.INT_ARGB else ImageType.INT_RGB)
        val g = ret.jBufferedImage.createGraphics()
        // Src replaces destination pixels, copying alpha as is instead of blending. With INT_RGB
        // the alpha is dropped.
        g.composite = java.awt.AlphaComposite.Src
        g.drawImage(jBufferedImage, 0, 0, null)
        g.dispose()
        return ret
    }

    /** [rect] の範囲の画素を写した新しい画像（範囲は画像の内側であること） */
    fun createSubImage(rect: CRect): CWritableImage {
        // getSubimage shares the parent's pixels, so they are drawn into a fresh image; a rect
        // outside the image throws.
        val sub = jBufferedImage.getSubimage(rect.x, rect.y, rect.width, rect.height)
        val copy = BufferedImage(rect.width, rect.height, jBufferedImage.type)
        copy.createGraphics().apply { drawImage(sub, 0, 0, null); dispose() }
        return CWritableImage(copy)
    }

    fun writeImageAsPng(output: OutputStream) {
        ImageIO.write(jBufferedImage, "png", output)
    }

    companion object {
        /**
         * Shared and built once: drawing into it changes the default texture of every user. ARGB
         * -1 is opaque white.
         */
        private val DEFAULT_IMAGE: CWritableImage by lazy { createFilled(1, 1, CColor(-1, true)) }

        fun create(width: Int, height: Int): CWritableImage = CWritableImage(width, height)

        fun create(url: URL): CWritableImage = load(url)

        fun fromResource(url: URL): CWritableImage = load(url)

        fun load(url: URL): CWritableImage {
            // ImageIO.read gives null when no reader accepts the data; that is turned into an
            // IOException.
            val image = ImageIO.read(url) ?: throw IOException("not an image : $url")
            return CWritableImage(toArgb(image))
        }

        fun load(file: File): CWritableImage {
            val image = ImageIO.read(file) ?: throw IOException("not an image : $file")
            return CWritableImage(toArgb(image))
        }

        /** Decodes PNG, JPEG or another format ImageIO reads. */
        fun fromBytes(data: ByteArray): CWritableImage {
            val image = ImageIO.read(ByteArrayInputStream(data)) ?: throw IOException("not an image")
            return CWritableImage(toArgb(image))
        }

        fun createFilled(width: Int, height: Int, color: CColor): CWritableImage {
            return CWritableImage(width, height).also { it.fill(color) }
        }

        /** A 1x1 transparent image, for a value not yet set. */
        fun empty(): CWritableImage = CWritableImage(1, 1)

        /** A shared 1x1 white image, the texture of an item with no image of its own. */
        fun defaultImage(): CWritableImage = DEFAULT_IMAGE

        private fun toArgb(image: BufferedImage): BufferedImage {
            // Already INT_ARGB: returned as is, not copied. Any other type is redrawn, so
            // intBuffer is never null for loaded images.
            if (image.type == BufferedImage.TYPE_INT_ARGB) return image
            val ret = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
            val g = ret.createGraphics()
            g.drawImage(image as Image, 0, 0, null)
            g.dispose()
            return ret
        }
    }
}
