package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.InspectableClass

/**
 * モーフターゲットのインスペクタブル (a developer's view of the morph target forms) of the object
 * of [wrap]; each kind of object makes its own UI.
 */
@InspectableClass
abstract class AParameterControllableMorphTargetInspectable(
    open val wrap: ParameterControllable_wrapperForInspector
) : AInspectableObject()
