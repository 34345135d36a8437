package com.telvifen.cubism.doc.modeling.ui.template.merge

import com.telvifen.serialize.SerializableClass

/**
 * ID の追加のタイプ
 *
 * 1. 同じ名前のパラメータが存在する場合にどうするか
 */
@SerializableClass
enum class TemplateIdMergeType {
    /**
     * Replaces the existing parameter with the same name.
     */
    OVERWRITE,  // 上書き
    /**
     * Adds the parameter even when the name already exists.
     */
    ADD,        // 常に追加
}
