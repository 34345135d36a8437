/*
 * Sorts attributes so that their order follows where each attribute's guid appears in the supplied
 * list, lower index first.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.type.CArrayList

class AttrGuidOrderComparatorB<T> constructor(private val attrList: CArrayList<*>) : Comparator<ICMvAttr> {
	override fun compare(o1: ICMvAttr?, o2: ICMvAttr?): Int {
		return compareValuesBy(o1, o2, { attr -> attrList.indexOf(attr!!.guid) })
	}
}
