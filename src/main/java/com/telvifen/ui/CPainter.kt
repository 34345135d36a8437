/*
 * Wraps a Graphics2D and forwards drawing, transform, clip, stroke, composite, colour and font
 * calls to it, converting the program's CImage, CColor, CFont, CRect and CAffine values to and
 * from their AWT counterparts. A painter is built around a Graphics plus either the CWidget or the
 * CWritableImage being painted. All calls act on the same Graphics2D, so colour, stroke, transform
 * and similar settings carry over to later draws until changed. dispose releases the Graphics2D
 * and belongs last, since a disposed Graphics can no longer be drawn on.
 */
package com.telvifen.ui

import com.telvifen.graphics.CImage
import com.telvifen.graphics.CWritableImage
import com.telvifen.type.CAffine
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CRect
import jp.lanlanex.graphics.GraphicsHelper
import java.awt.BasicStroke
import java.awt.Composite
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import java.awt.image.ImageObserver

class CPainter {
    val graphics: Graphics2D

    /**
     * Explicit accessor under another JVM name, because the graphics property already produces a
     * getGraphics method on the JVM.
     */
    @JvmName("graphicsValue")
    fun getGraphics(): Graphics2D = graphics
    var isDisposed: Boolean = false
        private set
    private var writableImage: CWritableImage? = null
    var widget: CWidget? = null
        private set

    constructor(g: Graphics, w: CWidget?) {
        // The cast throws ClassCastException when g is not a Graphics2D; painters built this way
        // keep a null writable image.
        this.graphics = g as Graphics2D
        this.widget = w
    }

    /**
     * For painting into a CWritableImage; widget stays null here.
     */
    constructor(g: Graphics, img: CWritableImage?) {
        this.graphics = g as Graphics2D
        this.writableImage = img
    }

    /**
     * The flag is set before the Graphics2D is released; nothing else in this class consults
     * isDisposed.
     */
    fun dispose() {
        this.isDisposed = true
        this.graphics.dispose()
    }

    fun enableAntialias() {
        GraphicsHelper.enableAntialias(this.graphics)
    }

    fun disableAntialias() {
        GraphicsHelper.disableAntialias(this.graphics)
    }

    fun setAntialias(enable: Boolean) {
        GraphicsHelper.setAntialias(this.graphics, enable)
    }

    fun setAntialiasText(enable: Boolean) {
        GraphicsHelper.setTextAntialias(this.graphics, enable)
    }

    /**
     * Graphics2D.getTransform returns a copy, so changing the returned CAffine has no effect until
     * it is passed to setTransform.
     */
    fun getTransform(): CAffine {
        return CAffine(this.graphics.transform)
    }

    /**
     * Replaces the whole current transform, whereas applyTransform concatenates t onto the
     * existing one.
     */
    fun setTransform(t: CAffine) {
        this.graphics.transform = t
    }

    fun applyTransform(t: CAffine) {
        this.graphics.transform(t)
    }

    fun translate(tx: Int, ty: Int) {
        this.graphics.translate(tx, ty)
    }

    fun setRenderingHint(hintKey: RenderingHints.Key, hintValue: Any) {
        this.graphics.setRenderingHint(hintKey, hintValue)
    }

    fun clip(s: Shape) {
        this.graphics.clip(s)
    }

    fun drawShape(shape: Shape) {
        this.graphics.draw(shape)
    }

    fun drawString(str: String, x: Float, y: Float) {
        this.graphics.drawString(str, x, y)
    }

    /**
     * Returns Graphics.drawImage's result, which is false while the image is not fully loaded;
     * with no ImageObserver, no later callback follows.
     */
    fun drawImage(image: CImage, xform: CAffine): Boolean {
        return this.graphics.drawImage(image.jImage, xform, null as ImageObserver?)
    }

    fun drawImage(image: CImage, x: Int, y: Int): Boolean {
        return this.graphics.drawImage(image.jImage, x, y, null as ImageObserver?)
    }

    fun drawImage(image: CImage, x: Int, y: Int, width: Int, height: Int): Boolean {
        return this.graphics.drawImage(image.jImage, x, y, width, height, null as ImageObserver?)
    }

    private val line = Line2D.Double()

    fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int) {
        this.graphics.drawLine(x1, y1, x2, y2)
    }

    /**
     * The single-entry dash array draws 2 units on and 2 units off from phase 0, with butt caps,
     * at the given width.
     */
    fun drawDashedLine(x1: Int, y1: Int, x2: Int, y2: Int, width: Float = 1.0f) {
        val dash1 = floatArrayOf(2.0f)
        val dashed = BasicStroke(
            width,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_BEVEL,
            0.0f,
            dash1,
            0.0f
        )
        this.graphics.stroke = dashed
        this.graphics.drawLine(x1, y1, x2, y2)
        // Afterwards a new default BasicStroke (width 1, solid) is set rather than the stroke that
        // was active before the call.
        this.graphics.stroke = BasicStroke()
    }

    private val rect = Rectangle2D.Double()

    fun drawRect(x: Int, y: Int, width: Int, height: Int) {
        this.graphics.drawRect(x, y, width, height)
    }

    fun fillRect(r: CRect) {
        this.graphics.fillRect(r.x, r.y, r.width, r.height)
    }

    fun fillRect(x: Int, y: Int, width: Int, height: Int) {
        this.graphics.fillRect(x, y, width, height)
    }

    /**
     * Fills with the background colour set through setBackground, not the drawing colour.
     */
    fun clearRect(x: Int, y: Int, width: Int, height: Int) {
        this.graphics.clearRect(x, y, width, height)
    }

    fun drawOval(x: Int, y: Int, width: Int, height: Int) {
        this.graphics.drawOval(x, y, width, height)
    }

    fun fillOval(x: Int, y: Int, width: Int, height: Int) {
        this.graphics.fillOval(x, y, width, height)
    }

    fun getComposite(): Composite {
        return this.graphics.composite
    }

    fun setComposite(composite: Composite) {
        this.graphics.composite = composite
    }

    fun getStroke(): Stroke {
        return this.graphics.stroke
    }

    fun setStroke(s: Stroke) {
        this.graphics.stroke = s
    }

    fun setBackground(color: CColor) {
        this.graphics.background = color.jColor
    }

    fun setColor(color: CColor) {
        this.graphics.color = color.jColor
    }

    fun setColor(color: java.awt.Color) {
        this.graphics.color = color
    }

    fun getFont(): CFont {
        return CFont(this.graphics.font)
    }

    fun setFont(font: CFont) {
        this.graphics.font = font.jFont
    }

    /** The drawing colour, as property. */
    var color: CColor
        get() = CColor(this.graphics.color)
        /**
         * The getter wraps the current AWT colour in a new CColor; the setter's JVM name keeps it
         * apart from setColor(CColor).
         */
        @JvmName("colorValue") set(v) = setColor(v)

    /** The font, as property. */
    var font: CFont
        /**
         * Both accessors share one JVM name, which works because their signatures differ, while
         * plain getFont and setFont would collide with the methods above.
         */
        @JvmName("fontValue") get() = getFont()
        @JvmName("fontValue") set(v) = setFont(v)
}
