/*
 * Builds a scene graph that also draws an ASCII text entity and an FPS graph on the component
 * overlay layer. All instances share a single character atlas.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.statistics.AsciiTextAtlas
import com.telvifen.cubism.view.statistics.FPSGraphEntity
import com.telvifen.cubism.view.statistics.GAsciiTextEntity
import com.telvifen.graphics3d.entity.Entities
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.sceneGraph.GSceneGraph

class CESceneGraphEx(
    name: String = "Scene Graph Ex"
) : GSceneGraph(name) {

    companion object {
        private val CHAR_IMAGE_SET = AsciiTextAtlas()
    }

    /**
     * Each new instance renders the shared atlas again and marks its texture for preloading before
     * the entity uses it.
     */
    var fastTextEntity: GAsciiTextEntity = GAsciiTextEntity("Test TextEntity", CHAR_IMAGE_SET.apply {
        render()
        texture.preload = true
    })

    val fpsGraphEntity: FPSGraphEntity = FPSGraphEntity()

    init {
        objectsOnComponent.children.add(fastTextEntity)
        objectsOnComponent.children.add(fpsGraphEntity)
    }
}
