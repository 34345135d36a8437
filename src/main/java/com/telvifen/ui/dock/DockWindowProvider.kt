package com.telvifen.ui.dock

import com.telvifen.ui.window.CWindow

/**
 * Interface to get DockWindow.
 */
interface DockWindowProvider {
  /**
   * Get DockWindow.
   */
  fun getWindow(): CWindow
}
