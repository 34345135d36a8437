package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.doc.model.morphTarget.KeyformMorphTargetSet
import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector

/**
 * Whether the morph targets keep the object of [wrap] from being edited now: in the view of its
 * pack, on its current keyform, with the parameters of its model.
 */
fun KeyformMorphTargetSet.isExtraEditLimited(wrap: ParameterControllable_wrapperForInspector): Boolean =
    isExtraEditLimited(wrap.pack.currentViewContext, wrap.obj.currentKeyform, wrap.obj.model.parameterSet.parameters)
