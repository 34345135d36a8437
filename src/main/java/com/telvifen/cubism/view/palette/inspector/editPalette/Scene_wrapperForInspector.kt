package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef

/**
 * シーンのインスペクタ用ラッパー: what the inspector shows for a scene document with nothing in it
 * selected.
 */
@InspectableClass
class Scene_wrapperForInspector(
    @HideInInspector val pack: CECompletePack,
    @HideInInspector val doc: CSceneDocument,
) {
    /** シーン名 */
    @StringDef(order = 100, `const` = true)
    val sceneName: String
        get() = doc.sceneSource.sceneName
}
