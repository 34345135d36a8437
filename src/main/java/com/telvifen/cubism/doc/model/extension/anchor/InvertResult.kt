/*
 * Pairs an s/t position with a GVector2 difference.
 */
package com.telvifen.cubism.doc.model.extension.anchor

import com.telvifen.graphics3d.type.GVector2

internal data class InvertResult(
        val position: StPair,
        val diff: GVector2
)
