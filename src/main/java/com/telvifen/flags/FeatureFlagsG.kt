/*
 * Holds one constant boolean flag, fixed to true.
 */
package com.telvifen.flags

object FeatureFlagsG {
    val flagOne = true

}
