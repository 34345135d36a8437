/*
 * Holds mutable flags; flagTwo is readable outside but settable only inside.
 */
package com.telvifen.flags

object FeatureFlagsI {
    private var flagOne = true

    var flagTwo = true
        private set

}
