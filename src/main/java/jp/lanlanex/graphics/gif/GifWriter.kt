package jp.lanlanex.graphics.gif

import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode
import javax.imageio.stream.ImageOutputStream

/**
 * Writes an animated GIF frame by frame; [close] finishes the file.
 *
 * @param loop repeat the animation endlessly (else it plays once)
 */
class GifWriter(file: File, private val loop: Boolean) : Closeable {

    /** What the viewer does with a frame's area before the next frame is drawn */
    enum class DisposalMethod(val gifName: String) {
        NONE("none"),
        DO_NOT_DISPOSE("doNotDispose"),
        RESTORE_TO_BACKGROUND_COLOR("restoreToBackgroundColor"),
        RESTORE_TO_PREVIOUS("restoreToPrevious")
    }

    /**
     * Throws NoSuchElementException when no GIF writer is registered.
     */
    private val writer = ImageIO.getImageWritersByFormatName("gif").next()
    private val output: ImageOutputStream

    private var frameCount = 0

    init {
        // Deleted first because the output stream on an existing file does not shorten it, so a
        // longer old file would leave trailing bytes.
        file.delete()
        output = ImageIO.createImageOutputStream(file)
        writer.output = output
        // No stream metadata, so the writer's defaults are used.
        writer.prepareWriteSequence(null)
    }

    /**
     * Adds a frame drawn at x, y that stays [delayMs] milliseconds (GIF keeps hundredths). A frame
     * with an IndexColorModel keeps its palette and transparent index.
     */
    fun addFrame(image: BufferedImage, x: Int, y: Int, delayMs: Int, disposal: DisposalMethod) {
        val param = writer.defaultWriteParam
        // The metadata is made for this image's type, so an indexed frame carries its own palette.
        val metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier(image), param)
        val format = metadata.nativeMetadataFormatName
        val root = metadata.getAsTree(format) as IIOMetadataNode

        val gce = child(root, "GraphicControlExtension")
        gce.setAttribute("disposalMethod", disposal.gifName)
        gce.setAttribute("userInputFlag", "FALSE")
        // Rounds to the nearest hundredth: 125 ms gives 13, and under 5 ms gives 0.
        gce.setAttribute("delayTime", ((delayMs + 5) / 10).toString())
        val transparent = transparentIndex(image)
        gce.setAttribute("transparentColorFlag", if (transparent >= 0) "TRUE" else "FALSE")
        // The index needs a value even when transparency is off.
        gce.setAttribute("transparentColorIndex", maxOf(0, transparent).toString())

        val descriptor = child(root, "ImageDescriptor")
        descriptor.setAttribute("imageLeftPosition", x.toString())
        descriptor.setAttribute("imageTopPosition", y.toString())

        // Only the first frame carries the loop extension, which belongs at the start of the file.
        if (frameCount == 0 && loop) {
            // NETSCAPE2.0 application extension: loop count, 0 = endless; omitted to play once
            val extensions = child(root, "ApplicationExtensions")
            val app = IIOMetadataNode("ApplicationExtension")
            app.setAttribute("applicationID", "NETSCAPE")
            app.setAttribute("authenticationCode", "2.0")
            val count = if (loop) 0 else 1
            // Sub-block id 1, then the loop count as a little-endian 16-bit value.
            app.userObject = byteArrayOf(1, (count and 0xff).toByte(), ((count shr 8) and 0xff).toByte())
            extensions.appendChild(app)
        }
        metadata.setFromTree(format, root)
        writer.writeToSequence(IIOImage(image, null, metadata), param)
        frameCount++
    }

    override fun close() {
        // The trailer is written before the stream closes.
        writer.endWriteSequence()
        output.close()
        writer.dispose()
    }

    private fun transparentIndex(image: BufferedImage): Int {
        val cm = image.colorModel as? java.awt.image.IndexColorModel ?: return -1
        return cm.transparentPixel
    }

    private fun child(root: IIOMetadataNode, name: String): IIOMetadataNode {
        for (i in 0 until root.length) {
            val node = root.item(i)
            // Case-insensitive match. A missing node is created and appended.
            if (node.nodeName.equals(name, ignoreCase = true)) return node as IIOMetadataNode
        }
        return IIOMetadataNode(name).also { root.appendChild(it) }
    }
}
