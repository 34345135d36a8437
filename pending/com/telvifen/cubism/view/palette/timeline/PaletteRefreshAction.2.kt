package com.telvifen.cubism.view.palette.timeline

import java.io.File

internal class PaletteRefreshAction(
  private val palette: InternalCtrl_TimelinePalette,
  private val files: List<File>,
  private val items: List<Any>,
) : () -> Unit {
  /**
   * Exposed so callers can apply the list update directly without going through invoke.
   */
  fun applyChanges() {
    InternalCtrl_TimelinePalette.updateLists(palette, files, items)
  }

  override fun invoke() {
    applyChanges()
  }
}
