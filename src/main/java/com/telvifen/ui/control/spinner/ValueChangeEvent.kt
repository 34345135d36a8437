/*
 * An AWTEvent subclass that carries only its source and a fixed id.
 */
package com.telvifen.ui.control.spinner

import java.awt.AWTEvent

class ValueChangeEvent(source: Any) : AWTEvent(source, 2000)
