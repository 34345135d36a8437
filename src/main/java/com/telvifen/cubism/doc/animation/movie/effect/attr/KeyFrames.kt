package com.telvifen.cubism.doc.animation.movie.effect.attr

/** Helpers for key frame lists: frame numbers sorted in ascending order, each at most once. */
object KeyFrames {
    /** Whether [pos] is one of the [keys]. */
    fun contains(keys: IntArray, pos: Int): Boolean = keys.binarySearch(pos) >= 0
}
