package com.telvifen.cubism.appCtrlImpl.ui.copyParamSet

import com.telvifen.serialize.DontObfuscate

import java.util.HashMap

/**
 * クリップボードに保存する「パラメータの値」情報
 */
@DontObfuscate
data class ParamValueInfo(
        // 「パラメータID -> 値」のマップ
        val idMap: HashMap<String, Float> = hashMapOf()
)
