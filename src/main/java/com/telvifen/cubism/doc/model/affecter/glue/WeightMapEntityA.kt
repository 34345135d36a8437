/*
 * Builds a new GSimpleMeshEntity on every call, named weightMapEntityA and using
 * BlendCompatibility's default blend.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity

private class WeightMapEntityA : (() -> GSimpleMeshEntity) {
    override fun invoke(): GSimpleMeshEntity = GSimpleMeshEntity("weightMapEntityA", BlendCompatibility.defaultBlend())
}
