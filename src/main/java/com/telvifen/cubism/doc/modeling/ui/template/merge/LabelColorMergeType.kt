/*
 * Sources LabelColorMerge.resolve can take a label color from.
 */
package com.telvifen.cubism.doc.modeling.ui.template.merge

enum class LabelColorMergeType {
    USE_SPECIFIED,  // 指定した色を利用する
    USE_TEMPLATE,   // テンプレートのラベルカラーを利用する
    USE_ORIGINAL,   // 元のラベルカラーを利用する
}
