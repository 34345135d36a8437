package com.telvifen.cubism.doc.model.extension.structureObserver

import com.telvifen.cubism.doc.model.CModel

/**
 * 構造が変わった時のイベント
 */
class TopologyChangedEvent(
    /**
     * イベントを発行したモデル
     */
    val model: CModel,
    /**
     * true: 成功した場合, false: 失敗した場合
     */
    private val isSucceeded: Boolean
)
