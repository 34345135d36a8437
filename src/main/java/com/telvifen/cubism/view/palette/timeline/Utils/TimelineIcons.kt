/*
 * Draws every icon and key image of the timeline from vector shapes when it is first requested,
 * and caches it in a lazy property. Each property hands a drawing lambda to image() or icon().
 * These render the lambda at scale 1 and 2 into ARGB buffers and join the buffers into one
 * multi-resolution image. The Graphics2D extension shapes set their own colour and draw in 1x
 * coordinates, most of them on a 16x16 grid. The public accessors return the cached object, so
 * repeated calls give the same instance, and several accessors share one image.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.graphics.MultiResImage
import com.telvifen.type.CIcon
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage

/**
 * Icons and key images of the timeline palette, drawn as simple shapes at 1x and 2x (so they stay
 * sharp on HiDPI screens). The `Alt` and `Dark` variants are the light forms for dark or coloured
 * row backgrounds.
 */
object TimelineIcons {
    /**
     * Returns the object itself, so TimelineIcons.instance and TimelineIcons are the same
     * reference.
     */
    val instance get() = this

    private val normal = Color(0x80, 0x80, 0x80)
    private val light = Color(0xE8, 0xE8, 0xE8)
    /**
     * Used for the "on" forms (solo, freeze, the form edit modes), for the hover key border and
     * for the scene track handles.
     */
    private val accent = Color(0x3C, 0x8C, 0xE6)
    /**
     * The alpha of 0x60 makes the disabled solo dots partly transparent over whatever is behind
     * them.
     */
    private val disabled = Color(0x80, 0x80, 0x80, 0x60)
    private val keyColor = Color(0xD8, 0xD8, 0xD8)
    /**
     * The default border of key(); only keyHover passes a different one.
     */
    private val keyBorder = Color(0x30, 0x30, 0x30)

    /** An image [w] x [h] drawn by [draw] in the 1x coordinates at scale 1 and 2. */
    private fun image(w: Int, h: Int, draw: Graphics2D.() -> Unit): MultiResImage {
        // For each scale s the buffer is w*s by h*s; for the default 16x16 icon that gives 16x16
        // and 32x32 pixels.
        val variants = listOf(1, 2).map { s ->
            BufferedImage(w * s, h * s, BufferedImage.TYPE_INT_ARGB).also {
                val g = it.createGraphics()
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                // Scaling before drawing lets every lambda use 1x coordinates: at s=2 the point
                // (8, 8) lands on pixel (16, 16).
                g.scale(s.toDouble(), s.toDouble())
                // The default stroke for outlines. A lambda that sets its own stroke (snowflake,
                // key, zoom) keeps that stroke for the rest of its drawing.
                g.stroke = BasicStroke(1.3f)
                // With no argument this calls the receiver lambda on g, not
                // Graphics2D.draw(Shape).
                g.draw()
                g.dispose()
            }
        }
        // The 1x buffer comes first, so it is the base image and sets the logical size to w x h.
        // Java2D can pick the 2x variant on scaled displays.
        return MultiResImage(BaseMultiResolutionImage(*variants.toTypedArray()))
    }

    /**
     * Wraps the multi-resolution image's jImage in a CIcon; the size defaults to 16x16.
     */
    private fun icon(w: Int = 16, h: Int = 16, draw: Graphics2D.() -> Unit): CIcon = CIcon(image(w, h, draw).jImage)

    /**
     * xy holds x,y pairs and needs an even count of at least two: the first pair is moveTo, the
     * rest lineTo. For example, path(5f, 3f, 12f, 8f, 5f, 13f) traces (5,3) to (12,8) to (5,13)
     * and closes back.
     */
    private fun path(vararg xy: Float, close: Boolean = true): Path2D = Path2D.Float().apply {
        moveTo(xy[0], xy[1])
        var i = 2
        while (i < xy.size) { lineTo(xy[i], xy[i + 1]); i += 2 }
        // close = false leaves an open line, which is only useful with draw (lock shackle, check
        // mark, snowflake strokes).
        if (close) closePath()
    }

    // ------------------------------------------------------------------ shapes

