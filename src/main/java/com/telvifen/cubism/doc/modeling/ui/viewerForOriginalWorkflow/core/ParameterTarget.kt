package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.core

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWSdkModel

/**
 * パラメータの値を読み書きできる相手 (モーション・音声解析の結果を流し込む先)
 */
interface ParameterTarget {
    /** 値を持つモデル */
    fun getModel(): OWSdkModel

    /** [id] のパラメータの今の値 (無いパラメータは 0) */
    fun getParameterValue(id: String): Float

    /** [id] のパラメータに [value] を入れる (無いパラメータは無視) */
    fun setParameter(id: String, value: Float)
}
