/*
 * Listener that refreshes whichever inspector value it is given on each border event; the
 * companion holds one shared instance.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.InspectorValue
import com.telvifen.ui.border.CBorder

internal class BorderRefreshListener : (InspectorValue<CBorder>)->Unit {
    override fun invoke(inspectorValue: InspectorValue<CBorder>){onBorderEvent(inspectorValue)}

    fun onBorderEvent(inspectorValue: InspectorValue<CBorder>) {
        inspectorValue.refresh()
    }

    companion object {
        val INSTANCE = BorderRefreshListener()
    }
}
