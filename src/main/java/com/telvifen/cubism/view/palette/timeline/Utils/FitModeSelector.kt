/*
 * Checks the proportion, cut and normal radio buttons in that order, stores the matching FitMode
 * in the shared modeRef, then passes the attributes and that reference to
 * SelectedAttrManager.applyFit.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.timeline.Utils.SelectedAttrManager.FitMode
import com.telvifen.ui.control.CRadioButton
import kotlin.jvm.internal.Ref

internal class FitModeSelector(
  val proportionButton: CRadioButton,
  val modeRef: Ref.ObjectRef<FitMode>,
  val cutButton: CRadioButton,
  val normalButton: CRadioButton,
  val attrs: List<ICMvAttr>
) : Function0<Unit> {
  override fun invoke() {
    if (proportionButton.isSelected) {
      modeRef.element = FitMode.FIT_RANGE_PROPORTION
    } else if (cutButton.isSelected) {
      modeRef.element = FitMode.FIT_RANGE_CUT
    } else if (normalButton.isSelected) {
      modeRef.element = FitMode.NORMAL
    }
    // If no button is selected, modeRef keeps its earlier value and applyFit still runs.
    SelectedAttrManager.applyFit(attrs, modeRef)
  }
}
