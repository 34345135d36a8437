package com.telvifen.ui.window

/** The same window event as [WindowEvent2]. */
typealias WindowEvent = WindowEvent2
