/*
 * Exposes only the region-side ID string of a PickTargetInfo to the inspector, with reads and
 * writes passing straight to the wrapped object.
 */
package com.telvifen.cubism.doc.modeling.ui.artPath

import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef

/**
 * PickTargetInfo の領域側の値をインスペクタに表示するための受け皿用クラス
 *
 */
@InspectableClass
class RegionIdWrapper(@property:HideInInspector val pickTargetInfo: PickTargetInfo) {
    @StringDef(order = 180, name = "##CUB3-2298")
    var regionArtMeshIdNames: String
        get() = pickTargetInfo.regionArtMeshIdNames
        set(value) {
            pickTargetInfo.regionArtMeshIdNames = value
        }
}
