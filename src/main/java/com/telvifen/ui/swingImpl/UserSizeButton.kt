/*
 * Button whose preferred size is its Swing-computed size passed through resolvePreferredSize with
 * the width and height held behind userPrefW and userPrefH.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JButton

/**
 * [IUserPreferredSize] のデフォルト実装を委譲で利用する [JButton] の拡張.
 */
open class UserSizeButton : JButton(), IUserPreferredSize {

    private var prefWidth = -1
    private var prefHeight = -1

    /**
     * Setting it only stores the value, which starts at -1.
     */
    override var userPrefW: Int
        get() = prefWidth
        set(value) {
            prefWidth = value
        }

    override var userPrefH: Int
        get() = prefHeight
        set(value) {
            prefHeight = value
        }

    override fun getPreferredSize(): Dimension? =
        resolvePreferredSize(super.getPreferredSize())
}
