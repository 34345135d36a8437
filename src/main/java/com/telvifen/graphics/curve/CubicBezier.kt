/*
 * Stores a cubic Bézier's end and control points; sampleAt evaluates only the y component.
 */
package com.telvifen.graphics.curve

/**
 * ３次ベジェ曲線元データ（コントロールポイントとしての生データ）
 */
class CubicBezier {
    var x1 = 0.0
        private set
    var y1 = 0.0
        private set
    var ctrlX1 = 0.0
        private set
    var ctrlY1 = 0.0
        private set
    var ctrlX2 = 0.0
        private set
    var ctrlY2 = 0.0
        private set
    var x2 = 0.0
        private set
    /**
     * Private with no getter, so y2 is read only by sampleAt.
     */
    private var y2 = 0.0


    constructor()

    constructor(
        x1: Double, y1: Double,
        ctrlX1: Double, ctrlY1: Double,
        ctrlX2: Double, ctrlY2: Double,
        x2: Double, y2: Double
    ) {
        this.x1 = x1
        this.y1 = y1

        this.ctrlX1 = ctrlX1
        this.ctrlY1 = ctrlY1

        this.ctrlX2 = ctrlX2
        this.ctrlY2 = ctrlY2

        this.x2 = x2
        this.y2 = y2
    }

    /**
     * Bernstein form on the four y values: t = 0 gives y1, t = 1 gives y2, and t = 0.5 weights
     * them 1/8, 3/8, 3/8, 1/8.
     */
    fun sampleAt(t: Double): Double {
        val t2 = t * t
        val mt2 = (1 - t) * (1 - t)
        return mt2 * (1 - t) * y1 +
                3 * mt2 * t * ctrlY1 +
                3 * (1 - t) * t2 * ctrlY2 +
                t2 * t * y2
    }

    companion object {
    }
}
