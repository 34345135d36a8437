/*
 * Maps the classifier's output positions to named classes, with fromIndex turning a score position
 * back into a class.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

/**
 * クラス分類のための分類クラス
 *
 * ** 注意事項 **
 *   順序はパーツ分類器の出力順に依存しています。パーツ分類器の作成時の
 *     定義と必ず一致させてください。
 *
 */
enum class PredictionClass(private val index: Int) {
    /**
     * The indices follow declaration order, 0 to 12.
     */
    BACKGROUND(0),
    ARM(1),
    UPPER_BODY(2),
    LOWER_BODY(3),
    HAIR(4),
    FACE(5),
    EYE_BROWS(6),
    EYE(7),
    EYE_BALL(8),
    NOSE(9),
    MOUTH(10),
    EAR(11),
    NECK(12);

    companion object {
        /**
         * The map is built from the explicit indices; any index outside 0 to 12 throws.
         */
        private val indexMap = values().associateBy { it.index }

        /**
         * [index] に対応する [PredictionClass] を返します。対応するクラスが存在しない場合は例外を投げます。
         */
        fun fromIndex(index: Int): PredictionClass {
            return indexMap[index] ?: throw IllegalArgumentException("Invalid PredClass Idx: $index")
        }
    }
}
