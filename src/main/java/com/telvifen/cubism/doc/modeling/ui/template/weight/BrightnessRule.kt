/*
 * Scores a region 1 or 0 by comparing its HSV-converted color with that of a target region looked
 * up by name in the search node. Only the factory methods build instances, and each one sets the
 * target name, the relation and the margin, so evaluate finds its lateinit fields set. A missing
 * target gives 0, as does a zero alpha byte in either color.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch
import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch.LogLevel
import com.telvifen.cubism.doc.modeling.ui.template.face.PartGroup
import com.telvifen.cubism.doc.modeling.ui.template.face.SearchNode
import com.telvifen.cubism.doc.modeling.ui.template.region.Region
import jp.lanlanex.graphics.color.HsvConverter

class BrightnessRule private constructor() : Falloff() {
    lateinit var targetName: String
    lateinit var relation: Relation
    /**
     * The margin is added to or subtracted from the target's component before comparing. A larger
     * margin therefore demands a bigger difference for the one-sided relations and gives a wider
     * window for SAME_AS.
     */
    var margin = 0f

    override fun evaluate(pairSearch: PairSearch, searchNode: SearchNode, partTemplate: PartGroup, template: Region): Float {
        val targetTemplate = searchNode.findRegion(targetName)
        if (targetTemplate == null) {
            pairSearch.log(LogLevel.ERROR, "Rule target - - not found .")
            return 0f
        }
        val targetRgb = targetTemplate.color
        val rgb = template.color
        // A = 0の場合は色なし
        if (targetRgb and 0xFF000000.toInt() == 0) return 0f
        if (rgb and 0xFF000000.toInt() == 0) return 0f

        // RGB->HSV
        val targetHsv = HsvConverter.toHsv(targetRgb, null)
        // Index 2 of the result feeds the darker, brighter and same relations, and index 1 feeds
        // the paler one.
        val hsv = HsvConverter.toHsv(rgb, null)
        return when (relation) {
            Relation.DARKER_THAN -> {
                // Example with margin 0.1 and a target component of 0.6: only values below 0.5
                // score 1.
                if (hsv[2] < targetHsv[2] - margin) 1f else 0f
            }
            Relation.BRIGHTER_THAN -> {
                if (hsv[2] > targetHsv[2] + margin) 1f else 0f
            }
            Relation.PALER_THAN -> {
                if (hsv[1] < targetHsv[1] - margin) 1f else 0f
            }
            Relation.SAME_AS -> {
                // Both bounds are strict, so a margin of 0 or less never scores 1.
                if (targetHsv[2] - margin < hsv[2] && hsv[2] < targetHsv[2] + margin) 1f else 0f
            }
            else -> throw RuntimeException("Not impl _" + relation)
        }
    }

    companion object Factory {
        fun darkerThan(targetName: String, margin: Float): BrightnessRule {
            val rule = BrightnessRule()
            rule.targetName = targetName
            rule.relation = Relation.DARKER_THAN
            rule.margin = margin
            return rule
        }

        fun sameAs(targetName: String, margin: Float): BrightnessRule {
            val rule = BrightnessRule()
            rule.targetName = targetName
            rule.relation = Relation.SAME_AS
            rule.margin = margin
            return rule
        }

        fun paleThan(targetName: String, margin: Float): BrightnessRule {
            val rule = BrightnessRule()
            rule.targetName = targetName
            rule.relation = Relation.PALER_THAN
            rule.margin = margin
            return rule
        }
    }

    enum class Relation {
        DARKER_THAN,
        BRIGHTER_THAN,
        SAME_AS,
        PALER_THAN
    }

}