    private fun Graphics2D.triangleRight(c: Color) { color = c; fill(path(5f, 3f, 12f, 8f, 5f, 13f)) }
    private fun Graphics2D.triangleDown(c: Color) { color = c; fill(path(3f, 5f, 13f, 5f, 8f, 12f)) }
    /**
     * An almond outline from a closed four-point path, with a 4x4 pupil filled at the centre
     * (6..10).
     */
    private fun Graphics2D.eye(c: Color) {
        color = c
        draw(path(1.5f, 8f, 8f, 3.5f, 14.5f, 8f, 8f, 12.5f))
        fill(Ellipse2D.Float(6f, 6f, 4f, 4f))
    }
    /**
     * A filled rounded body, with the shackle as an open path stroked at the default 1.3 width
     * above it.
     */
    private fun Graphics2D.lock(c: Color) {
        color = c
        fill(RoundRectangle2D.Float(3.5f, 7f, 9f, 7f, 2f, 2f))
        draw(path(5.5f, 7f, 5.5f, 4.5f, 8f, 2.5f, 10.5f, 4.5f, 10.5f, 7f, close = false))
    }
    private fun Graphics2D.pencil(c: Color) { color = c; fill(path(3f, 13f, 4f, 10f, 11f, 3f, 13f, 5f, 6f, 12f)) }
    /**
     * The same 9x9 circle either filled or outlined, so the on and off forms line up exactly.
     */
    private fun Graphics2D.soloDot(c: Color, filled: Boolean) {
        color = c
        if (filled) fill(Ellipse2D.Float(3.5f, 3.5f, 9f, 9f)) else draw(Ellipse2D.Float(3.5f, 3.5f, 9f, 9f))
    }
    /**
     * The open form strokes the tab and fills a slanted body; the closed form fills one six-point
     * silhouette.
     */
    private fun Graphics2D.folder(c: Color, open: Boolean) {
        color = c
        if (open) {
            draw(path(1.5f, 4f, 6f, 4f, 7.5f, 5.5f, 13f, 5.5f, 13f, 7f, close = false))
            fill(path(1.5f, 13f, 3.5f, 7.5f, 15f, 7.5f, 13f, 13f))
        } else {
            fill(path(1.5f, 3.5f, 6f, 3.5f, 7.5f, 5f, 14.5f, 5f, 14.5f, 13f, 1.5f, 13f))
        }
    }
    /**
     * Both forms draw the 10x10 ring. The on form adds an open arc, and the off form fills a 3x3
     * dot at the centre.
     */
    private fun Graphics2D.shy(c: Color, on: Boolean) {
        color = c
        draw(Ellipse2D.Float(3f, 3f, 10f, 10f))
        if (on) draw(path(4.5f, 8.5f, 8f, 6.5f, 11.5f, 8.5f, close = false)) else fill(Ellipse2D.Float(6.5f, 6.5f, 3f, 3f))
    }
    /**
     * Sets its own stroke (1.8 on, 1 off) in place of the default 1.3. The three lines all cross
     * at (8, 8): one vertical and two diagonals whose midpoints are (8, 8).
     */
    private fun Graphics2D.snowflake(c: Color, on: Boolean) {
        color = c
        stroke = BasicStroke(if (on) 1.8f else 1f)
        draw(path(8f, 2f, 8f, 14f, close = false))
        draw(path(2.8f, 5f, 13.2f, 11f, close = false))
        draw(path(2.8f, 11f, 13.2f, 5f, close = false))
    }
    /**
     * A diamond with corners (5,1), (9,5), (5,9), (1,5) inside a 10x10 box: filled first, then
     * outlined at 1px. It leaves the stroke at 1f for anything drawn after it in the same lambda.
     */
    private fun Graphics2D.key(fill: Color, border: Color = keyBorder) {
        val d = path(5f, 1f, 9f, 5f, 5f, 9f, 1f, 5f)
        color = fill; fill(d)
        color = border; stroke = BasicStroke(1f); draw(d)
    }

    // ------------------------------------------------------------------ rows

    private val expanded by lazy { icon { triangleDown(normal) } }
    private val collapsed by lazy { icon { triangleRight(normal) } }
    private val expandedAlt by lazy { icon { triangleDown(light) } }
    private val collapsedAlt by lazy { icon { triangleRight(light) } }

