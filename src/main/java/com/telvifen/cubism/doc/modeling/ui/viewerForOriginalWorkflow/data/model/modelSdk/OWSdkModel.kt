/*
 * Gives ID-based access to the runtime model. Parameter values are read and written on the
 * runtime's parameter views through an ID index. Part opacities are kept in a local array seeded
 * from the runtime at construction. Both setters clamp their values and ignore unknown IDs.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.core.ParameterTarget
import com.telvifen.sdk.cubism.core.CubismModel
import com.telvifen.sdk.cubism.core.CubismParameterView

/**
 * ネイティブランタイムが読み込んだモデルと、ビューアで動かすパラメータ (値はランタイムのモデルが持つ)・パーツ不透明度の値。
 */
class OWSdkModel(val model: CubismModel) : ParameterTarget {
    val parameterViews: List<CubismParameterView> = model.parameterViews.toList()

    /**
     * If IDs repeat, the last index wins.
     */
    private val parameterIndex: Map<String, Int> = parameterViews.withIndex().associate { it.value.id to it.index }

    private val partIds: List<String> = model.partViews.map { it.id }

    /**
     * Local copy: setPartOpacity writes only to this array.
     */
    private val partOpacities = FloatArray(partIds.size) { model.partViews[it].opacity }

    /** モーションをフェードなしで切り替える (最短) */
    var isShortestMode: Boolean = false
        private set

    fun setShortestMode(shortest: Boolean) {
        isShortestMode = shortest
    }

    fun findParameterView(id: String): CubismParameterView? = parameterIndex[id]?.let { parameterViews[it] }

    override fun getModel(): OWSdkModel = this

    override fun getParameterValue(id: String): Float = findParameterView(id)?.value ?: 0f

    /** 範囲 (最小..最大) に収めて入れる。無いパラメータは無視 */
    override fun setParameter(id: String, value: Float) {
        val view = findParameterView(id) ?: return
        // For example, 1.5 into a range of -1..1 stores 1.
        view.value = value.coerceIn(view.minimumValue, view.maximumValue)
    }

    /** 全パラメータを既定値に戻す */
    fun resetParameters() {
        for (view in parameterViews) view.value = view.defaultValue
    }

    /**
     * Unknown parts read as 0. The lookup is linear in the number of parts.
     */
    fun getPartOpacity(id: String): Float = partIds.indexOf(id).takeIf { it >= 0 }?.let { partOpacities[it] } ?: 0f

    fun setPartOpacity(id: String, opacity: Float) {
        val i = partIds.indexOf(id)
        // Opacity is clamped to 0..1, so -0.2 stores 0.
        if (i >= 0) partOpacities[i] = opacity.coerceIn(0f, 1f)
    }
}
