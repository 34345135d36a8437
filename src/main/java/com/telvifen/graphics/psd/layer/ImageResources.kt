/*
 * Reads and writes a length-prefixed block of image resources. read takes the 4-byte length, then
 * parses ImageResource entries until the reader reaches the end of that length. toBytes writes the
 * stored length back, followed by each resource's own bytes. computeSize sizes the buffer that
 * toBytes fills, so it counts exactly the same fields.
 */
package com.telvifen.graphics.psd.layer

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class ImageResources {

    val resources = ArrayList<ImageResource>()
    /**
     * Byte count taken from the file and written back as is; adding or removing resources does not
     * update it.
     */
    var dataLength = 0
    fun computeSize(): Int {
        // The 4 bytes cover the length field itself.
        var size = 4
        resources.forEach {
            size += it.byteSize
        }
        return size
    }

    fun toBytes(): ByteArray {
        val buffer = PsdWriter(computeSize())
        buffer.writeInt(dataLength)
        resources.forEach {
            buffer.writeBytes(it.toBytes())
        }
        println("ImageResources write data: ${buffer.position}/${computeSize()}")
        return buffer.buffer
    }

    companion object {

        fun read(doc: PsdReader): ImageResources {
            val imageResources = ImageResources()
            val startPos = doc.position
            doc.logFormat(0, "ImageResources\n")
            doc.logLine(4)
            imageResources.dataLength = doc.readOffset()
            val startPosition = doc.position
            // An empty section (dataLength 0) holds no resource.
            while (doc.position < startPosition + imageResources.dataLength) {
                val resource = ImageResource.read(doc)
                imageResources.resources.add(resource)
            }
            if (doc.checkString(startPosition + imageResources.dataLength)) {
                doc.logFormat(0, "- value and pos is correct -\n")
            }
            doc.logLine(-4)
            println("Read ImageResources:${doc.position - startPos}")
            return imageResources
        }
    }
}
