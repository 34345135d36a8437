package com.telvifen.ui.window

/** A filter of a [FileChooser] (a Swing file filter, such as [ExtensionFileFilter]). */
typealias ChooserFileFilter = javax.swing.filechooser.FileFilter
