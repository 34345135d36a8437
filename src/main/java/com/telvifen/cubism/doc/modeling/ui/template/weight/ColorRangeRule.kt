/*
 * Scores a region 1 when each of its three HSV components lies within a window around a stored
 * center. It scores 0 when any component is outside its window, or when the region's alpha byte is
 * zero.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch
import com.telvifen.cubism.doc.modeling.ui.template.face.PartGroup
import com.telvifen.cubism.doc.modeling.ui.template.face.SearchNode
import com.telvifen.cubism.doc.modeling.ui.template.region.Region
import jp.lanlanex.graphics.color.HsvConverter

class ColorRangeRule(ruleName: String, private var hue: Float, private var sat: Float, private var light: Float, private var sigma_hue: Float, private var sigma_sat: Float, private var sigma_light: Float) : Falloff() {

    override fun evaluate(pairSearch: PairSearch, searchNode: SearchNode, partTemplate: PartGroup, template: Region): Float {
        val rgb = template.color
        // A = 0の場合は色なし
        if (rgb and 0xFF000000.toInt() == 0) return 0f

        // RGB->HSV
        val hsv = HsvConverter.toHsv(rgb, null)
        // Hueが範囲外なら加点なし
        if (hsv[0] < hue - sigma_hue || hue + sigma_hue < hsv[0]) return 0f
        // Each window is closed: with hue 30 and sigma_hue 10, first components from 20 to 40
        // pass. The first component out of range ends the check with 0.
        if (hsv[1] < sat - sigma_sat || sat + sigma_sat < hsv[1]) return 0f
        if (hsv[2] < light - sigma_light || light + sigma_light < hsv[2]) return 0f
        return 1f
    }

    companion object Factory
}
