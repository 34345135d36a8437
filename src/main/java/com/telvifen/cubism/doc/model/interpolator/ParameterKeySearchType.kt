package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.serialize.SerializableClass

/**
 * パラメーターが持つキーバインディングを検索する際の種類を表す
 */
@SerializableClass
enum class ParameterKeySearchType
{
    /// 完全一致タイプ(epsilon近似も完全一致)
    EQUAL,

    /// 自分以下のもっとも近い値を探す
    LESS_OR_EQUAL,

    /// もっとも近い点を探す
    NEAREST
}
