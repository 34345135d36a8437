/*
 * A singleton no-argument function that returns true on every call.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

internal object AlwaysEnabled  : () -> Boolean {
    override fun invoke(): Boolean {
        return true
    }
}
