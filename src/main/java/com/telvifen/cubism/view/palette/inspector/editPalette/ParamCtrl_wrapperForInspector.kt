package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef

/**
 * パラメータコントローラのインスペクタ用ラッパー: the name, the select lock and the parameters of
 * a marker of a parameter control track of [sceneSource].
 */
@InspectableClass
class ParamCtrl_wrapperForInspector(
    @HideInInspector val pack: CECompletePack,
    @HideInInspector val sceneSource: CSceneSource,
    @HideInInspector val marker: AParamCtrlMarkerSource,
) {
    /**
     * No undo is recorded here, because this class is not an IInspectorUndoable. The marker is
     * changed and the canvas repainted.
     */
    @StringDef(order = 100)
    var name: String
        get() = marker.name
        set(v) {
            marker.name = v
            pack.repaintCanvas()
        }

    /** 選択ロック */
    @BooleanDef(order = 200)
    var selectLock: Boolean
        get() = marker.isSelectLock
        set(v) {
            // As with the name, a repaint is the only follow-up; nothing else is updated.
            marker.isSelectLock = v
            pack.repaintCanvas()
        }

    /** The IDs of the parameters the marker controls. */
    @StringDef(order = 300, `const` = true)
    val parameters: String
        get() = marker.controlParamIds.joinToString { it.idString }
}
