/*
 * Callback that receives an IndexPair of a previous and a next index through onChange.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs

interface IndexPairListener {
    fun onChange(value: IndexPair)
}
