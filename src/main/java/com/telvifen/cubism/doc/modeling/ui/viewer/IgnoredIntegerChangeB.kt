/*
 * Integer value listener that accepts every change and leaves all state as it is.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.ui.event.DefaultedValue

internal object IgnoredIntegerChangeB : (DefaultedValue<Int>) -> Unit {
    override fun invoke(value: DefaultedValue<Int>) {
    }
}
