package com.telvifen.core

import java.util.concurrent.CancellationException

/**
 * Checkpoint of long calculations on document data: the work stops there when its thread has been
 * interrupted (cancelled).
 */
object CoreCheck {
    val instance get() = this

    /**
     * Reading the flag does not clear it, so later checks on this thread also stop.
     */
    fun verify() {
        if (Thread.currentThread().isInterrupted) {
            throw CancellationException("cancelled")
        }
    }
}
