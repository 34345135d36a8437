package com.telvifen.cubism.doc.animation.movie.effect.attr.value

/**
 * How a curve runs from one key to the next. The type belongs to the key at the start of the
 * segment.
 */
enum class CCurveType {
    /** Straight line between the two key values. */
    LINEAR,

    /** Cubic Bézier through the two keys, shaped by the keys' handles. */
    BEZIER,

    /** Bézier whose handles are worked out from the neighbouring keys, so the curve runs smoothly. */
    SMOOTH,

    /** Holds the first key's value until the next key. */
    STEP,

    /** Takes the next key's value right after the first key. */
    INVERSE_STEP;

    /** Whether the segment is drawn as a Bézier (its handles count). */
    fun isBezier(): Boolean = this == BEZIER || this == SMOOTH

    /**
     * The type of the same segment run backwards: a step holds the other end's value, so the two
     * step types swap.
     */
    fun reversed(): CCurveType = when (this) {
        // A STEP segment read from its end keeps the end's value back to the start, which is an
        // INVERSE_STEP read forwards.
        STEP -> INVERSE_STEP
        INVERSE_STEP -> STEP
        else -> this
    }
}
