package com.telvifen.build

/**
 * Switches fixed when the program starts.
 */
object BuildFlags {
    /**
     * Returns the object itself, for callers that want an instance.
     */
    val instance get() = this

    /**
     * Whether the update optimisations of the renderer are on by default; -DDISABLE_OPTIMIZATION
     * turns them off.
     */
    fun isOptimizationEnabled(): Boolean = System.getProperty("DISABLE_OPTIMIZATION") == null
}
