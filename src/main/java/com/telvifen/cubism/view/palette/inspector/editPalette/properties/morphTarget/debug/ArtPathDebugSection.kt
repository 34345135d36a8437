/*
 * Debug section for art path keyforms; it keeps the typed art path form provider and calls
 * addLabel when constructed.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm

/**
 * ArtPath Debug
 * @param kind キーフォーム種別
 */
internal class ArtPathDebugSection(
  kind: KeyformType,
  provider: () -> CArtPathForm?,
) : DrawableFormInspectable<CArtPathForm>(kind, provider) {
  override val formProvider = provider

  init {
    addLabel()
  }
}
