/*
 * Combines several color ranges by giving a region the highest score any of them gives. Each
 * ColorRangeRule returns only 0 or 1, so the result is 1 when any range matches.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch
import com.telvifen.cubism.doc.modeling.ui.template.face.PartGroup
import com.telvifen.cubism.doc.modeling.ui.template.face.SearchNode
import com.telvifen.cubism.doc.modeling.ui.template.region.Region

class MaxCompositeRule(private var rules: Array<ColorRangeRule>) : Falloff() {

    override fun evaluate(pairSearch: PairSearch, searchNode: SearchNode, partTemplate: PartGroup, template: Region): Float {
        // Starting at 0 makes an empty array score 0.
        var max = 0f
        for (rule in rules) {
            val ev = rule.evaluate(pairSearch, searchNode, partTemplate, template)
            if (max < ev) max = ev
        }
        return max
    }

}
