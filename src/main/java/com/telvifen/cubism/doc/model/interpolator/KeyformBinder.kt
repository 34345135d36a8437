/*
 * Ties a source's keyform grid to the model's parameters and detects when any bound parameter
 * value changes. bind must run first: it stores the grid and builds one KeyformBoundParameter per
 * grid binding, found by GUID in the model's parameter set. updateAndCheckChanged then copies each
 * parameter's current value into its entry and reports whether any differed. hasChanged returns
 * true before binding without touching any state, and parameterEntries returns an empty list then,
 * while the gridSource and keyOnParameters getters throw.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.util.log.AppLogger

class KeyformBinder() {
    /**
     * バインドしたキーフォームグリッド
     */
    private var gridSourceOrNull: KeyformGridSource? = null
    var gridSource: KeyformGridSource
        get() = gridSourceOrNull!!
        set(value) {
            gridSourceOrNull = value
        }

    /**
     * パラメータに紐付くキーフォームのパラメータ群
     */
    private var keyOnParametersOrNull: List<KeyformBoundParameter>? = null
    val keyOnParameters: List<KeyformBoundParameter>
        get() = keyOnParametersOrNull!!


    private var initialized = false


    /**
     * パラメータに従うすべてのキーフォームとキーフォームに対するCParameterの関連付けを初期化する
     */
    @Suppress("DuplicatedCode")
    fun bind(model: CModel, source: ACParameterControllableSource) {
        this.gridSource = source.keyformGridSource
        val keyOnParams = mutableListOf<KeyformBoundParameter>()
        for (binding in source.keyformGridSource.keyformBindings) {
            // A GUID missing from the set is logged with the full parameter lists, then the
            // non-null assertion below throws, so bind fails and initialized stays false.
            val param = model.parameterSet[binding.parameterGuid]
            if (param == null) {
                // FIXME デバッグ用
                AppLogger.info("parameter not found : ${binding.parameterGuid} (${binding.parameter.name}) / object : ${source.id} (${source.localName})")
                AppLogger.info("params : " + model.parameterSet.guidMap.values.joinToString())
                AppLogger.info("paramList : " + model.parameterSet.parameters.joinToString())
            }
            keyOnParams.add(KeyformBoundParameter(binding, param!!))
        }
        this.keyOnParametersOrNull = keyOnParams

        initialized = true
    }


    /**
     * 接続するパラメータの値が前回と変わったかどうか調べる。
     */
    fun updateAndCheckChanged(): Boolean {
        assert(initialized)
        // These asserts only run when the JVM has assertions enabled.
        assert(keyOnParameters.size == gridSource.keyformBindings.size)

        var changed = false
        for (keyOnParam in keyOnParameters) {
            // The stored value starts at positive infinity, so the first call reports a change:
            // stored infinity vs 0.5 gives true and stores 0.5, then 0.5 vs 0.5 gives false.
            if (keyOnParam.value != keyOnParam.parameter.value) changed = true
            // Every entry is updated even after a change is found, so all stored values stay in
            // step for the next call.
            keyOnParam.value = keyOnParam.parameter.value
        }
        return changed
    }

    /** バインドしたグリッド */
    fun grid(): KeyformGridSource = gridSource

    /** グリッドの軸と、それを動かすパラメータ */
    fun parameterEntries(): List<ParameterBindingEntry> =
        keyOnParametersOrNull?.map { ParameterBindingEntry(it.binding, it.parameter) } ?: emptyList()

    /** パラメータの値が前回から変わったとき true（未バインドのときも true） */
    fun hasChanged(): Boolean = !initialized || updateAndCheckChanged()
}
