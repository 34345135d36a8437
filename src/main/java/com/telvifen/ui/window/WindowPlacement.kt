package com.telvifen.ui.window

/** Shows windows at the bounds kept under a key ([WindowShowHelper]). */
typealias WindowPlacement = WindowShowHelper
