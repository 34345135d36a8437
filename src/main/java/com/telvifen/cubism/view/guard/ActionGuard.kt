package com.telvifen.cubism.view.guard

import com.telvifen.cubism.view.check.ViewStateGate

/**
 * The guard of the commands that change the lock of the default keyform: it follows the
 * [ViewStateGate].
 */
object ActionGuard {
    /**
     * The gate is read on every call; nothing is kept here.
     */
    fun defaultKeyformLock(): ViewStateGate.State = ViewStateGate.defaultKeyformLockCheck()

    fun isBlocked(state: ViewStateGate.State): Boolean = ViewStateGate.isBlocked(state)
}
