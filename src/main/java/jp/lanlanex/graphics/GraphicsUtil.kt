package jp.lanlanex.graphics

import jp.telvifen.type_editor.LDRectF
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D

/**
 * Rectangle arithmetic.
 */
object GraphicsUtil {
    val instance get() = this

    /** [rect] grown by [margin] on every side, as a new rectangle. */
    fun expand(rect: Rectangle, margin: Int): Rectangle {
        // A negative margin shrinks the rectangle. Example: (10,10,20,20) with margin 5 gives
        // (5,5,30,30).
        return Rectangle(rect.x - margin, rect.y - margin, rect.width + 2 * margin, rect.height + 2 * margin)
    }

    /**
     * [rect] scaled down, keeping its aspect ratio, so it fits maxWidth x maxHeight; a limit of 0
     * or less does not restrict. The position is kept.
     */
    fun fit(rect: LDRectF, maxWidth: Int, maxHeight: Int): LDRectF {
        // Starts at 1, so a rectangle is only shrunk, never enlarged. Example: 200x100 into
        // 100x100 gives scale 0.5 and 100x50.
        var scale = 1.0
        if (maxWidth > 0 && rect.width > maxWidth) scale = minOf(scale, maxWidth / rect.width.toDouble())
        if (maxHeight > 0 && rect.height > maxHeight) scale = minOf(scale, maxHeight / rect.height.toDouble())
        val ret = LDRectF()
        ret.x = rect.x
        ret.y = rect.y
        ret.width = rect.width * scale
        ret.height = rect.height * scale
        return ret
    }

    /** The bounds of [rect] mapped by [transform]. */
    fun transform(rect: LDRectF, transform: AffineTransform): LDRectF {
        val src = Rectangle2D.Double(rect.x.toDouble(), rect.y.toDouble(), rect.width.toDouble(), rect.height.toDouble())
        // Axis-aligned bounds: a 10x10 square rotated by 45 degrees gives about 14.14 x 14.14.
        val b = transform.createTransformedShape(src).bounds2D
        val ret = LDRectF()
        ret.x = b.x
        ret.y = b.y
        ret.width = b.width
        ret.height = b.height
        return ret
    }
}
