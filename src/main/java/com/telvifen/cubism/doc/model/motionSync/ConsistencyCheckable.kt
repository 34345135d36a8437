package com.telvifen.cubism.doc.model.motionSync

/**
 * The default does nothing, so an implementation must override it to check anything.
 */
interface ConsistencyCheckable {
    // Does nothing unless an implementation overrides it.
    fun checkConsistency() {}
}
