/*
 * Abstract serializable clip whose subclasses supply a bounding rectangle and the AWT shape to
 * clip with.
 */
package com.telvifen.graphics.filter.concreteFilter.clip

import com.telvifen.graphics3d.type.GRectF
import com.telvifen.serialize.SerializableClass
import java.awt.Shape

@SerializableClass
internal abstract class AClip {
    abstract val bounds: GRectF

    abstract val shape: Shape
}
