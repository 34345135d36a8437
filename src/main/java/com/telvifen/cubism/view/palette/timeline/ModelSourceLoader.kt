/*
 * Imports a model file through the palette when invoked with a callback, and stores the result in
 * a shared reference cell for the caller to read.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.util.async.ActionCallback
import java.io.File
import kotlin.jvm.internal.Ref

internal class ModelSourceLoader(
  private val loadedModel: Ref.ObjectRef<CMvTrack_Live2DModel_Source?>,
  private val palette: InternalCtrl_TimelinePalette,
  private val file: File,
) : (ActionCallback) -> Unit {
  fun loadModelSource(cb: ActionCallback) {
    // The cell's type allows null, so callers reading element afterwards must handle a null result
    // from the import.
    loadedModel.element = palette.importLive2DModel(file, cb)
  }

  override fun invoke(cb: ActionCallback) {
    loadModelSource(cb)
  }
}
