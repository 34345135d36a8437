/*
 * Compares FramePosAndForm entries by framePos alone, earlier frames first, giving 0 for equal
 * frames.
 */
package com.telvifen.cubism.doc.animation.formAnimation

import kotlin.comparisons.compareValues

class FramePosOrderComparator : Comparator<FormAnimationSet.FramePosAndForm> {
    override fun compare(o1: FormAnimationSet.FramePosAndForm, o2: FormAnimationSet.FramePosAndForm) = compareValues(o1.framePos, o2.framePos)
}
