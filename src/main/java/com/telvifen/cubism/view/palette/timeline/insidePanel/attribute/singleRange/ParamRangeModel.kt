/*
 * Holds one parameter's id, name, fixed range, default, display color and current value, plus a
 * list of values; the range rows read these to build their panes and write the current value on
 * each pointer event.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.singleRange

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.type.CColor

/** パラメータのレンジや現在値 */
class ParamRangeModel(
        id: CParameterId, // パラメータID
        val name: String, // 名前
        minValue: Float, // 最小値
        maxValue: Float, // 最大値
        val defaultValue: Float, // 初期値
        visibilityColor: CColor?
) {

    val paramId: CParameterId = id
    val min: Float = minValue
    val max: Float = maxValue

    var values: List<Float> = listOf()
        private set
    // 昇順に並べ替えて保持する
    fun setValues(newValues: List<Float>) {
        values = newValues.sorted()
    }

    // 表示色(未指定なら CColor(0))
    val color: CColor = visibilityColor ?: CColor(0x0000_0000)

    /**
     * Starts at the default and is overwritten by the rows on press, drag and release.
     */
    var value: Float = defaultValue
}
