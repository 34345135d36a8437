/*
 * Compares attributes by the index of their guid in the given list, so sorting reproduces that
 * list's order.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.type.CArrayList

class AttrGuidOrderComparatorC<T> constructor(private val attrList: CArrayList<*>) : Comparator<ICMvAttr> {
	override fun compare(o1: ICMvAttr?, o2: ICMvAttr?): Int {
		return compareValuesBy(o1, o2, { attr -> attrList.indexOf(attr!!.guid) })
	}
}
