/*
 * Immutable pair of a previous and a next index, the value handed to IndexPairListener.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs

class IndexPair(prev: Int, next: Int) {
    val prev = prev
    val next = next
}
