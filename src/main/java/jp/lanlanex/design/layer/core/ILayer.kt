package jp.lanlanex.design.layer.core

import java.awt.geom.AffineTransform

/**
 * A layer of a layered canvas.
 */
interface ILayer {
    /** Where the layer is placed in its parent; null for a layer that is not placed. */
    val layerRef: LayerRef?

    /**
     * Placement of a layer in its parent.
     */
    interface LayerRef {
        /** Maps layer coordinates to the coordinates of the parent */
        val transformToParent: AffineTransform
    }
}
