/*
 * Orders movie effect attributes by the position of each attribute's guid in the list given at
 * construction.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.type.CArrayList

class AttrGuidOrderComparator<T> constructor(private val attrList: CArrayList<*>) :
    java.util.Comparator<com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr> {
  override fun compare(o1: com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr?,
                       o2: com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr?): Int {
    // Example: guids at positions 3 and 1 give a positive result, so o2 sorts first.
    return compareValuesBy(o1, o2, { attr -> attrList.indexOf(attr!!.guid) })
  }
}
