/*
 * Holds constant flags and a level count, also exposed under a longer alias.
 */
package com.telvifen.flags

object FeatureFlagsK {
    val flagOne = true

    val levelCount = 1

    /** [levelCount] の名前 (メッシュ自動生成の多段レベル数) */
    val MESH_AUTO_GENERATOR_MULTIPLE_LEVEL_ENABLE_LEVEL_COUNT get() = levelCount

    val flagTwo = true

}
