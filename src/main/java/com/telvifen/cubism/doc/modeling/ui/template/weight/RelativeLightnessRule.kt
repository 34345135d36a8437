/*
 * Gives a region 1 or 0 from its draw order against a target region looked up by name in the
 * search node. When that name is missing, it logs an error and returns 0.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch
import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch.LogLevel
import com.telvifen.cubism.doc.modeling.ui.template.face.PartGroup
import com.telvifen.cubism.doc.modeling.ui.template.face.SearchNode
import com.telvifen.cubism.doc.modeling.ui.template.region.Region

/**
 * Compares the draw index of the region with that of the named target; frontOf means a strictly
 * higher index;
 * lighterThan builds that rule, darkerThan the reverse.
 */
class RelativeLightnessRule private constructor(private var target: String, private var frontOf: Boolean) : Falloff() {

    override fun evaluate(pairSearch: PairSearch, searchNode: SearchNode, partTemplate: PartGroup, template: Region): Float {
        val targetTemplate = searchNode.findRegion(target)
        if (targetTemplate == null) {
            pairSearch.log(LogLevel.ERROR, "Rule target - not found .")
            return 0f
        }
        // Example: indexes 5 and 3 give 1 for a rule built by lighterThan and 0 for one built by
        // darkerThan. Equal indexes give 0 for both.
        if (frontOf) {
            return if (template.index > targetTemplate.index) 1f else 0f
        } else {
            return if (template.index < targetTemplate.index) 1f else 0f
        }
    }

    companion object Factory {
        fun lighterThan(name: String): RelativeLightnessRule {
            return RelativeLightnessRule(name, true)
        }

        fun darkerThan(name: String): RelativeLightnessRule {
            return RelativeLightnessRule(name, false)
        }
    }
}
