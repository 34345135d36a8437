/*
 * For the objects being multi-key edited, collects the keyforms at the keys selected in the key
 * parameter panel. It also derives four value lists from those forms, built once at construction.
 * create does the filtering, and the lists are not rebuilt if the forms change later.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.type.CFloatColor
import com.telvifen.type.CParameterGuid

/**
 * 複数キー編集で選ばれているキーフォームと、その値 (不透明度・描画順・乗算色・スクリーン色) の一覧。
 *
 * @param forms 対象のオブジェクトの、選ばれているキーにあるキーフォーム
 * @param names 対象のオブジェクトの名前を並べたもの
 */
class AtlasResult(val forms: List<ACForm>, val names: String) {

    /**
     * Each list is filled by a collector that wraps it and is passed as the action of
     * forms.forEach, so values follow the order of forms.
     */
    val opacities: List<Float> = ArrayList<Float>().also { list -> forms.forEach(OpacityCollector(list)) }
    val drawOrders: List<Int> = ArrayList<Int>().also { list -> forms.forEach(DrawOrderCollector(list)) }
    val multiplyColors: List<CFloatColor> = ArrayList<CFloatColor>().also { list -> forms.forEach(MultiplyColorCollector(list)) }
    val screenColors: List<CFloatColor> = ArrayList<CFloatColor>().also { list -> forms.forEach(ScreenColorCollector(list)) }

    companion object {
        /**
         * [selected] のキーフォームのうち、どのキーも [panel] で選ばれているもの。
         * パネルに行のないパラメータのキーは選ばれているとみなす。
         */
        fun create(selected: List<ACParameterControllableSource>, panel: KeyParameterPanel): AtlasResult {
            val rows = panel.controller.getRows()
            // Maps each row's parameter to its selected key values. A parameter with no row in the
            // panel gets no entry.
            val selectedKeys: Map<CParameterGuid, List<Float>> = rows.associate { it.parameter.guid to it.keySelector.selectedKeys }
            // A keyform is kept only when every key of its grid position is selected or has no
            // row. For example, with angleX selected at 0 and angleY only at -30, the form at
            // angleX=0, angleY=30 is dropped. mapNotNull skips grid positions without a keyform.
            val forms = selected.flatMap { source ->
                source.keyformGridSource.keyformsOnGrid
                    .filter { onGrid -> onGrid.accessKey.keys.all { key -> selectedKeys[key.parameterGuid]?.contains(key.value) ?: true } }
                    .mapNotNull { source.findKeyForm(it.keyformKey) }
            }
            return AtlasResult(forms, selected.joinToString(", ", transform = LocalNameFormatter))
        }

        /** [selected] のどれかがパラメータにキーを持つとき true */
        fun containsKeyedParameter(selected: List<ACParameterControllableSource>): Boolean =
            selected.any { it.keyformGridSource.keyformBindings.isNotEmpty() }

        /** 編集できるキーのあるオブジェクトが [targets] にあるか */
        fun check(targets: List<ACParameterControllableSource>): Boolean = containsKeyedParameter(targets)
    }
}
