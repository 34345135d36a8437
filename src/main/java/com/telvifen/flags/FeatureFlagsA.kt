/*
 * Groups three constant boolean flags, all fixed to true.
 */
package com.telvifen.flags

object FeatureFlagsA {
    val flagOne = true

    val flagTwo = true

    val flagThree = true

}
