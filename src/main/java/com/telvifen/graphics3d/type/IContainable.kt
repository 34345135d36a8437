/*
 * Point-containment contract: implementers supply the float version, and the GVector2 overload and
 * the in operator delegate to it.
 */
package com.telvifen.graphics3d.type

import com.telvifen.serialize.SerializableClass

@SerializableClass
interface IContainable {
  operator fun contains(p: GVector2): Boolean
  {
    return contains(p.x, p.y)
  }

  fun contains(
    x: Float,
    y: Float
  ): Boolean

}
