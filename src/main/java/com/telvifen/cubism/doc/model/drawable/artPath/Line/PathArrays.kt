/*
 * Keeps a line path as flat primitive arrays; isValid checks that all five are set and that the
 * float arrays' lengths imply one shared point count.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line

class PathArrays {
    var points: FloatArray? = null
    var widths: FloatArray? = null
    var corners: IntArray? = null
    var colors: FloatArray? = null
    var alphas: FloatArray? = null
    val isValid: Boolean
        get() {
            points ?: return false
            widths ?: return false
            corners ?: return false
            colors ?: return false
            alphas ?: return false
            val numPoints = points!!.size / 2
            if (numPoints != points!!.size / 2) return false
            // Widths take two floats per point, colors four and alphas one, so 10 points need 20,
            // 40 and 10 entries.
            if (numPoints != widths!!.size / 2) return false
            if (numPoints != colors!!.size / 4) return false
            if (numPoints != alphas!!.size) return false
            return true
        }

    companion object
}
