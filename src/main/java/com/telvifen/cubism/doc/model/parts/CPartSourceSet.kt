/*
 * Holds a model's part sources, the root part among them, as a serializable source set, with a
 * companion helper that reads that list from a model source.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.CSourceSet
import com.telvifen.serialize.SerializableClass

/**
 * モデルのパーツの一覧（ルートパーツを含む）。
 */
@SerializableClass
class CPartSourceSet : CSourceSet<CPartSource>() {
    companion object {
        /** [modelSource] のパーツ */
        fun getPartSources(modelSource: CModelSource): List<CPartSource> = modelSource.partSourceSet.sources
    }
}
