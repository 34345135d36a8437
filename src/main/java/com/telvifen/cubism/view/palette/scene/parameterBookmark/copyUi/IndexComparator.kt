package com.telvifen.cubism.view.palette.scene.parameterBookmark.copyUi

import com.telvifen.cubism.doc.model.id.CParameterId

// Orders parameter ids by their position in the given list
class IndexComparator<T>(private val items: List<CParameterId>): Comparator<T> {

    /**
     * Ids absent from the list get index -1 and therefore sort before every listed id; ties keep
     * their input order under a stable sort.
     */
    override fun compare(o1: T, o2: T): Int {
        return compareValues(items.indexOf(o1 as CParameterId), items.indexOf(o2 as CParameterId))
    }
}
