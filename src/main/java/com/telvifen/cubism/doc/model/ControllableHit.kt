/*
 * Holds a controllable, an optional point reference and a squared distance that defaults to -1.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.doc.selection.IPointRef

open class ControllableHit(
  val controllable: ACParameterControllable,
  val pointRef: IPointRef? = null,
  val distanceSq: Float = -1f
)
