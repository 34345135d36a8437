/*
 * Holds the weight mode and the exponent applied to distances; both start at SIMPLE_CURVE and 0
 * and can only be changed inside the class.
 */
package com.telvifen.cubism.doc.model.affecter.glue.weight

/**
 * 展開時設定格納用クラス
 */
class GlueSettings {

    var mode: GlueMode = GlueMode.SIMPLE_CURVE
        private set
    var power = 0f
        private set

    /**
     * 展開時の重み計算の種類
     */
    enum class GlueMode {
        /**
         * 単純な曲線で補完する
         */
        SIMPLE_CURVE,

        /**
         * 距離で補間する
         */
        DISTANCE
    }
}
