/*
 * Orders atlas items by area times pixelCount, largest first.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout

class ItemComparator : Comparator<AtlasLayerItem> {
    override fun compare(o1: AtlasLayerItem, o2: AtlasLayerItem): Int {
        // Negating turns ascending into descending: weights 100 and 40 give -100 < -40, so 100
        // sorts first.
        val s1: Double = -o1.area.toDouble() * o1.pixelCount
        val s2: Double = -o2.area.toDouble() * o2.pixelCount
        return s1.compareTo(s2)

    }

}
