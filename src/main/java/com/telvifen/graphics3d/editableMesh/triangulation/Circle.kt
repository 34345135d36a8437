/*
 * Holds a circle's center and radius, as returned by GTriangulation.circumcircle.
 */
package com.telvifen.graphics3d.editableMesh.triangulation

import com.telvifen.graphics3d.type.GVector2

class Circle(val center: GVector2, val radius: Float)
