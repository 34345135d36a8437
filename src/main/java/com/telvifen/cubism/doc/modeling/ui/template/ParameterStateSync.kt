/*
 * Moves parameter values between this edit state's values map and a template model.
 * restoreParameterValues pushes each stored value into the model. captureParameterValues visits
 * only keys that are already stored, so ids the model lacks keep their old values and no new ids
 * are added.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.ParamEditState

/**
 * テンプレート用のモデルにパラメータ情報を同期
 */
class ParameterStateSync : ParamEditState() {

    /** すべてのパラメータ値をテンプレートモデルに適用 */
    fun restoreParameterValues(model: ModelTemplate) {
        val forward: (CParameterId, Float) -> Unit = { g: CParameterId, value: Float ->
            model.parameterSet.setValue(g, value)
        }
        values.forEach(forward)
    }

    /** テンプレートモデルの現在のパラメータ値を取り込む */
    fun captureParameterValues(model: ModelTemplate) {
        val save: (CParameterId, Float) -> Unit = { g: CParameterId, _: Float ->
            model.model.parameterSet.get(g)?.let {
                values[g] = it.value
            }
        }
        values.forEach(save)
    }
}
