/*
 * Adapts a UUSystem into a three-argument function that forwards each call to its
 * deleteUnusedCacheFile.
 */
package com.telvifen.util

import java.io.File

internal class UnusedCacheFileDeleter(private val receiver : UUSystem) : (File, String, UUSystem.CACHE_TYPE) -> Boolean {
    override fun invoke(p1: File, p2: String, p3: UUSystem.CACHE_TYPE): Boolean = receiver.deleteUnusedCacheFile(p1, p2, p3)
}
