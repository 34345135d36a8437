package com.telvifen.ui.window

/** A window of the toolkit ([CWindow]). */
typealias CWindowBase = CWindow
