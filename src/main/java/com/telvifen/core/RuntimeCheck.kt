package com.telvifen.core

import java.util.concurrent.CancellationException

/**
 * Checkpoint at the start of image processing steps: the work stops there when its thread has
 * been interrupted (cancelled).
 */
object RuntimeCheck {
    val instance get() = this

    /**
     * The interrupt flag stays set, so the following checkpoints on this thread stop too.
     */
    fun check() {
        if (Thread.currentThread().isInterrupted) {
            throw CancellationException("cancelled")
        }
    }
}
