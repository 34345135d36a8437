/*
 * Holds flags; flagTwo starts false and only this object may change it.
 */
package com.telvifen.flags

object FeatureFlagsF {
    val flagOne = true

    var flagTwo = false
        private set

}
