/*
 * Keeps a user-set preferred width and height, where -1 marks an axis as unset, and resolves them
 * against a fallback size.
 */
package com.telvifen.ui

import java.awt.Dimension

interface IUserPreferredSize {
    var userPrefW: Int
    var userPrefH: Int

    /**
     * Each axis falls back separately: with userPrefW 200, userPrefH -1 and a 100x50 fallback the
     * result is 200x50; with a null fallback an unset axis stays -1.
     */
    fun resolveSize(fallback: Dimension?): Dimension {
        return Dimension(
                if (this.userPrefW == -1 && fallback != null) fallback.width else this.userPrefW,
                if (this.userPrefH == -1 && fallback != null) fallback.height else this.userPrefH
        )
    }

    /** [resolveSize] を対象を引数に取る形で呼ぶ */
    companion object {
        fun defaultApplyPreferredSize(target: IUserPreferredSize, fallback: Dimension?): Dimension = target.resolveSize(fallback)
    }

    object Defaults {
        fun resolveSize(target: IUserPreferredSize, fallback: Dimension?): Dimension = target.resolveSize(fallback)
    }
}
