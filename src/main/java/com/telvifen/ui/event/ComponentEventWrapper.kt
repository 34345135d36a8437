/*
 * Holds a ComponentEvent and exposes it unchanged as the public event property.
 */
package com.telvifen.ui.event

import java.awt.event.ComponentEvent

class ComponentEventWrapper(val event: ComponentEvent)
