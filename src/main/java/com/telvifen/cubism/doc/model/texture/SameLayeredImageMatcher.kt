package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.resources.CLayeredImage

/**
 * A predicate that matches any wrapper whose wrapped image equals the given layered image,
 * compared with `==`, which calls equals.
 */
private class SameLayeredImageMatcher constructor(val image: CLayeredImage) : (LayeredImageWrapper) -> Boolean {
  override fun invoke(other: LayeredImageWrapper): Boolean {
    return other.image == image
  }

}
