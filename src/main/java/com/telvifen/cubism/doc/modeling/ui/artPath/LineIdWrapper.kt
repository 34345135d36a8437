/*
 * Exposes only the line-side ID string of a PickTargetInfo to the inspector, with reads and writes
 * going straight through, so edits here change the wrapped object.
 */
package com.telvifen.cubism.doc.modeling.ui.artPath

import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef

/**
 * PickTargetInfo のライン側の値をインスペクタに表示するための受け皿用クラス
 */
@InspectableClass
class LineIdWrapper(@property:HideInInspector val pickTargetInfo: PickTargetInfo) {
    /** PickTargetInfo の lineArtMeshIdNames を読み書きする */
    @StringDef(order = 180, name = "##CUB3-2297")
    var lineArtMeshIdNames: String
        get() = pickTargetInfo.lineArtMeshIdNames
        set(value) {
            pickTargetInfo.lineArtMeshIdNames = value
        }
}
