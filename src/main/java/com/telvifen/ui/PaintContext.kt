package com.telvifen.ui

/**
 * The painter handed to paint callbacks, under the name some of them declare.
 */
typealias PaintContext = CPainter
