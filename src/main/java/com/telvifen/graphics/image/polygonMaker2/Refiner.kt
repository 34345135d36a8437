/*
 * refine() reports success; AutoPolygonMaker returns false when its region has no points.
 */
package com.telvifen.graphics.image.polygonMaker2

interface Refiner {
    fun refine(): Boolean
}
