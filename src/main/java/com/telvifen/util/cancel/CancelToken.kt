/*
 * Defines a polled cancellation check whose throwIfCancelled turns a set flag into
 * CancelledException; DEFAULT, also returned by Default.create, keeps its flag private and
 * starting at false, and nothing here ever sets it.
 */
package com.telvifen.util.cancel

import jp.lanlanex.framework.exception.CancelledException

interface CancelToken {

    fun isCancelled(): Boolean

    /**
     * @throws CancelledException
     */
    fun throwIfCancelled() {
        if (isCancelled()) {
            throw CancelledException()
        }
    }

    companion object {
        // not cancellable
        val DEFAULT: CancelToken = object : CancelToken {
            private var cancel = false
            override fun isCancelled(): Boolean {
                return cancel
            }
        }
    }

    /** Hands out the token that is never cancelled. */
    object Default {
        fun create(): CancelToken = DEFAULT
    }
}
