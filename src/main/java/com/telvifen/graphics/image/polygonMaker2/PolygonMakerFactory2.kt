/*
 * Wraps the mesh editor in a PolygonBridge and returns PolygonMeshGenerator for a region already
 * marked checked, otherwise a PolygonCleaner reporting to progress.
 */
package com.telvifen.graphics.image.polygonMaker2

import jp.lanlanex.framework.progress.Progress

object PolygonMakerFactory2 {

    fun create(
        meshEditor: MeshEditor,
        index: Int,
        progress: Progress
    ): Generator {
        val bridge = PolygonBridge(meshEditor)
        val region = bridge.getPolygon(index)
        return if (region.checked) PolygonMeshGenerator(bridge, index)
        else PolygonCleaner(bridge, index, progress)
    }
}
