package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.serialize.SerializableClass

/**
 * ブラシのテクスチャを線に沿わせる方法。
 */
@SerializableClass
enum class CArtPathDrawingCurveType {
    /** 両端に入り・抜きの部分を持ち、中を繰り返す */
    TIP_USE,

    /** 画像を線に沿ってそのまま繰り返す */
    SPRITE,

    /** テクスチャ座標をブラシの設定どおりに使う */
    UV_MANAGED
}