    /**
     * expandedIcon, expandMain and expandButtonMainIcon all return the same expanded object, and
     * the three collapsed accessors share collapsed, so changing one shape changes every accessor
     * that uses it.
     */
    fun expandedIcon(): CIcon = expanded
    fun collapsedIcon(): CIcon = collapsed
    fun expandMain(): CIcon = expanded
    fun expandSub(): CIcon = collapsed
    fun expandButtonMainIcon(): CIcon = expanded
    fun expandButtonSubIcon(): CIcon = collapsed
    fun expandButtonMainIconAlt(): CIcon = expandedAlt
    fun expandButtonSubIconAlt(): CIcon = collapsedAlt

    private val groupOpen by lazy { icon { folder(normal, true) } }
    private val groupOpenDark by lazy { icon { folder(light, true) } }
    private val groupClose by lazy { icon { folder(normal, false) } }
    private val groupCloseDark by lazy { icon { folder(light, false) } }

    fun groupOpenIcon(): CIcon = groupOpen
    fun groupOpenIconDark(): CIcon = groupOpenDark
    fun groupCloseIcon(): CIcon = groupClose
    fun groupCloseIconDark(): CIcon = groupCloseDark

    private val eye by lazy { icon { eye(normal) } }
    /**
     * An empty lambda gives a fully transparent 16x16 image, the same size as the drawn icons.
     */
    private val blank by lazy { icon { } }
    private val lockImage by lazy { icon { lock(normal) } }

    fun eyeIcon(): CIcon = eye
    fun blankIcon(): CIcon = blank
    fun lockIcon(): CIcon = lockImage

    /** Track state buttons: visible (on: eye, off: none), editable (on: pencil), solo. */
    val visibleIconOn: CIcon get() = eye
    /**
     * The off state of visibility shows the blank image.
     */
    val visibleIconOff: CIcon get() = blank
    val editableIconOn: CIcon by lazy { icon { pencil(normal) } }
    val soloIconOn: CIcon by lazy { icon { soloDot(accent, true) } }
    val soloIconOff: CIcon by lazy { icon { soloDot(normal, false) } }
    /**
     * The disabled solo forms use the same shapes as the enabled ones, in the translucent colour.
     */
    val soloIconOnDisabled: CIcon by lazy { icon { soloDot(disabled, true) } }
    val soloIconOffDisabled: CIcon by lazy { icon { soloDot(disabled, false) } }

    private val shyOn by lazy { icon { shy(normal, true) } }
    private val shyOnAlt by lazy { icon { shy(light, true) } }
    private val shyOff by lazy { icon { shy(normal, false) } }
    private val shyOffAlt by lazy { icon { shy(light, false) } }

    /**
     * Main accessors return the on form (arc) and Sub accessors the off form (dot), each with a
     * light Alt variant.
     */
    fun shyButtonMainIcon(): CIcon = shyOn
    fun shyButtonMainIconAlt(): CIcon = shyOnAlt
    fun shyButtonSubIcon(): CIcon = shyOff
    fun shyButtonSubIconAlt(): CIcon = shyOffAlt

    /**
     * The on form differs from the off form both in colour and in its thicker 1.8 stroke.
     */
    private val freezeOn by lazy { icon { snowflake(accent, true) } }
    private val freezeOnAlt by lazy { icon { snowflake(light, true) } }
    private val freezeOff by lazy { icon { snowflake(normal, false) } }
    private val freezeOffAlt by lazy { icon { snowflake(light, false) } }

    fun freezeButtonMainIcon(): CIcon = freezeOn
    fun freezeButtonMainIconAlt(): CIcon = freezeOnAlt
    fun freezeButtonSubIcon(): CIcon = freezeOff
    fun freezeButtonSubIconAlt(): CIcon = freezeOffAlt

