/*
 * Holds the four corner anchors of a Bezier patch.
 */
package com.telvifen.cubism.doc.model.extension.anchor

internal data class AnchorCorners(
        val nw: BezierAnchor,
        val ne: BezierAnchor,
        val sw: BezierAnchor,
        val se: BezierAnchor
)
