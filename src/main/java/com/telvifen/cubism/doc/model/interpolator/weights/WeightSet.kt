/*
 * Holds the KeyWeight entries passed as vararg arguments, in argument order.
 */
package com.telvifen.cubism.doc.model.interpolator.weights

class WeightSet(vararg weights: KeyWeight) {
    /**
     * パラメータ値に該当するキーと、そのウェイトのペアたち
     */
    val weights = weights
}
