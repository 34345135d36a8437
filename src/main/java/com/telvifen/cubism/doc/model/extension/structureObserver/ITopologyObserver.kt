package com.telvifen.cubism.doc.model.extension.structureObserver

/**
 * アートメッシュのトポロジー（頂点と三角形の構成）が変わるのを知りたいもの（ほかの拡張など）。
 */
interface ITopologyObserver {
    /** 変わる前（いまの構成を覚えるなど） */
    fun topologyWillChange(event: TopologyWillChangeEvent)

    /** 変わった後（覚えた構成から写し直すなど） */
    fun topologyChanged(event: TopologyChangedEvent)
}
