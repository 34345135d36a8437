package com.telvifen.cubism.view.limit

import app.text.Messages
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.util.UUOption

/**
 * The limit of the parameters an object may be bound to, while the [ViewStateGate] limits apply.
 */
object BindingLimit {
    /** Parameters one object may be bound to while restricted. */
    const val MAX_BINDINGS = 3

    fun isLimitEnabled(): Boolean = ViewStateGate.isLimitEnabled()

    /** Whether [bindings] parameters go over the limit; the user is told when they do. */
    fun isOverLimit(bindings: Int): Boolean {
        // With the limit off, or at most 3 bindings, the answer is false and no message is shown:
        // 3 passes, 4 is over.
        if (!isLimitEnabled() || bindings <= MAX_BINDINGS) return false
        UUOption.showInformationOnFrame(Messages.translate("CUB3-1737"))
        return true
    }
}
