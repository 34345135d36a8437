/*
 * Builds one key row per given parameter, sorted by the model's parameter order, and stacks the
 * rows in a vertical box exposed as widget. Each row receives every object of the model whose
 * keyform grid contains that parameter, not only the selected objects. setOnChange wires a single
 * callback into all rows.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor.parameterWidget.MultiKeySingleParameterRowWidget
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.view.palette.parameter.CEPaletteCtrl_Param
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CVBox

/**
 * 複数キー編集のパラメータの行 ([MultiKeySingleParameterRowWidget]) を、モデルのパラメータの並び順で並べる。
 * 各行は、そのパラメータにキーを持つモデルのオブジェクトのキーを示す。
 */
class KeyParameterController(
    private val model: CModel,
    selectedObjectParameters: List<CParameterSource>,
    viewCtrlParam: CEPaletteCtrl_Param.ViewCtrlParam
) {
    private val rows: List<MultiKeySingleParameterRowWidget>

    /** 行を縦に並べたもの */
    val widget: CWidget

    init {
        // モデルのパラメータの並び順 (見つからないものは末尾)
        val order = model.source.allParameters
        // Parameters missing from the model order get Int.MAX_VALUE and end up last. sortedBy is
        // stable, so these keep their incoming order.
        val parameters = selectedObjectParameters.sortedBy { p -> order.indexOf(p).let { if (it < 0) Int.MAX_VALUE else it } }
        rows = parameters.map { parameter ->
            val objects = model.source.allObjects.filter { it.keyformGridSource.contains(parameter.guid) }
            MultiKeySingleParameterRowWidget(parameter, model, objects)
        }
        widget = CVBox().apply { rows.forEach { +it } }
    }

    fun getRows(): List<MultiKeySingleParameterRowWidget> = rows

    /** どの行でキーの選択が変わっても [f] を呼ぶ */
    fun setOnChange(f: (() -> Unit)?) {
        // This replaces, rather than adds to, the callback each row had; passing null removes it.
        rows.forEach { it.onChange = f }
    }
}
