/*
 * Keeps each key's first usable dialog size in an in-memory map keyed by the key's string form, so
 * that a later show can restore it.
 */
package com.telvifen.ui.window

import com.telvifen.type.CSize
import javax.swing.JDialog

class DialogSizeStore {
    private val sizes: MutableMap<String, CSize> = HashMap()

    fun saveSize(aDialog: JDialog,
                 aKey: BoundsKeyManager.BoundsKey) {
        val str = aKey.toString()
        if (this.sizes.containsKey(str)) {
            return
        }
        val size = aDialog.size
        // The size is skipped only when both sides are under 10, so a 5×300 dialog is still
        // recorded.
        if (size.width < 10 && size.height < 10) {
            return
        }
        sizes[str] = CSize(size.width, size.height)
    }

    fun restoreSize(aDialog: JDialog,
                    aKey: BoundsKeyManager.BoundsKey) {
        val str = aKey.toString()
        if (sizes.containsKey(str)) {
            val size = sizes[str]
            aDialog.setSize(size!!.width, size.height)
        }
    }
}
