/*
 * Combo box whose preferred size merges the user-set width and height, kept in private fields
 * behind userPrefW and userPrefH, with the size Swing computes, while keeping at least 5 pixels
 * more width than the computed size.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.ComboBoxModel
import javax.swing.JComboBox

/**
 * Sized JComboBox
 */
class SizedComboBox<E> : JComboBox<E>, IUserPreferredSize {

    private var prefWidth = -1
    private var prefHeight = -1
    private var extraWidth = 0

    constructor() : super()

    constructor(aModel: ComboBoxModel<E>) : super(aModel)

    override var userPrefW: Int
        get() = this.prefWidth
        set(w) {
            prefWidth = w
        }

    override var userPrefH: Int
        get() = this.prefHeight
        set(h) {
            prefHeight = h
        }

    fun setExtraWidth(n: Int) {
        extraWidth = n
    }

    /**
     * ユーザー指定サイズと，本来のサイズの幅に 5 を足したものの大きい方を返す．
     */
    override fun getPreferredSize(): Dimension {
        // Example: a computed size of 100x20 with a resolved size of 80x20 gives 105x20, while a
        // resolved size of 150x30 gives 150x30.
        val base = this.resolvePreferredSize(super.getPreferredSize())
        val superSize = super.getPreferredSize()
        return Dimension(
            maxOf(base.width, superSize.width + 5),
            maxOf(base.height, superSize.height)
        )
    }
}
