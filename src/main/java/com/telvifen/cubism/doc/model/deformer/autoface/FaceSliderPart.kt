package com.telvifen.cubism.doc.model.deformer.autoface

/**
 * 面部部位的分类。
 */
enum class FaceSliderPart {
    /**
     * The entry order is the order in which the dialog lists the sliders.
     */
    FACE,
    EYE,
    BROW,
    EAR,
    MOUTH,
    /**
     * NOSE_MINUS and NOSE_PLUS are separate entries for one part.
     */
    NOSE_MINUS,
    NOSE_PLUS
}
