package com.telvifen.cubism.doc.animation.movie.effect.attr.value

/**
 * How frames are numbered on screen: from 0 or from 1. Frames are kept from 0 inside; the type
 * only shifts the displayed number.
 */
enum class CFrameIndexType(private val displayOffset: Int) {
    ZERO_INDEX(0),
    /**
     * Display only: add offset() to show a frame, and subtract it when reading a typed frame back.
     */
    ONE_INDEX(1);

    /** What is added to a frame to show it, e.g. 1 for ONE_INDEX, so frame 0 shows as 1. */
    fun offset(): Int = displayOffset
}
