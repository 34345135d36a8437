/*
 * Collects matchSettings results: incoming ids lacking a model parameter, and model parameters
 * lacking an incoming row.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor

data class TrackingDataLineMatchResult(
        /** マッチさせようとしたが、マッチ対象が存在しなかったもの */
        val notFindTarget: MutableList<String> = arrayListOf(),
        /** 見つからなかったもの */
        val notFindList: MutableList<String> = arrayListOf()) {
    fun noOp() {
    }
}
