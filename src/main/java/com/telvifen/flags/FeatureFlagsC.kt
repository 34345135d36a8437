/*
 * Holds constant true flags; flagTwo is visible only inside this object.
 */
package com.telvifen.flags

object FeatureFlagsC {
    val flagOne = true

    private val flagTwo = true

    val flagThree = true

}
