package com.telvifen.ui.window

import com.telvifen.util.image2.ConfigStore

/**
 * Restores window bounds kept under a key and keeps them up to date.
 */
object WindowBoundsUtil {
    val instance get() = this

    /**
     * Gives [window] the bounds kept under [key] (else [width] x [height], centred on its owner);
     * later moves and resizes are kept under the key.
     */
    fun restoreBounds(window: CWindow, key: BoundsKeyManager.BoundsKey, width: Int, height: Int) {
        // This one call both applies the kept bounds (or width x height) and records later moves.
        // The owner is passed for centring.
        ConfigStore.saveWindowBounds(BoundsKeyManager.SECTION, key.name, window.jWindow, width, height, window.jWindow.owner)
    }
}
