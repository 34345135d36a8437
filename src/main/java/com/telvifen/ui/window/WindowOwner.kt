package com.telvifen.ui.window

/** The window that owns a dialog (a [CWindow]). */
typealias WindowOwner = CWindow
