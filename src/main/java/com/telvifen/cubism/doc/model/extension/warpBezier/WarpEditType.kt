package com.telvifen.cubism.doc.model.extension.warpBezier

import com.telvifen.serialize.SerializableClass

/**
 * ワープデフォーマの格子の編集のしかた。
 */
@SerializableClass
enum class WarpEditType {
    /** 格子点の相対的な位置を保って動かす（Bezier の格子で編集する） */
    KEEP_RELATION,

    /** 格子点をひとつずつ動かす */
    INDIVIDUAL
}
