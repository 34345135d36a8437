/*
 * Orders virtual keys by virtualKeyIndex, highest first; findNearest uses it for negative repeat
 * counts.
 */
package com.telvifen.cubism.doc.model.interpolator

/**
 *  virtualKeyIndexで降順ソートするComparator
 */
class VirtualKeyDescComparator : Comparator<VirtualKeyOnParameter>
{
    override fun compare(left: VirtualKeyOnParameter, right: VirtualKeyOnParameter): Int =
            compareValues(right.virtualKeyIndex, left.virtualKeyIndex)
}
