/*
 * Orders FramePosAndForm entries by ascending framePos only; two entries on one frame compare as
 * 0.
 */
package com.telvifen.cubism.doc.animation.formAnimation

import kotlin.comparisons.compareValues

class FramePosSortComparator : Comparator<FormAnimationSet.FramePosAndForm> {
    override fun compare(o1: FormAnimationSet.FramePosAndForm, o2: FormAnimationSet.FramePosAndForm) = compareValues(o1.framePos, o2.framePos)
}
