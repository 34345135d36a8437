package com.telvifen.cubism.doc.model.deformer.autoface

// Logical face parts used by the auto-face system.
enum class FacePart {
    /**
     * Ordinal order follows declaration; keep it stable if entries are persisted or indexed.
     */
    FACE,
    LEFT_EYE,
    RIGHT_EYE,
    LEFT_BROW,
    RIGHT_BROW,
    LEFT_EAR,
    RIGHT_EAR,
    MOUTH,
    NOSE
}
