/*
 * Answers whether a name maps to the given index; unknown names yield false rather than a
 * comparison.
 */
package com.telvifen.cubism.doc.modeling.ui.template.region

class RegionNameIndex {
    private var indices: HashMap<String, Int> = HashMap()

    fun matches(name: String, index: Int): Boolean {
        val value = indices[name] ?: return false
        return value == index
    }
}
