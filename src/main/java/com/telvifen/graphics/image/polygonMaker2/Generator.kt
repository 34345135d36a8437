/*
 * PolygonMakerFactory2 returns implementations, such as PolygonCleaner, that callers run through
 * generate().
 */
package com.telvifen.graphics.image.polygonMaker2

interface Generator {
    fun generate()
}
