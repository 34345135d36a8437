/*
 * Base type for the keys that DrawItem.update reads its drawing settings from.
 */
package com.telvifen.graphics3d.colormesh

interface DrawKey {
    /**
     * Its declared return type is DrawKey, not the implementing key type.
     */
    fun copy(): DrawKey
}
