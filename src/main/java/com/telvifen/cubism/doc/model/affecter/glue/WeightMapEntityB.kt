/*
 * Builds a new GSimpleMeshEntity on every call, named weightMapEntityB and using
 * BlendCompatibility's default blend.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity

private class WeightMapEntityB : (() -> GSimpleMeshEntity) {
    override fun invoke(): GSimpleMeshEntity = GSimpleMeshEntity("weightMapEntityB", BlendCompatibility.defaultBlend())
}
