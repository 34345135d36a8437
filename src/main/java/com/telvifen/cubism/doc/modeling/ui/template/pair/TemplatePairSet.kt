package com.telvifen.cubism.doc.modeling.ui.template.pair

import com.telvifen.cubism.doc.modeling.ui.template.DrawableGuidConstants
import com.telvifen.type.CDrawableGuid

/**
 * テンプレートを適用した組の一覧: the pairs the template was applied with, and the destination art
 * meshes that got no template mesh (those stay as they are when the result is merged).
 */
class TemplatePairSet(
    val pairs: List<TemplatePair>,
    val unpairedDestinations: List<CDrawableGuid>
) {
    val pairList: List<TemplatePair>
        get() = pairs

    /** The template mesh paired with [destination], or null. */
    fun templateOf(destination: CDrawableGuid): CDrawableGuid? =
        pairs.firstOrNull { it.destinationGuid == destination }?.templateGuid

    /** The destination meshes paired with [template]. */
    fun destinationsOf(template: CDrawableGuid): List<CDrawableGuid> =
        pairs.filter { it.templateGuid == template }.map { it.destinationGuid }

    /** Whether [pair] is one of the applied pairs. */
    fun hasPair(pair: SimpleTemplatePair): Boolean =
        pairs.any { it.destinationGuid == pair.destinationGuid && it.templateGuid == pair.templateGuid }

    /**
     * Whether [pair] asks for what the set already has in another form: no template for a
     * destination that already got none.
     */
    fun hasConflict(pair: SimpleTemplatePair): Boolean =
        pair.templateGuid == DrawableGuidConstants.Defaults.emptyGuid && unpairedDestinations.contains(pair.destinationGuid)

    companion object {
        // One shared instance with empty lists.
        val EMPTY = TemplatePairSet(emptyList(), emptyList())
    }
}
