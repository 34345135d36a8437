package com.telvifen.cubism.view.context

/** Which colour of a canvas button a colour picker edits. */
enum class ColorModel {
    /**
     * Reordering the entries changes their ordinals.
     */
    BACKGROUND,
    HOVER_BACKGROUND,
    LINE,
}
