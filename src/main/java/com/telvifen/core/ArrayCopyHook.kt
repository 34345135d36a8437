package com.telvifen.core

import java.util.concurrent.CancellationException

/**
 * Checkpoint called before the large array copies of a mesh edit: the edit stops there when its
 * thread has been interrupted (cancelled).
 */
object ArrayCopyHook {
    val instance get() = this

    /**
     * Only reads the interrupt flag and leaves it set, so every later checkpoint on this thread
     * stops too.
     */
    fun beforeCopy() {
        if (Thread.currentThread().isInterrupted) {
            throw CancellationException("cancelled before array copy")
        }
    }
}
