/*
 * Debug section for art mesh keyforms; it keeps the typed form provider and calls addLabel once it
 * is constructed.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm

/**
 * ArtMesh Debug
 * @param kind キーフォーム種別
 */
internal class ArtMeshDebugSection(
  kind: KeyformType,
  provider: () -> CArtMeshForm?,
) : DrawableFormInspectable<CArtMeshForm>(kind, provider) {
  override val formProvider = provider

  init {
    addLabel()
  }
}
