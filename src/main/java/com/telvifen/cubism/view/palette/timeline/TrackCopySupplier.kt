/*
 * Supplier that returns a new deep copy of the held track source on each call, always with the
 * same copy parameters.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source

internal class TrackCopySupplier(
  private val createCopy: ICMvTrack_Source,
  private val copyContext: CopyParam,
) : () -> ICMvTrack_Source {
  override fun invoke(): ICMvTrack_Source = createCopy.deepCopy(copyContext) as ICMvTrack_Source
}
