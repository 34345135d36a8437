/*
 * Pairs one key on a parameter with its interpolation weight, both read-only.
 */
package com.telvifen.cubism.doc.model.interpolator.weights

import com.telvifen.cubism.doc.model.interpolator.KeyOnParameter

class KeyWeight(key: KeyOnParameter,weight:Float) {
    val key = key
    val weight = weight
}
