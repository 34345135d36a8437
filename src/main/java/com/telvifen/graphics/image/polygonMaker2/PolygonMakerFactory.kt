/*
 * Returns a Refiner for index: an ArtMeshItem around the polygon that PolygonMaker.createPolygon
 * finds, or, if that is null, an AutoPolygonMaker built from the region map. Both share one
 * context and bridge.
 */
package com.telvifen.graphics.image.polygonMaker2

object PolygonMakerFactory {
  fun create(editor: MeshEditor, index: Int, regionMap: RegionMap, regionInfo: RegionMap.RegionInfo): Refiner {
    val context = PolygonMakerContext(editor)
    val bridge = PolygonBridge(editor)
    val existing = PolygonMaker.createPolygon(context, index)
    return if (existing == null) {
      AutoPolygonMaker(bridge, context, PolygonParams(context, regionMap, regionInfo), index)
    } else {
      ArtMeshItem(bridge, context, index, existing)
    }
  }
}
