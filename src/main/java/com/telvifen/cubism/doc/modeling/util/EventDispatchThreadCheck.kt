/*
 * Wraps the UI event-dispatch-thread test as a no-argument Boolean function.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.util.UiThreads

internal object EventDispatchThreadCheck : () -> Boolean {
    override fun invoke() = UiThreads.instance.isEventDispatchThread
}
