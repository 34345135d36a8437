/*
 * Holds FacePart's parts plus both eyeballs, so ordinals after RIGHT_EYE differ.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

enum class ExtendedFacePart {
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
    NOSE
}
