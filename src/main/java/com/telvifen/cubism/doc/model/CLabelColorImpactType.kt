package com.telvifen.cubism.doc.model

import com.telvifen.serialize.SerializableClass

/**
 * 親パーツのラベル色を子に付けるときに、子に混ぜる親の色の強さ。
 *
 * @property percent 混ぜる割合（[CUSTOM] は PartsColorSettings.impactToChildren を使う）
 */
@SerializableClass
enum class CLabelColorImpactType(val percent: Int) {
    /**
     * The order is used as declared, so a serialized value may rely on it.
     */
    ZERO(0),
    LOW(15),
    MIDDLE(25),
    HIGH(50),
    /**
     * CUSTOM carries no percent of its own.
     */
    CUSTOM(-1)
}
