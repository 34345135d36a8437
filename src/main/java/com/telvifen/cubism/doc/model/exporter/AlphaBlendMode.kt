package com.telvifen.cubism.doc.model.exporter

/**
 * 書き出したモデルの描画オブジェクトの不透明度の合成のしかた（ブレンドモードの値の 8〜15 ビット）。
 *
 * @property code 書き出すときの値
 */
enum class AlphaBlendMode(val code: Int) {
    /**
     * code is the written value, so existing entries must keep their codes.
     */
    Over(0),
    Atop(1),
    Out(2),
    ConjointOver(3),
    DisjointOver(4);

    companion object {
        /** [code] の合成のしかた（知らない値なら null） */
        fun fromCode(code: Int): AlphaBlendMode? = values().firstOrNull { it.code == code }
    }
}
