/*
 * List whose preferred size is the Swing-computed one passed through resolvePreferredSize with the
 * user-set width and height; the constructors either build an empty list or wrap the given model.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JList
import javax.swing.ListModel

class SizedList<E> : JList<E>,
    IUserPreferredSize {

    // optional preferred sizes

    private var prefWidth = -1
    private var prefHeight = -1

    constructor() : super()

    /**
     * The model, which may be null, goes straight to JList.
     */
    constructor(model: ListModel<E>?) : super(model)

    // override default preferred size methods

    override fun getPreferredSize(): Dimension? =
        resolvePreferredSize(super.getPreferredSize())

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
