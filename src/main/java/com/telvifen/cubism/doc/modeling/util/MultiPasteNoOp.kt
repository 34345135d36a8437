/*
 * A function object that does nothing when invoked and serves as an empty no-argument callback.
 */
package com.telvifen.cubism.doc.modeling.util

private object MultiPasteNoOp : () -> Unit {
    override fun invoke() = Unit
}
