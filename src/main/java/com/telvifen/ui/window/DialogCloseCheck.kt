/*
 * Reports, as a callable Boolean function, whether the caller runs on the event-dispatch thread.
 */
package com.telvifen.ui.window

import com.telvifen.util.UiThreads

internal object DialogCloseCheck: () -> Boolean {
    fun check(): Boolean {
        return UiThreads.isEventDispatchThread
    }

    override fun invoke(): Boolean {
        return check()
    }

}