    /** Form edit effect: local or serial adjustment, edit result applied, flatten view. */
    private val localOn by lazy { icon { color = accent; fill(Ellipse2D.Float(4f, 4f, 8f, 8f)) } }
    private val localOff by lazy { icon { color = normal; draw(Ellipse2D.Float(4f, 4f, 8f, 8f)) } }
    /**
     * Three 4x4 circles at x = 1.5, 6.5 and 11.5: a step of 5 leaves a 1px gap between them.
     */
    private val serialOn by lazy { icon { color = accent; for (i in 0..2) fill(Ellipse2D.Float(1.5f + i * 5f, 6f, 4f, 4f)) } }
    private val serialOff by lazy { icon { color = normal; for (i in 0..2) draw(Ellipse2D.Float(1.5f + i * 5f, 6f, 4f, 4f)) } }
    private val applyOn by lazy { icon { color = accent; stroke = BasicStroke(2f); draw(path(3f, 8f, 7f, 12f, 13f, 4f, close = false)) } }
    private val applyOff by lazy { icon { color = normal; draw(path(3f, 8f, 7f, 12f, 13f, 4f, close = false)) } }
    private val flatOn by lazy { icon { color = accent; for (i in 0..2) fillRect(3, 3 + i * 4, 10, 2) } }
    /**
     * The bars narrow as they go down: i=0 spans x 3..13, i=1 spans 5..13 and i=2 spans 7..13, so
     * their right ends line up.
     */
    private val flatOff by lazy { icon { color = normal; for (i in 0..2) fillRect(3 + i * 2, 3 + i * 4, 10 - i * 2, 2) } }

    fun localModeOn(): CIcon = localOn
    fun localModeOff(): CIcon = localOff
    fun serialModeOn(): CIcon = serialOn
    fun serialModeOff(): CIcon = serialOff
    fun applyEditOn(): CIcon = applyOn
    fun applyEditOff(): CIcon = applyOff
    fun flattenOn(): CIcon = flatOn
    fun flattenOff(): CIcon = flatOff

    // ------------------------------------------------------------------ key images

    private val keyDefaultImage by lazy { image(10, 10) { key(keyColor) } }
    /**
     * A 12x14 tag-shaped pentagon, larger than the 10x10 keys and with no border.
     */
    private val keyUserDataImage by lazy { image(12, 14) { color = Color(0xF0, 0xB0, 0x30); fill(path(1f, 1f, 11f, 1f, 11f, 9f, 6f, 13f, 1f, 9f)) } }
    private val keyLock by lazy { image(10, 10) { key(Color(0x90, 0x90, 0x90)) } }
    private val keyOverlay by lazy { image(10, 10) { key(Color(0xF0, 0xD0, 0x40)) } }
    /**
     * The only key with a white fill and the accent border instead of keyBorder.
     */
    private val keyHover by lazy { image(10, 10) { key(Color.WHITE, accent) } }
    private val keyRepeat by lazy { image(10, 10) { key(Color(0x70, 0xC0, 0x70)) } }
    private val keyNormal by lazy { image(10, 10) { key(keyColor) } }

    fun keyDefault(): MultiResImage = keyDefaultImage
    fun keyUserData(): MultiResImage = keyUserDataImage
    fun keyLockIcon(): MultiResImage = keyLock
    fun keyOverlayIcon(): MultiResImage = keyOverlay
    fun keyHoverIcon(): MultiResImage = keyHover
    fun keyRepeatIcon(): MultiResImage = keyRepeat
    fun keyNormalIcon(): MultiResImage = keyNormal

    /** Handles at the start and end of a track (scene tracks have their own colour). */
    private fun handle(left: Boolean, c: Color) = image(10, 20) {
        color = c
        fill(if (left) path(10f, 0f, 10f, 20f, 4f, 20f, 4f, 6f) else path(0f, 0f, 0f, 20f, 6f, 20f, 6f, 6f))
    }

    private val handleL by lazy { handle(true, normal) }
    private val handleR by lazy { handle(false, normal) }
    private val sceneHandleL by lazy { handle(true, accent) }
    private val sceneHandleR by lazy { handle(false, accent) }
    /**
     * Three 10x2 bars, 4px apart, in a 14x14 image.
     */
    private val moveBar by lazy { image(14, 14) { color = normal; for (i in 0..2) fillRect(2, 3 + i * 4, 10, 2) } }

    fun handleLeft(): MultiResImage = handleL
    fun handleRight(): MultiResImage = handleR
    fun sceneHandleLeft(): MultiResImage = sceneHandleL
    fun sceneHandleRight(): MultiResImage = sceneHandleR
    fun allMoveBar(): MultiResImage = moveBar

    // ------------------------------------------------------------------ tool bar

