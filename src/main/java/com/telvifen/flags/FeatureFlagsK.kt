package com.telvifen.flags

object FeatureFlagsK {
    val flagOne = true

    /**
     * A fixed count of 1 that sits between two flags that are always true.
     */
    val levelCount = 1

    val flagTwo = true

}
