/*
 * Holds optional keyframe data: curve keyframe, numeric value, 2D point and frame image, each
 * defaulting to null.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CurveKeyframe
import com.telvifen.graphics3d.type.GVector2

data class KeyframeInfo(
  val bezier: CurveKeyframe? = null,
  val value: Double? = null,
  val point: GVector2? = null,
  val frameImage: Any? = null
)
