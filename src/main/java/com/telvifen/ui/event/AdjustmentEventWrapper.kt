/*
 * Holds an AdjustmentEvent in a private field and offers no members to read it.
 */
package com.telvifen.ui.event

import java.awt.event.AdjustmentEvent

class AdjustmentEventWrapper(private val event: AdjustmentEvent)
