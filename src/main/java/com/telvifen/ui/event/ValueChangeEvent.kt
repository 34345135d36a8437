package com.telvifen.ui.event

/** A value that changed from [oldValue] to [newValue] (a text field's text, for example). */
class ValueChangeEvent<T>(val oldValue: T, val newValue: T)
