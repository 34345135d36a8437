package com.telvifen.graphics

/**
 * An icon image file set on the classpath (res/<path>), looked up at every HiDPI scale.
 */
typealias IconResource = ResolutionImageSet
