/*
 * Captures the alpha-composition and clipping flags of one parts-table row from its source object
 * when it is constructed, so the overlap renderer can read them without touching the model again.
 * Art meshes always report their values. Parts and aliases report them only when they use
 * offscreen rendering, and every other source gets null and false.
 */
package com.telvifen.cubism.view.palette.parts.CPartsTreeTable

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.parts.CPartSource

/**
 * status : parts table
 *
 */
class PartRenderState(private val source: ACParameterControllableSource, model: CModel) {
    /**
     * Null marks a row with no composition to show, and the renderer draws a blank icon for it.
     */
    val alphaComposition: AlphaComposition?
    private val hasClipping: Boolean
    private val invertClippingMask: Boolean
    private val isClipper: Boolean

    init {
        if (source is CArtMeshSource) {
            val castDrawable = source as CArtMeshSource
            alphaComposition = castDrawable.getAlphaComposition()
            hasClipping = castDrawable.getClipGuidList().size > 0
            invertClippingMask = castDrawable.getInvertClippingMask()
            val drawable = model.getDrawable(castDrawable.guid)
            // The clipper flag comes from the model drawable with the same guid; if the model has
            // no such drawable, it is false.
            isClipper = drawable?.isClipper ?: false
        } else if (source is CPartSource) {
            // Without offscreen use, the part's own composition and clip settings are ignored and
            // the defaults below apply.
            if ((source as CPartSource).getUseOffscreen()) {
                val castParts = source as CPartSource
                alphaComposition = castParts.getAlphaComposition()
                hasClipping = castParts.getClipGuidList().size > 0
                invertClippingMask = castParts.getInvertClippingMask()
                isClipper = false
            } else {
                alphaComposition = null
                hasClipping = false
                invertClippingMask = false
                isClipper = false
            }
        } else if (source is CAliasSource) {
            if ((source as CAliasSource).getUseOffscreen()) {
                val castAlias = source as CAliasSource
                alphaComposition = castAlias.getAlphaComposition()
                hasClipping = castAlias.getClipGuidList().size > 0
                invertClippingMask = castAlias.getInvertClippingMask()
                isClipper = false
            } else {
                alphaComposition = null
                hasClipping = false
                invertClippingMask = false
                isClipper = false
            }
        } else {
            // Any other source type, such as a deformer, gets the defaults.
            alphaComposition = null
            hasClipping = false
            invertClippingMask = false
            isClipper = false
        }
    }

}
