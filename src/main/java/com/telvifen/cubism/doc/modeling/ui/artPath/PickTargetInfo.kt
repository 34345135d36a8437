package com.telvifen.cubism.doc.modeling.ui.artPath

import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef

/**
 * 処理対象となるArtMeshのIDを格納するクラス
 *
 */
@InspectableClass
class PickTargetInfo {

    /** ライン側の対象ArtMesh id *CUB3-2297* */
    @StringDef(order = 180, name = "##CUB3-2297")
    var lineArtMeshIdNames: String = ""


    /** 領域側の対象ArtMesh id リスト カンマ区切りで並べる *CUB3-2298* */
    @StringDef(order = 190, name = "##CUB3-2298")
    var regionArtMeshIdNames: String = ""
}