    private val play by lazy { icon(20, 20) { color = normal; fill(path(6f, 4f, 16f, 10f, 6f, 16f)) } }
    private val pause by lazy { icon(20, 20) { color = normal; fillRect(5, 4, 4, 12); fillRect(11, 4, 4, 12) } }
    /**
     * A rounded loop outline at stroke 1.6, with a small arrowhead filled on its top edge.
     */
    private val loop by lazy { icon(20, 20) { color = normal; stroke = BasicStroke(1.6f); draw(RoundRectangle2D.Float(3f, 5f, 14f, 10f, 8f, 8f)); fill(path(9f, 2.5f, 12f, 5f, 9f, 7.5f)) } }
    private val record by lazy { icon(20, 20) { color = Color(0xE0, 0x40, 0x40); fill(Ellipse2D.Float(5f, 5f, 10f, 10f)) } }
    private val rewind by lazy { icon(20, 20) { color = normal; fillRect(4, 4, 2, 12); fill(path(16f, 4f, 7f, 10f, 16f, 16f)) } }
    private val stopSound by lazy { icon(20, 20) { color = normal; fill(path(3f, 8f, 6f, 8f, 10f, 4f, 10f, 16f, 6f, 12f, 3f, 12f)); fillRect(12, 7, 5, 6) } }
    /**
     * Four 1px vertical lines at x = 4, 8, 12 and 16.
     */
    private val grid by lazy { icon(20, 20) { color = normal; for (i in 0..3) { fillRect(4 + i * 4, 3, 1, 14) } } }
    private val minusScroll by lazy { icon(20, 20) { color = normal; fillRect(3, 9, 6, 2); fill(path(11f, 5f, 17f, 10f, 11f, 15f)) } }
    private val thinning by lazy { icon(20, 20) { color = normal; for (i in 0..2) fillRect(3 + i * 6, 5, 3, 10) } }
    /**
     * key() draws its 10x10 diamond in the top-left corner of this 20x20 icon. key() sets its own
     * colour, so the colour set first has no effect on it.
     */
    private val mainMode by lazy { icon(20, 20) { color = accent; key(accent) } }
    private val subMode by lazy { icon(20, 20) { key(normal) } }
    private val tracking by lazy { icon(20, 20) { color = normal; draw(Ellipse2D.Float(4f, 4f, 12f, 12f)); fill(Ellipse2D.Float(8f, 8f, 4f, 4f)) } }
    /**
     * A cubic curve from (3,16) to (17,4) whose control points make it flat at both ends.
     */
    private val curve by lazy { icon(20, 20) { color = normal; stroke = BasicStroke(1.6f); draw(Path2D.Float().apply { moveTo(3f, 16f); curveTo(9f, 16f, 11f, 4f, 17f, 4f) }) } }
    /**
     * The lens ring uses the default 1.3 stroke, and the handle is drawn afterwards at stroke 2.
     */
    private val zoom by lazy { icon(20, 20) { color = normal; draw(Ellipse2D.Float(3f, 3f, 10f, 10f)); stroke = BasicStroke(2f); draw(path(12f, 12f, 17f, 17f, close = false)) } }
    private val addTrack by lazy { icon(20, 20) { color = normal; fillRect(9, 4, 2, 12); fillRect(4, 9, 12, 2) } }

    fun playIcon(): CIcon = play
    fun pauseIcon(): CIcon = pause
    fun loopIcon(): CIcon = loop
    fun recordIcon(): CIcon = record
    fun rewindIcon(): CIcon = rewind
    fun stopSoundIcon(): CIcon = stopSound
    fun gridIcon(): CIcon = grid
    fun minusScrollIcon(): CIcon = minusScroll
    fun thinningIcon(): CIcon = thinning
    fun mainModeIcon(): CIcon = mainMode
    fun subModeIcon(): CIcon = subMode
    fun trackingIcon(): CIcon = tracking
    fun curveIcon(): CIcon = curve
    fun zoomIcon(): CIcon = zoom
    fun addTrackIcon(): CIcon = addTrack

    /**
     * The pencil is filled over the key, so it covers part of the diamond.
     */
    private val formAnimation by lazy { icon { key(accent); pencil(normal) } }

    /** Button of the form animation view of a model track. */
    fun formAnimationIcon(): CIcon = formAnimation
}
