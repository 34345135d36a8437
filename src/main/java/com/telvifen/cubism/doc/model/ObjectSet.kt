package com.telvifen.cubism.doc.model

import com.telvifen.serialize.IXmlSerializable

/**
 * モデルが持つオブジェクトの集まり（パラメータ・グループ・パーツ…）。読み込みの後、持ち主に
 * [setup] で結ばれ、引き当て用の表を [updateMap] で作り直す。
 */
interface ObjectSet<Owner> : IXmlSerializable {
    /** 持ち主に結ぶ（要素も持ち主に結ぶ） */
    fun setup(owner: Owner)

    /** GUID などから要素を引く表を作り直す */
    fun updateMap()
}
