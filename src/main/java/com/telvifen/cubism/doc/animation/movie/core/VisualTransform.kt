/*
 * Splits a 2D affine transform into position, percent scale, shear, rotation and anchor values,
 * and formats them as one debug line. The no-argument constructor gives 100% scale with every
 * other value zero. The CAffine constructor fills the values from the decomposed matrix and keeps
 * the source matrix reference. Anchor is never set by either constructor, so it stays at zero.
 */
package com.telvifen.cubism.doc.animation.movie.core

import com.telvifen.type.CAffine
import com.telvifen.util.MathUtil
import jp.lanlanex.util.AffineUtil

import java.awt.geom.AffineTransform

class VisualTransform {
    private var positionX: Double = 0.0
    private var positionY: Double = 0.0
    var scaleX: Double = 0.0
    var scaleY: Double = 0.0
    private var anchorX: Double = 0.0
    private var anchorY: Double = 0.0
    var rotation: Double = 0.0
        private set
    private var shear: Double = 0.0
    private var sourceAffine: CAffine? = null
    
    constructor() {
        this.scaleX = 100.0
        this.scaleY = 100.0
    }
    
    constructor(affineTransform: CAffine) {
        this.scaleX = 100.0
        this.scaleY = 100.0
        // [scaleX, scaleY, shear, rotation, translateX, translateY]
        val doubles: DoubleArray = AffineUtil.decompose(affineTransform as AffineTransform, null)
        // A decomposed factor of 1.0 is stored as 100.0, so scale is held as a percentage.
        this.scaleX = doubles[0] * 100.0
        this.scaleY = doubles[1] * 100.0
        this.shear = doubles[2]
        // Rotation is scaled by RAD_TO_DEG to get degrees, so a decomposed value of π/2 is stored
        // as 90.
        this.rotation = doubles[3] * MathUtil.RAD_TO_DEG
        this.positionX = doubles[4]
        this.positionY = doubles[5]
        // Keeps the original matrix object, not a copy.
        this.sourceAffine = affineTransform
    }
    
    override fun toString(): String {
        // The %5.0f fields round to whole numbers, so a scale of 99.6 prints as " 100".
        val format: String = "p( %5.1f ,%5.1f ) scale( %5.0f ,%5.0f ) Q( %5.0f ) , Shear( %5.0f ) anchor( %5.0f ,%5.0f ) \t\t\t@@CVisualHandler\n"
        val arrayOfObject: Array<Any> = arrayOf<Any>(
            java.lang.Double.valueOf(this.positionX), 
            java.lang.Double.valueOf(this.positionY), 
            java.lang.Double.valueOf(this.scaleX), 
            java.lang.Double.valueOf(this.scaleY), 
            java.lang.Double.valueOf(this.rotation), 
            java.lang.Double.valueOf(this.shear), 
            java.lang.Double.valueOf(this.anchorX), 
            java.lang.Double.valueOf(this.anchorY)
        )
        val str: String = java.lang.String.format(format, *arrayOfObject)
        return str
    }

    companion object
}
