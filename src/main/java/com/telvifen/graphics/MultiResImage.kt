/*
 * Wraps a multi-resolution AWT image as a CImage and rejects any other Image class when the image
 * is assigned.
 */
package com.telvifen.graphics

import com.telvifen.serialize.NotSerializableClass
import com.telvifen.util.log.AppLogger
import java.awt.Image
import java.awt.image.AbstractMultiResolutionImage
import app.text.Messages

/**
 * HiDPI multi-resolution image
 *
 * CImage holding an AbstractMultiResolutionImage
 */
@NotSerializableClass
class MultiResImage : CImage {

    override var jImage: Image = CImage.uninitializedImage
        /**
         * Any value that is not an AbstractMultiResolutionImage is logged and then throws
         * IllegalStateException, leaving the field unchanged.
         */
        protected set(value) {
            if (value is AbstractMultiResolutionImage) {
                field = value
            } else {
                val errorMessage = Messages.identity("not support image class : ${value.javaClass.simpleName}")
                AppLogger.error(errorMessage)
                throw IllegalStateException(errorMessage)
            }
        }

    constructor(src: AbstractMultiResolutionImage) : super() {
        jImage = src
    }
}
