/*
 * Lists the parts that the automatic deformer can target.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

/**
 * 自動デフォーマがサポートする対象 Part
 */
enum class AutoDeformerPart {
    FACE,
    LEFT_EYE,
    RIGHT_EYE,
    LEFT_EYE_BALL,
    RIGHT_EYE_BALL,
    LEFT_BROW,
    RIGHT_BROW,
    LEFT_EAR,
    RIGHT_EAR,
    MOUTH,
    NOSE,
}
