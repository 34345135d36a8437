package com.telvifen.cubism.doc.model.interpolator

/**
 * フォームの重み
 */
class WeightedKeyform(val keyform: KeyformOnGrid, val weight: Float) {
}
