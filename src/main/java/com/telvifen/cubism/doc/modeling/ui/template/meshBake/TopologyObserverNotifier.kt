/*
 * Relays topology change events to the first topology observer extension found on each wrapped art
 * mesh source. All events carry the model taken from the first wrapper. Callers invoke
 * fireWillChange before editing the meshes and fireChanged afterwards.
 */
package com.telvifen.cubism.doc.modeling.ui.template.meshBake

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.extension.structureObserver.CTopologyObserverExtension
import com.telvifen.cubism.doc.modeling.ui.template.ArtMeshWrapper

internal class TopologyObserverNotifier private constructor(
    private val observers: Iterable<CTopologyObserverExtension>,
    private val model: CModel
) {

    companion object {
        /**
         * Returns null for an empty list; sources without an observer are dropped, so the notifier
         * may hold no observers at all.
         */
        fun create(wrappers: List<ArtMeshWrapper>): TopologyObserverNotifier? {
            if (wrappers.isEmpty()) {
                return null
            }
            val model = wrappers.first().model.model
            val observers = wrappers.mapNotNull { wrapper ->
                val source = wrapper.source
                source.extensions
                    .filterIsInstance<CTopologyObserverExtension>()
                    .firstOrNull()
            }
            return TopologyObserverNotifier(observers, model)
        }
    }

    fun fireWillChange() {
        for (extension in observers) {
            extension.fireTopologyWillChange(model)
        }
    }

    fun fireChanged() {
        for (extension in observers) {
            // Every observer receives the same model together with a fixed true flag.
            extension.fireTopologyChanged(model, true)
        }
    }
}
