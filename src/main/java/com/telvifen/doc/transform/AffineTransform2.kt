/*
 * Applies a CAffine to points as a VectorTransform; the index argument is ignored.
 */
package com.telvifen.doc.transform

import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CAffine

class AffineTransform2 : VectorTransform {
    private var affine: CAffine = CAffine.defaultInstance()

    @Deprecated("fot serialize")
    constructor() : super()

    constructor(affine: CAffine) {
        this.affine = affine
    }

    override fun transform(
        src: GVector2,
        ret: GVector2,
        index: Int
    ): GVector2 {
        // Catches use of the no-argument serialization constructor before an affine is set; this
        // check runs only when assertions are enabled.
        assert(affine !== CAffine.defaultInstance())
        return affine.transform(src, ret)
    }
}
