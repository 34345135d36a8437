/*
 * A cube entity that uses the cube mesh from GeometryFactory with the simpleColor shader, unlike
 * GeometryFactory.createCube, which uses a lit material.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.BuiltinShaders

/**
 * 原点中心・一辺1の立方体。
 */
class GCubeEntity(entityName: String = "Cube") :
    GSimpleMeshEntity(entityName, GMaterial(entityName).apply { shader = BuiltinShaders.simpleColor }) {

    init {
        meshContainer.mesh = GeometryFactory.cubeMesh()
    }
}
