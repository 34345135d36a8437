/*
 * Orders virtual keys by virtualKeyIndex, lowest first; findNearest uses it for non-negative
 * repeat counts.
 */
package com.telvifen.cubism.doc.model.interpolator

/**
 * virtualKeyIndexで昇順ソートするComparator
 */
class VirtualKeyAscComparator : Comparator<VirtualKeyOnParameter>
{
    override fun compare(left: VirtualKeyOnParameter, right: VirtualKeyOnParameter): Int =
            compareValues(left.virtualKeyIndex, right.virtualKeyIndex)
}
