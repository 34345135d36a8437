/*
 * Describes one part to be matched. Its falloffs are multiplied into a candidate node's score
 * during expansion, and its weights rank complete candidates in PairSearch.findBest.
 */
package com.telvifen.cubism.doc.modeling.ui.template.face

import com.telvifen.cubism.doc.modeling.ui.template.weight.Falloff
import com.telvifen.cubism.doc.modeling.ui.template.weight.Weight

class PartGroup @JvmOverloads constructor(partName: String, essential: Boolean = false) {
    /**
     * Interned so that PairSearch.findPart can match names by identity.
     */
    val name: String = partName.intern()
    private val essential = essential

    val falloffs = ArrayList<Falloff>()
    val weights = java.util.ArrayList<Weight>()

    fun addFalloff(falloff: Falloff) {
        falloffs.add(falloff)
    }

    fun addWeight(weight: Weight) {
        weights.add(weight)
    }

    fun add(falloff: Falloff) = addFalloff(falloff)

    fun add(weight: Weight) = addWeight(weight)

    override fun toString(): String {
        return name
    }
}
