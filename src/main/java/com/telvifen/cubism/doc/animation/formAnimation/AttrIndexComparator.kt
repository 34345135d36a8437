/*
 * Orders attributes by where their guid sits among the keys of the track model's allObjectMap, so
 * sorting follows that key order.
 */
package com.telvifen.cubism.doc.animation.formAnimation

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import kotlin.comparisons.compareValues

class AttrIndexComparator(private val track: CMvTrack_Live2DModel_Source) : Comparator<ICMvAttr> {
    override fun compare(o1: ICMvAttr, o2: ICMvAttr): Int {
        val keys = track.model.allObjectMap.keys
        // A guid missing from the keys gets index -1 and sorts before all others.
        return compareValues(keys.indexOf(o1.guid), keys.indexOf(o2.guid))
    }
}
