/*
 * Marks a model converted from the older 2.1 format; it holds no state and only supplies the key
 * under which the mark is stored.
 */
package com.telvifen.cubism.doc.model.options.compatibility

import com.telvifen.serialize.SerializableClass

/**
 * 旧形式（2.1）から変換したモデルに付ける印。モデルの追加の設定（CModelSource.modelOptions）に
 * [optionKey] で入れる。
 */
@SerializableClass
class CompatibilityOption_Cubism21to30 {
    companion object {
        private const val OPTION_KEY = "CompatibilityOption_Cubism21to30"

        /** モデルの追加の設定でのキー */
        fun optionKey(): String = OPTION_KEY
    }
}
