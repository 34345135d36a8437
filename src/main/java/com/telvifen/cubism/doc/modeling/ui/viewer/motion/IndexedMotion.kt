/*
 * Contract for motions that store an index and test frame numbers.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.motion

interface IndexedMotion {

    fun setIndex(index: Int)
    fun matches(frame: Int): Boolean
}
