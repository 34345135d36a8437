/*
 * Names the two special parameter kinds by the group name written to model settings.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.serialize.SerializableClass

/**
 * 特別な働きをするパラメータの種類（目パチ・リップシンク）。モデルの設定ファイルにはグループ名として書く。
 */
@SerializableClass
enum class EffectParameterType(val groupName: String) {
    EYE_BLINK("EyeBlink"),
    LIPSYNC("LipSync")
}
