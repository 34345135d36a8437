/*
 * A stateless predicate object that returns true on every call.
 */
package com.telvifen.cubism.appCtrlImpl

internal object AlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
