/*
 * Sorts attributes by the position of each guid among the model source's allObjectMap keys. Both
 * arguments are cast to ICMvAttr, and a guid that is absent gets index -1, so it sorts first.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.model.CModelSource
import java.util.Comparator

class AttrOrderComparator<T>(private val modelSource: CModelSource) : Comparator<T> {

	override fun compare(o1: T, o2: T): Int {

		   val top = modelSource.allObjectMap.keys.indexOf((o1 as ICMvAttr).guid)
		   val bottom = modelSource.allObjectMap.keys.indexOf((o2 as ICMvAttr).guid)
		   return compareValues(top, bottom)
	   }
}
