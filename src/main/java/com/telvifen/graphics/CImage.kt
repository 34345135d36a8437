/*
 * Wraps an AWT Image and reads its width, height and size with no ImageObserver. Instances are
 * built from files, URLs, an LDImage or a blank 1x1 ARGB bitmap. Until a constructor or subclass
 * replaces it, the wrapped image is one shared 1x1 placeholder. resized returns a new wrapper
 * around a scaled copy and leaves this one as it was.
 */
package com.telvifen.graphics

import com.telvifen.inspector.IntDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CSize
import com.telvifen.ui.ComponentUtils
import com.telvifen.util.DebugLog
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import com.telvifen.util.reflect.CallerFinder

import java.awt.Image
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL

import jp.telvifen.type_editor.image.LDImage
import jp.lanlanex.graphics.UtImage

@NotSerializableClass
open class CImage {
    companion object {
        /**
         * The no-argument constructor leaves jImage pointing at this one shared object, which
         * uninitializedImage exposes.
         */
        private val _INTERNAL_NOT_INITIALIZED_J_IMAGE_ = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
        private val _DUMMY_IMAGE = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
        private val DUMMY_IMAGE = CImage()

        val uninitializedImage: BufferedImage get() = _INTERNAL_NOT_INITIALIZED_J_IMAGE_

        fun fromFile(file: File, s: Boolean = true): CImage {
            return CImage(UtImage.getImage(file, s))
        }

        fun fromUrl(url: URL, s: Boolean = true): CImage {
            return CImage(UtImage.getImage(url, s))
        }

        fun loadBannerImage(): CImage {
            // Looks relative to the working directory first, then one level up; if neither exists,
            // the second path still goes to fromFile.
            var file = File("res/develop/image/banner_collabo.png")
            if (!file.exists()) {
                file = File("../res/develop/image/banner_collabo.png")
            }
            return fromFile(file)
        }

        /** A new blank image (1x1, transparent). */
        fun createDefault(): CImage = createBlankImage()

        fun createBlankImage(): CImage {
            return CImage(BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB))
        }

        @JvmStatic
        fun main(args: Array<String>) {
            DebugUtil.autoTerminate()
            UiThreads.invokeNowOrLater { loadBannerImage().showImageForDebug() }
        }
    }

    @ObjectDef(order = 100)
    @DontSerialize
    open var jImage: Image = _INTERNAL_NOT_INITIALIZED_J_IMAGE_
        protected set

    constructor() {
    }

    constructor(ui: Image) {
        jImage = ui
    }

    constructor(li: LDImage) {
        val bufImage = li.bufferedImage
        jImage = bufImage
    }

    @IntDef(order = 150)
    open val width: Int
        get() {
            // With no observer, AWT returns -1 while the width is not yet known, as can happen for
            // the lazily scaled result of resized.
            return jImage.getWidth(null)
        }

    @IntDef(order = 200)
    open val height: Int
        get() {
            return jImage.getHeight(null)
        }

    /**
     * Renamed on the JVM because the width property already compiles to getWidth.
     */
    @JvmName("widthValue")
    fun getWidth(): Int = width

    @JvmName("heightValue")
    fun getHeight(): Int = height

    @ObjectDef(order = 250)
    val size: CSize
        get() {
            return CSize(width, height)
        }

    open fun flush() {
        jImage.flush()
    }

    fun resized(w: Int, h: Int): CImage {
        // A negative w or h keeps the aspect ratio: a 200x100 image given resized(64, -1) becomes
        // 64x32.
        return CImage(jImage.getScaledInstance(w, h, Image.SCALE_SMOOTH))
    }

    fun showImageForDebug(_title: String? = null) {
        var title = _title
        if (title == null) {
            // With no title given, names the first caller outside CImage; if none is found the
            // title stays null.
            val topCaller = CallerFinder.getFirstCallerExcludingThisClassSillyVersion(CImage::class.java)
            if (topCaller != null) {
                title = ComponentUtils.topLevelName(topCaller)
            }
        }
        DebugLog.i(this, title)
    }
}
