/*
 * Groups two constant boolean flags, both fixed to true.
 */
package com.telvifen.flags

object FeatureFlagsE {
    val flagOne = true

    val flagTwo = true

}
