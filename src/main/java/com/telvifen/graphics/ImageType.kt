/*
 * Maps this package's image kinds to the BufferedImage.TYPE_* constants and back: each entry
 * stores its constant, and fromBufferedImageType reverses the lookup, with INT_ARGB given as the
 * default type.
 */
package com.telvifen.graphics

import java.awt.image.BufferedImage

/**
 * NOT_INIT holds -1, and fromBufferedImageType has no branch for -1, so it never returns NOT_INIT.
 */
enum class ImageType(val bufferedImageTypeNo: Int) {
    /** Not initialized */
    NOT_INIT(-1),

    /** ARGB */
    INT_ARGB(BufferedImage.TYPE_INT_ARGB),

    /** RGB without alpha */
    INT_RGB(BufferedImage.TYPE_INT_RGB),

    /** ARGB + premultiplied alpha */
    INT_ARGB_PRE(BufferedImage.TYPE_INT_ARGB_PRE),

    /** Grayscale */
    BYTE_GRAY(BufferedImage.TYPE_BYTE_GRAY),

    /** BGR without alpha 24bit */
    BYTE_RGB(BufferedImage.TYPE_3BYTE_BGR),

    /** ABGR 32bit */
    BYTE_ABGR(BufferedImage.TYPE_4BYTE_ABGR),

    /** Custom BufferedImage */
    CUSTOM_TYPE(BufferedImage.TYPE_CUSTOM);

    companion object {
        /**
         * Both getDefault() and the default property read this single value.
         */
        private val DEFAULT_TYPE: ImageType = INT_ARGB

        fun getDefault(): ImageType { return DEFAULT_TYPE }

        /** The type new images get ([getDefault]). */
        @get:JvmName("defaultType")
        val default: ImageType
            get() = DEFAULT_TYPE

        /**
         * Each branch is the inverse of one entry's constant, so, for example, TYPE_3BYTE_BGR
         * gives BYTE_RGB; any other number, such as -1 or TYPE_USHORT_565_RGB, throws
         * IllegalStateException.
         */
        fun fromBufferedImageType(type: Int): ImageType {
            return when (type) {
                BufferedImage.TYPE_INT_ARGB -> ImageType.INT_ARGB
                BufferedImage.TYPE_INT_ARGB_PRE -> ImageType.INT_ARGB_PRE
                BufferedImage.TYPE_INT_RGB -> ImageType.INT_RGB
                BufferedImage.TYPE_3BYTE_BGR -> ImageType.BYTE_RGB
                BufferedImage.TYPE_4BYTE_ABGR -> ImageType.BYTE_ABGR
                BufferedImage.TYPE_BYTE_GRAY -> ImageType.BYTE_GRAY
                BufferedImage.TYPE_CUSTOM -> ImageType.CUSTOM_TYPE
                else -> throw IllegalStateException("Not impl : $type")
            }
        }
    }

    /** The BufferedImage.TYPE_* constant ([bufferedImageTypeNo]). */
    val bufferedImageType: Int
        get() = bufferedImageTypeNo
}
