/*
 * Orders keyframe entries by their info's numeric value; compareValues places null values before
 * any number.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

class KeyframeValueComparator<T> : Comparator<KeyframeUtils.KeyframeEntry> {
  override fun compare(o0: KeyframeUtils.KeyframeEntry, o1: KeyframeUtils.KeyframeEntry): Int {
    val v0 = o0.info().value
    val v1 = o1.info().value
    return compareValues(v0, v1)
  }
}
