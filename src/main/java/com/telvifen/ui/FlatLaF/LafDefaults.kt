package com.telvifen.ui.FlatLaF

import javax.swing.UIManager

/**
 * Look and feel の数値の既定値. Null for a key the current look and feel does not define.
 */
object LafDefaults {
    val instance get() = this

    /**
     * A key holding a non-Number also gives null; fractions truncate toward zero.
     */
    @JvmStatic
    fun getInt(key: String): Int? = (UIManager.get(key) as? Number)?.toInt()
}
