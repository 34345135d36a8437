/*
 * Sorts FramePosAndForm entries by ascending framePos; entries on the same frame compare as equal.
 */
package com.telvifen.cubism.doc.animation.formAnimation

import kotlin.comparisons.compareValues

class FramePosComparator : Comparator<FormAnimationSet.FramePosAndForm> {
    override fun compare(o1: FormAnimationSet.FramePosAndForm, o2: FormAnimationSet.FramePosAndForm) = compareValues(o1.framePos, o2.framePos)
}
