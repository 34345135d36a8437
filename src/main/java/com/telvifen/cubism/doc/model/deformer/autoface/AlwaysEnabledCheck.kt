/*
 * A singleton no-argument function whose every invocation returns true.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

internal object AlwaysEnabledCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return true
    }

}
