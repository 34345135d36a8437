package com.telvifen.cubism.doc.model.motionSync

/**
 * MATCHED is the only constant that means no problem; the others each name one kind of mismatch.
 */
enum class ConsistencyType {
    MATCHED,                        //一致
    ANALYSIS_TYPE_NOT_MATCHED,      //分析方式が異なる
    MAPPING_NUMBER_NOT_MATCHED,     //マッピング数が一致しない
    MAPPING_INPUT_NOT_MATCHED,      //マッピングのInputが一致しない
    MAPPING_OUTPUT_NOT_MATCHED,     //マッピングのOutputが一致しない
    MAPPING_DETAIL_NOT_MATCHED,     //マッピング詳細が一致しない
    MAPPING_EMPTY_PARAMETER,        //マッピング対象のパラメータが空
    BLEND_RATIO_INCORRECT,          //Blend Ratioの値が範囲外
    SMOOTH_AMOUNT_INCORRECT,        //Smooth Amountの値が範囲外
    SAMPLE_RATE_INCORRECT;          //Sample Rateの値に問題がある
}
