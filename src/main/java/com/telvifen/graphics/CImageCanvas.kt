/*
 * Holds a canvas size in pixels and a background colour, both serialized and copied through
 * ICopyable. Sizes are set directly, converted from millimetres or inches at a given DPI, or read
 * from a legacy ImageCanvas in setup. The companion keeps a default width and height for the whole
 * process and also writes them to PropertyStore under the ImageCanvas class name.
 */
package com.telvifen.graphics

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CColor
import com.telvifen.type.CSize

import java.awt.Dimension

import jp.lanlanex.design.layer.ImageCanvas
import jp.lanlanex.util.PropertyStore

@SerializableClass
class CImageCanvas : ICopyable {
    companion object {
        /**
         * Reciprocal of INCH_TO_MM, so millimetres times this gives inches.
         */
        private val MM_TO_INCH = 0.03937007874015748
        private val INCH_TO_MM = 25.4


        /**
         * Unit codes for the unitType of setLogicalSize; any other value makes it throw.
         */
        private var UNIT_PIXEL = 0
        private val UNIT_MM = 1 //ミリメートル
        private val UNIT_INCH = 2
        private val DEFAULT_DPI = 72.0

        // defaults
        private var defaultW = -1
        /**
         * Both stay -1 until one of the setters below is called.
         */
        private var defaultH = -1

        /**
         * Default値の設定
         */
        fun setDefaultWidth(i: Int) {
            defaultW = i
        }

        fun setDefaultHeight(i: Int) {
            defaultH = i
        }

        fun setDefaultSize(w: Int, h: Int) {
            // The fields are set before the PropertyStore writes, so if a write fails the
            // in-memory defaults are already updated; any Throwable is printed and not rethrown.
            try {
                setDefaultWidth(w)
                setDefaultHeight(h)

                PropertyStore.setProperty("jp.lanlanex.design.layer.ImageCanvas", "defaultW", w);
                PropertyStore.setProperty("jp.lanlanex.design.layer.ImageCanvas", "defaultH", h);
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        }

        /** Sets the size that canvases converted from the old format take ([setDefaultSize]). */
        fun setPixelSizeForConvert(w: Int, h: Int) = setDefaultSize(w, h)
    }

    @Serialize
    var pixelWidth: Int = 0

    @Serialize
    var pixelHeight: Int = 0

    @Serialize
    var background = CColor.defaultColor().deepCopy() as CColor

    /**
     * Creates a new instance of ImageCanvas
     */
    constructor() {
    }

    constructor(w: Int, h: Int) {
        pixelWidth = w
        pixelHeight = h
    }

    constructor(w: Int, h: Int, resoDPI: Double, unitType: Int) {
        pixelWidth = w
        pixelHeight = h
    }

    override fun deepCopy(connectionManager : CopyParam) : CImageCanvas
    {
        return super.deepCopy( connectionManager )!! as CImageCanvas;
    }

    public override fun reinit(copySrc : ICopyable, connectionManager : CopyParam )
    {
        val src = copySrc as CImageCanvas
        pixelWidth = src.pixelWidth
        pixelHeight = src.pixelHeight
        // The background is assigned by reference, so the copy and its source share one CColor
        // object.
        background = src.background
    }

    /**
     * Width and Height by pixel
     */
    fun getPixelSize(): Dimension {
        return Dimension(pixelWidth, pixelHeight)
    }

    fun setPixelSize(width: Int, height: Int) {
        pixelWidth = width
        pixelHeight = height
    }

    fun setup(oldcanvas: ImageCanvas) {

        pixelWidth = oldcanvas.getPixelWidth()
        pixelHeight = oldcanvas.getPixelHeight()
        // The legacy background is wrapped in a new CColor.
        background = CColor(oldcanvas.getBackground())
    }


    /**
     * set logical size.
     */
    fun setLogicalSize(w: Double, h: Double, resoDPI: Double, unitType: Int) {
        // Fractions are truncated: 210 mm at 300 DPI is 210 × 0.03937 × 300 ≈ 2480.3, stored as
        // 2480, and 8.5 inches at 72 DPI is 612; resoDPI is ignored for pixels.
        if (unitType == UNIT_PIXEL) {
            pixelWidth = w.toInt()
            pixelHeight = h.toInt()
        } else if (unitType == UNIT_MM) {
            pixelWidth = (w * MM_TO_INCH * resoDPI).toInt()
            pixelHeight = (h * MM_TO_INCH * resoDPI).toInt()
        } else if (unitType == UNIT_INCH) {
            pixelWidth = (w * resoDPI).toInt()
            pixelHeight = (h * resoDPI).toInt()
        } else {
            // Throws before touching either field, so an unknown unit leaves the old size.
            throw RuntimeException("Not Implemented")
        }
    }

    fun toCSize() : CSize
    {
        return CSize(pixelWidth, pixelHeight)
    }

    fun getCenterAsGVector2() : GVector2
    {
        // Odd sizes give half-pixel centres; a width of 101 yields x = 50.5.
        return GVector2( (pixelWidth.toFloat())*0.5f, ( pixelHeight.toFloat() )*0.5f);
    }

    override fun toString(): String {
        return "ImageCanvas"
    }

    /** The size of the canvas in pixels (as [getPixelSize]). */
    val pixelSize: Dimension
        @JvmName("pixelSizeValue") get() = getPixelSize()
    /** Width and height by pixel, as [getPixelSize]. */

    /** A canvas of the same size and background (the background shared, as [reinit] does). */
    fun copy(): CImageCanvas = CImageCanvas(pixelWidth, pixelHeight).also { it.background = background }
}
