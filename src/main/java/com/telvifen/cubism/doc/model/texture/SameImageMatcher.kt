package com.telvifen.cubism.doc.model.texture

/**
 * A predicate that matches any wrapper whose image equals the given wrapper's image, by equals.
 */
private class SameImageMatcher constructor(val image: LayeredImageWrapper) : (LayeredImageWrapper) -> Boolean {
  override fun invoke(other: LayeredImageWrapper): Boolean {
    return other.image == image.image
  }

}
