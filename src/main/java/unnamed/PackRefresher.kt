package unnamed

import com.telvifen.cubism.pack.CECompletePack

/**
 * ストローク編集の後でパレットを更新する。
 */
object PackRefresher {
    val instance get() = this

    /** The tool palette (its stroke settings) and the inspector show the cleared state. */
    fun refresh(pack: CECompletePack) {
        // Only the tool palette and the inspector are refreshed here; the canvas is not repainted.
        pack.updateToolPalette()
        pack.updateInspector()
    }
}
