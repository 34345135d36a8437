/*
 * Chooses a label color for a template merge, from the original, from the template or from a fixed
 * specified color, according to mergeType. The companion object persists the setting in UUConfig
 * as three keys under a caller-given prefix: the merge type, the specified color's ARGB value and
 * the specified color's label type. load reads back the same keys, falling back key by key to a
 * default, and rebuilds a new CLabelColor.
 */
package com.telvifen.cubism.doc.modeling.ui.template.merge

import com.telvifen.cubism.doc.model.CLabelColor
import com.telvifen.cubism.doc.model.CLabelColorType
import com.telvifen.type.CColor
import com.telvifen.util.UUConfig

/**
 * ラベルカラーの設定
 */
class LabelColorMerge(
    val mergeType: LabelColorMergeType,
    // ラベルカラーを指定する場合の値
    val specifiedColor: CLabelColor,
) {

    /**
     * ラベルカラーを選ぶ
     */
    fun resolve(
        templateColor: CLabelColor,
        originalColor: CLabelColor? = null,
    ) = when (mergeType) {
        // This branch returns null when the caller gave no original color, so the result type is
        // nullable.
        LabelColorMergeType.USE_ORIGINAL -> originalColor
        LabelColorMergeType.USE_TEMPLATE -> templateColor
        LabelColorMergeType.USE_SPECIFIED -> specifiedColor
    }

    /**
     * ラベルカラーの設定を保存復元するためのモジュール
     */
    companion object LabelColorMergeStore {
        /**
         * [LabelColorMerge] を保存する
         *
         * @param prefix 保存先のプレフィックス
         * @param labelColorMerge 保存するデータ
         */
        fun save(prefix: String, labelColorMerge: LabelColorMerge) {
            // ラベルカラーのマージ方法
            UUConfig.instance.set(
                "${prefix}.labelColorMergeType",
                labelColorMerge.mergeType
            )
            // 指定色のラベルカラー
            UUConfig.instance.set(
                "${prefix}.specifiedLabelColor.customizedColor.argb",
                labelColorMerge.specifiedColor.customizedColor.argb
            )
            // The label type is stored as its own key beside the color value, and load reads both
            // back into a fresh CLabelColor.
            UUConfig.instance.set(
                "${prefix}.specifiedLabelColor.labelType",
                labelColorMerge.specifiedColor.labelType
            )
        }

        /**
         * [LabelColorMerge] を復元する
         *
         * @param prefix 復元元のプレフィックス
         * @param defaultValue 復元に失敗した場合に使う値
         */
        fun load(prefix: String, defaultValue: LabelColorMerge) : LabelColorMerge {
            // Each key falls back to its own default, so a store that holds only some of the keys
            // gives a mix of stored values and defaults.
            val labelColorMergeType: LabelColorMergeType =
                UUConfig.instance.get(
                    "$prefix.labelColorMergeType",
                    defaultValue.mergeType
                )
            val labelColorColor: Int =
                UUConfig.instance.get(
                    "$prefix.specifiedLabelColor.customizedColor.argb",
                    defaultValue.specifiedColor.customizedColor.argb
                )
            val labelColorType: CLabelColorType =
                UUConfig.instance.get(
                    "$prefix.specifiedLabelColor.labelType",
                    defaultValue.specifiedColor.labelType
                )
            // 値の生成
            return CLabelColor().also {
                // The stored ARGB integer is wrapped in a new CColor with the second argument
                // false, and the default's CColor object is not reused.
                it.customizedColor = CColor(labelColorColor, false)
                it.labelType = labelColorType
            }.let { LabelColorMerge(labelColorMergeType, it) }
        }
    }
}
