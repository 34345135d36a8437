/*
 * Orders classes alphabetically by fully qualified name, for sorting import instructions.
 */
package com.telvifen.uibuilder.doc

class ClassNameComparator : java.util.Comparator<Class<*>> {
   override fun compare(left: Class<*>, right: Class<*>): Int {
       return compareValues(left.name, right.name)
   }
}
