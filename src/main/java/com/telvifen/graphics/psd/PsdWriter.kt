/*
 * Writes a document to a file as its five sections, in the order they are read: header, color mode
 * data, image resources, layer and mask info, image data. Each section is turned into a byte
 * array, and the arrays are then written one after another to a new FileOutputStream, which
 * replaces any existing content of the file.
 */
package com.telvifen.graphics.psd

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PsdWriter {

    fun write(document: CPsdDocument, file: File) {
        var os: FileOutputStream? = null
        try {
            os = FileOutputStream(file)

            // All five arrays are built before the first write, so the output order depends only
            // on the writes below.
            val header = document.header.write()
            val colorModeData = document.colorModeData.write()
            val imageResources = document.layerInfo.toBytes()
            val layerMaskInfo = document.layerMaskInfo.toBytes()
            val imageData = document.imageData.toBytes()

            os.write(header)
            os.write(colorModeData)
            os.write(imageResources)
            os.write(layerMaskInfo)
            os.write(imageData)

        } catch (e: IOException) {
            // An I/O failure is printed and rethrown, so the caller can tell that the save
            // failed.
            println(e)
            throw e
        } finally {
            try {
                // A failure while closing is only printed, so it never replaces an exception
                // already thrown from the try.
                os?.close()
            } catch (e: IOException) {
                println(e)
            }
        }
    }
}
