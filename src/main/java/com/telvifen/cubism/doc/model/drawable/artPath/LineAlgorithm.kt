package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.serialize.SerializableClass

/**
 * アートパスの制御点を結ぶ曲線の作り方。
 */
@SerializableClass
enum class LineAlgorithm {
    /** 点の間の距離に応じた（向心の）Catmull-Rom 曲線 */
    LCNS,

    /** 一様な Catmull-Rom（Hermite）曲線 */
    SNS
}
