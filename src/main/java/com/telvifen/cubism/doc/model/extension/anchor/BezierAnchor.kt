/*
 * Mutable Bezier anchor: a position plus one control point per compass direction.
 */
package com.telvifen.cubism.doc.model.extension.anchor

import com.telvifen.graphics3d.type.GVector2

internal data class BezierAnchor(
        var position: GVector2,
        var controlN: GVector2,
        var controlS: GVector2,
        var controlW: GVector2,
        var controlE: GVector2,
)
