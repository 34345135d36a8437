/*
 * Debug section for warp deformer keyforms; it keeps the typed provider as formProvider and calls
 * addLabel when constructed.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm

/**
 * Warp Deformer Debug
 * @param kind キーフォーム種別
 */
internal class WarpDeformerDebugSection(
  kind: KeyformType,
  provider: () -> CWarpDeformerForm?,
) : DeformerFormInspectable<CWarpDeformerForm>(kind, provider) {
  override val formProvider = provider

  init {
    addLabel()
  }
}
