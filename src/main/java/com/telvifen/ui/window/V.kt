package com.telvifen.ui.window

/** A [CWindow] (the name some callers use for the main window). */
typealias V = CWindow
