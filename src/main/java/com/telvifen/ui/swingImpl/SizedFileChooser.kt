/*
 * File chooser whose preferred size is the Swing-computed size passed through resolvePreferredSize
 * from IUserPreferredSize, which reads the width and height stored behind userPrefW and userPrefH.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JFileChooser

open class SizedFileChooser : JFileChooser,
    IUserPreferredSize {

    // optional preferred sizes

    private var prefWidth = -1
    private var prefHeight = -1

    constructor() : super()

    // override default preferred size methods

    override fun getPreferredSize(): Dimension? =
        resolvePreferredSize(super.getPreferredSize())

    /**
     * The setter only stores the value; no revalidation is requested.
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
