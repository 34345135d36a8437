/*
 * Subclass of NoidsComponent whose preferred size is its inherited size passed through
 * resolvePreferredSize, with the user-set width and height kept in fields that start at -1.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import jp.lanlanex.ui.component.NoidsComponent

open class SizedNoidsComponent : NoidsComponent(),
    IUserPreferredSize {

    // optional preferred sizes

    private var prefWidth = -1
    private var prefHeight = -1

    // override default preferred size methods

    override fun getPreferredSize(): Dimension? =
        resolvePreferredSize(super.getPreferredSize())

    /**
     * The value is stored only; nothing here triggers a relayout.
     */
    override var userPrefW: Int
        get() = prefWidth
        set(w) {
            prefWidth = w
        }

    override var userPrefH: Int
        get() = prefHeight
        set(h) {
            prefHeight = h
        }
}
