/*
 * Supplies the ordered part list that PairSearch assigns regions to.
 */
package com.telvifen.cubism.doc.modeling.ui.template.face

abstract class PartSource {
    abstract fun asList(): MutableList<PartGroup>
}
