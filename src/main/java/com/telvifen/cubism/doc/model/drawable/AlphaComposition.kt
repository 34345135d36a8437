package com.telvifen.cubism.doc.model.drawable

import com.telvifen.serialize.SerializableClass

/**
 * 不透明度の合成のしかた。OVER が通常の重ね方。
 */
@SerializableClass
enum class AlphaComposition {
    OVER,
    ATOP,
    OUT,
    CONJOINT,
    /**
     * displayName lowercases and then capitalizes the first letter, so DISJOINT shows as
     * "Disjoint".
     */
    DISJOINT;

    /** The name shown for the composition ("Atop", "Out" ...). */
    fun displayName(): String = name.lowercase().replaceFirstChar { it.uppercase() }
}
