/*
 * Holds a single private constant key, visible only inside this object.
 */
package com.telvifen.cubism.util

object ActionKeys {
    private const val ACTION_KEY = "ACTION"
}
