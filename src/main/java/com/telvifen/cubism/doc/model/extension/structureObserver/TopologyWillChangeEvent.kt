/*
 * Event carrying the model that is about to change its topology.
 */
package com.telvifen.cubism.doc.model.extension.structureObserver

import com.telvifen.cubism.doc.model.CModel

class TopologyWillChangeEvent(
    /**
     * イベントを発行したモデル
     */
    private val model: CModel
)
