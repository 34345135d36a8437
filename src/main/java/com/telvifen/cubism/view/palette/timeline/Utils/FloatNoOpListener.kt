/*
 * Listener for defaulted float values that ignores every event it receives.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.ui.event.DefaultedValue

internal object FloatNoOpListener : Function1<DefaultedValue<Float>, Unit> {
  override fun invoke(it: DefaultedValue<Float>) {}
}
