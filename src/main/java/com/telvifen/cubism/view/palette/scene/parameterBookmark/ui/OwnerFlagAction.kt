/*
 * Wraps a shared boolean reference as a callable that, each time it runs, passes the flag's
 * current value to the panel owner's onFlagChanged.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.ui

import kotlin.jvm.internal.Ref

private class OwnerFlagAction(
    val panel: ParameterBookmarkRowPanel,
    private val flag: Ref.BooleanRef,
) : () -> Unit {
    fun updateOwner() {
        panel.owner.onFlagChanged(flag.element)
    }

    override fun invoke() = updateOwner()
}
