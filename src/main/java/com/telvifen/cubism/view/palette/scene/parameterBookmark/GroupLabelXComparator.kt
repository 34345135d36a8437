/*
 * Sorts group labels by horizontal bound center, in either direction.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark

import java.util.Comparator

class GroupLabelXComparator<T>(
        private val ascending: Boolean
) : Comparator<T> {

    override fun compare(o1: T?, o2: T?): Int {
        // Descending negates both centers: 3 and 5 become -3 and -5, so 5 sorts first.
        val a = (o1 as CustomParameterBookmarkGroupLabel).staticBoundArea.centerX * if (ascending) 1 else -1
        val b = (o2 as CustomParameterBookmarkGroupLabel).staticBoundArea.centerX * if (ascending) 1 else -1
        return compareValues(a, b)
    }

}
