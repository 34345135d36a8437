/*
 * Keeps one shared width, changed only through setBrushWidth, which clamps it to zero or more and
 * then refreshes the tool palette.
 */
package unnamed

import com.telvifen.cubism.pack.CECompletePack

/**
 * アートパスのペンで新しく置く点の太さ。
 */
object BrushWidthControl {

    val instance get() = this

    const val DEFAULT_WIDTH = 10f

    @Volatile
    var brushWidth: Float = DEFAULT_WIDTH
        private set

    /** 太さを [width]（0 以上）にして、ツールパレットに反映する */
    fun setBrushWidth(pack: CECompletePack, width: Float) {
        brushWidth = maxOf(0f, width)
        pack.updateToolPalette()
    }
}
