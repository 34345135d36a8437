/*
 * Picks a cursor image that fits the display scale from images loaded per scale, or returns a
 * fixed system cursor instead. The companion loads each named set once from
 * image/cursor/<name>.scale-<100|150|200>.png, with the hotspot scaled for each image.
 * getCursorForComponent and getCursorForConfiguration read the screen's scale, and
 * getCursorForScale chooses an entry from it. Each entry then builds its AWT cursor lazily, so
 * images and cursors are created on first use rather than when the set is loaded.
 */
package com.telvifen.cursor

import com.telvifen.type.CCursor
import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import res.Core_Res
import java.awt.Component
import java.awt.Cursor
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Point
import java.awt.Toolkit
import java.awt.geom.AffineTransform
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import javax.imageio.ImageIO

/**
 * 用途：表示倍率に合った画像を選んで使うカーソルです
 */
class CursorSet(
    private val entries: List<CursorEntry>
) {
    /**
     * When set, this overrides entry selection; only the Int constructor sets it.
     */
    private var fixedCursor: Cursor? = null

    constructor(cursorType: Int) : this(emptyList()) {
        fixedCursor = Cursor(cursorType)
    }

    // 推奨サイズ以上の最初の画像、なければ最も大きい画像を選ぶ
    private fun findBestCursor(scaleX: Double, scaleY: Double): CursorEntry? {
        if (entries.isEmpty()) return null
        // The base size comes from entries[0], whichever scale loaded first, and reading width2
        // loads that image; for example, a 32px base at scale 1.5 asks the toolkit for 48x48.
        val entry = entries[0]
        val size = Toolkit.getDefaultToolkit().getBestCursorSize(
            (entry.width2 * scaleX).toInt(),
            (entry.height2 * scaleY).toInt()
        )
        // Entries keep load order (100, 150, 200), so the smallest fitting image wins; a toolkit
        // that returns 0x0 when custom cursors are unsupported makes the first entry match.
        var result = entries.firstOrNull {
            size.width <= it.width2 && size.height <= it.height2
        }
        if (result == null) {
            // This falls back to the largest area; on equal areas the earlier entry is kept.
            result = entries.maxByOrNull { it.width2 * it.height2 }
        }
        return result
    }

    fun getCursorForScale(scaleX: Double, scaleY: Double): Cursor? {
        // A fixed cursor ignores the scale entirely.
        if (fixedCursor != null) return fixedCursor
        return findBestCursor(scaleX, scaleY)?.cursor
    }

    fun getCursorForConfiguration(configuration: GraphicsConfiguration?): Cursor? {
        var transform: AffineTransform? = null
        // The scale is read only on Windows; every other platform uses 1.0.
        if (ResourceUtils.isWindows) {
            transform = configuration?.defaultTransform
            // A null configuration falls back to the default screen, while a headless environment
            // leaves transform null, giving scale 1.0.
            if (transform == null) {
                val local = GraphicsEnvironment.getLocalGraphicsEnvironment()
                if (!local.isHeadlessInstance) {
                    transform = local.defaultScreenDevice.defaultConfiguration.defaultTransform
                }
            }
        }
        return getCursorForScale(transform?.scaleX ?: 1.0, transform?.scaleY ?: 1.0)
    }

    fun getCursorForComponent(component: Component): Cursor? {
        return getCursorForConfiguration(component.graphicsConfiguration)
    }

    fun toCCursor(configuration: GraphicsConfiguration?): CCursor? {
        // A null cursor, as from an empty set, yields null rather than a CCursor.
        return getCursorForConfiguration(configuration)?.let { CCursor(it) }
    }

    fun toCCursorForComponent(component: Component): CCursor? {
        return getCursorForComponent(component)?.let { CCursor(it) }
    }

    /**
     * 用途：倍率ごとのカーソル画像とホットスポットです
     */
    class CursorEntry(val url: URL, val hotSpot: Point) {
        /**
         * The image is read once, on the first access of width2, height2 or cursor.
         */
        private val imageLazy = lazy { ImageIO.read(url) }
        private val image: Image get() = imageLazy.value

        private val cursorLazy = lazy {
            // The cursor name is the file name without its extension, for example
            // arrow_big.scale-150.
            Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, File(url.path).nameWithoutExtension)
        }
        val cursor: Cursor get() = cursorLazy.value

        val width2 get() = image.getWidth(null)
        val height2 get() = image.getHeight(null)
    }

    companion object {
        /**
         * Each set is built once, on first request, and the lazy delegate is synchronized by
         * default.
         */
        private val arrowBigLazy = lazy { loadCursor("arrow_big", Point(8, 8)) }
        private val rotateNwLazy = lazy { loadCursor("rotate_nw", Point(8, 8)) }
        private val rotateNeLazy = lazy { loadCursor("rotate_ne", Point(8, 8)) }
        private val rotateSeLazy = lazy { loadCursor("rotate_se", Point(8, 8)) }
        private val rotateSwLazy = lazy { loadCursor("rotate_sw", Point(8, 8)) }
        private val rotateNLazy = lazy { loadCursor("rotate_n", Point(8, 8)) }
        private val rotateELazy = lazy { loadCursor("rotate_e", Point(8, 8)) }
        private val rotateSLazy = lazy { loadCursor("rotate_s", Point(8, 8)) }
        private val rotateWLazy = lazy { loadCursor("rotate_w", Point(8, 8)) }
        private val resizeNwLazy = lazy { loadCursor("resize_nw", Point(8, 8)) }
        private val resizeNeLazy = lazy { loadCursor("resize_ne", Point(8, 8)) }
        private val resizeNLazy = lazy { loadCursor("resize_n", Point(8, 8)) }
        private val resizeWLazy = lazy { loadCursor("resize_w", Point(8, 8)) }

        fun arrowBig(): CursorSet = arrowBigLazy.value
        fun rotateNw(): CursorSet = rotateNwLazy.value
        fun rotateNe(): CursorSet = rotateNeLazy.value
        fun rotateSe(): CursorSet = rotateSeLazy.value
        fun rotateSw(): CursorSet = rotateSwLazy.value
        fun rotateN(): CursorSet = rotateNLazy.value
        fun rotateE(): CursorSet = rotateELazy.value
        fun rotateS(): CursorSet = rotateSLazy.value
        fun rotateW(): CursorSet = rotateWLazy.value
        fun resizeNw(): CursorSet = resizeNwLazy.value
        fun resizeNe(): CursorSet = resizeNeLazy.value

        // 反対向きのリサイズは同じカーソル画像を使う
        fun resizeSe(): CursorSet = resizeNw()
        fun resizeSw(): CursorSet = resizeNe()
        fun resizeN(): CursorSet = resizeNLazy.value
        fun resizeE(): CursorSet = resizeW()
        fun resizeS(): CursorSet = resizeN()
        fun resizeW(): CursorSet = resizeWLazy.value

        fun loadCursor(name: String, point: Point): CursorSet {
            val list = ArrayList<CursorEntry>()
            // Scales are in percent, and list order matters because findBestCursor takes the first
            // fitting entry.
            for (scale in intArrayOf(100, 150, 200)) {
                val path = "image/cursor/$name.scale-$scale.png"
                try {
                    val resource = Core_Res.getResource(path)
                    // The hotspot scales with the image: (8, 8) becomes (12, 12) at 150 and (16,
                    // 16) at 200, with fractions truncated by toInt.
                    val hotX = point.x * scale / 100.0f
                    val hotY = point.y * scale / 100.0f
                    list.add(CursorEntry(resource, Point(hotX.toInt(), hotY.toInt())))
                } catch (e: FileNotFoundException) {
                    // A missing scale is skipped, so a set can hold fewer than three entries or
                    // none, and getCursorForScale then returns null.
                    AppLogger.error("Cursor not found : $path")
                }
            }
            return CursorSet(list)
        }
    }
}
