package com.telvifen.cubism.setting

import com.telvifen.cursor.CursorSet
import com.telvifen.res.cursor.CursorIcon
import java.awt.Cursor
import java.awt.Point

/**
 * 編集ビューとタイムラインで使うマウスカーソルの設定
 *
 * 画像のカーソルは image/cursor/<名前>.scale-<倍率>.png から最初に使うときに読み込み、
 * 以後は同じ CursorSet を共有する。システムにあるカーソルはそのまま使う。
 */
object CubismSettings {
    @JvmStatic
    val instance get() = this

    /**
     * System cursors are made once, when the object is initialised, and every getter returns these
     * same instances.
     */
    private val systemDefault = CursorSet(Cursor.DEFAULT_CURSOR)
    private val systemMove = CursorSet(Cursor.MOVE_CURSOR)
    private val systemCross = CursorSet(Cursor.CROSSHAIR_CURSOR)
    private val systemHand = CursorSet(Cursor.HAND_CURSOR)

    /**
     * Image cursors by name, never cleared. Only accessed inside synchronized(loaded).
     */
    private val loaded = HashMap<String, CursorSet>()

    /**
     * Loads a cursor image set once and keeps it. The hot spot is given at 100% scale.
     */
    private fun image(name: String, hotX: Int = 8, hotY: Int = 8): CursorSet =
        synchronized(loaded) { loaded.getOrPut(name) { CursorSet.loadCursor(name, Point(hotX, hotY)) } }

    /**
     * Cursors of the temporary handlers (free deform, path editing).
     */
    val cursors = Cursors

    /**
     * cursorDefault, cursorMove and cursorCross read the shared system cursors. The rotate getters
     * ask CursorSet on every read.
     */
    object Cursors {
        val cursorDefault: CursorSet get() = systemDefault
        val cursorMove: CursorSet get() = systemMove
        val cursorCross: CursorSet get() = systemCross
        val cursorRotateNw: CursorSet get() = CursorSet.rotateNw()
        val cursorRotateNe: CursorSet get() = CursorSet.rotateNe()
        val cursorRotateSw: CursorSet get() = CursorSet.rotateSw()
        val cursorRotateSe: CursorSet get() = CursorSet.rotateSe()
        /**
         * A hot spot of (0, 0) puts the click point at the image's top-left corner.
         */
        val cursorAddPoint: CursorSet get() = image("pen_add", 0, 0)
        val cursorDeletePoint: CursorSet get() = image("pen_delete", 0, 0)
    }

    // ---- general ----

    @JvmStatic
    fun defaultCursor(): CursorSet = systemDefault

    /** The cursor an action shows when it names none of its own. */
    fun getDefaultCursorSet(): CursorSet = systemDefault

    @JvmStatic
    fun moveCursor(): CursorSet = systemMove

    @JvmStatic
    fun dragCursor(): CursorSet = image("drag", 0, 0)

    @JvmStatic
    fun noDropCursor(): CursorSet = image("no_drop", 0, 0)

    @JvmStatic
    fun errorCursor(): CursorSet = image("error", 0, 0)

    @JvmStatic
    fun selectCursor(): CursorSet = image("select", 0, 0)

    @JvmStatic
    fun addCursor(): CursorSet = image("add", 0, 0)

    @JvmStatic
    fun subCursor(): CursorSet = image("sub", 0, 0)

    @JvmStatic
    fun pointCursor(): CursorSet = image("point", 0, 0)

    /**
     * The rotation cursor that points along [angle] (degrees from +X, counter-clockwise on the
     * canvas, whose Y axis points down): the nearest of the eight rotate cursors.
     */
    @JvmStatic
    fun rotationCursor(angle: Float): CursorSet {
        // Kotlin's % keeps the sign, so adding 360 and taking % again gives [0, 360). For example,
        // −90 gives 270.
        val a = ((angle % 360f) + 360f) % 360f
        // Adding 22.5 centres each 45° sector on its direction, and % 8 folds 337.5–360 back to 0.
        // For example, 30 gives 1 (Se), and 350 gives 8, which folds to 0 (E).
        return when (((a + 22.5f) / 45f).toInt() % 8) {
            0 -> CursorSet.rotateE()
            1 -> CursorSet.rotateSe()
            2 -> CursorSet.rotateS()
            3 -> CursorSet.rotateSw()
            4 -> CursorSet.rotateW()
            5 -> CursorSet.rotateNw()
            6 -> CursorSet.rotateN()
            else -> CursorSet.rotateNe()
        }
    }

    // ---- camera ----

    @JvmStatic
    fun panSetting(): CursorSet = systemHand

    /**
     * No coordinates given, so the hot spot is the default (8, 8).
     */
    @JvmStatic
    fun depthSetting(): CursorSet = image("depth")

    @JvmStatic
    fun rotateCursor(): CursorSet = image("rotate")

    /**
     * The zoom cursors use a hot spot of (6, 6) instead of the default (8, 8).
     */
    @JvmStatic
    fun zoomInCursor(): CursorSet = image("zoom_in", 6, 6)

    @JvmStatic
    fun zoomOutCursor(): CursorSet = image("zoom_out", 6, 6)

    @JvmStatic
    fun focusCursor(): CursorSet = image("focus")

    @JvmStatic
    fun arcAroundCursor(): CursorSet = image("arc_around")

    /**
     * The cursor configuration a view returns to once a focus click is handled: the default one.
     */
    @JvmStatic
    fun getViewConfiguration(): CursorSet = systemDefault

    // ---- brush ----

    @JvmStatic
    fun brushAddCursor(): CursorSet = image("brush_add")

    @JvmStatic
    fun brushSubtractCursor(): CursorSet = image("brush_subtract")

    // ---- art path ----

    @JvmStatic
    fun pointSelectCursor(): CursorSet = image("path_point_select", 0, 0)

    @JvmStatic
    fun pathSelectCursor(): CursorSet = image("path_select", 0, 0)

    @JvmStatic
    fun loopCursor(): CursorSet = image("path_loop", 0, 0)

    @JvmStatic
    fun linkCursor(): CursorSet = image("path_link", 0, 0)

    @JvmStatic
    fun joinCursor(): CursorSet = image("path_join", 0, 0)

    fun selectPointCursor(): CursorSet = image("path_cut_select", 0, 0)

    fun cutSegmentCursor(): CursorSet = image("path_cut_segment", 0, 0)

    fun cutPointCursor(): CursorSet = image("path_cut_point", 0, 0)

    // ---- timeline ----

    /** The cursor while the timeline is dragged to scroll. */
    @JvmStatic
    fun getScrollCursor(): CursorIcon = CursorIcon(systemMove)

    /** The cursor over the workspace range and its two ends on a track row. */
    @JvmStatic
    fun workspaceCursor(): CursorIcon = CursorIcon(CursorSet(Cursor.E_RESIZE_CURSOR))
}
