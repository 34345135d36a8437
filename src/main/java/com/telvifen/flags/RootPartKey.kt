package com.telvifen.flags

object RootPartKey {
    /**
     * A constant tag string that sits next to a read-only flag that is always true.
     */
    val rootTag = "ROOT_PART"

    val flagOne = true

    /** Fails when the flag is not set. */
    fun check() = kotlin.check(flagOne) { rootTag }
}
