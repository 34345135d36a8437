/*
 * Base entity that holds one point renderer. setPosition grows the renderer's arrays on demand,
 * writes one point and then asks the renderer to refresh its mesh data.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.component.GPointRenderer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.GShader
import com.telvifen.graphics3d.type.GVector2

/**
 * 点の集まりを描くエンティティ（[GPointRenderer] を持つ）。
 */
open class GSimplePointsEntity(entityName: String = "Simple Points", material: GMaterial? = null) : GEntity(entityName) {

    constructor(entityName: String, shader: GShader) : this(entityName, GMaterial(entityName).apply { this.shader = shader })

    @get:JvmName("pointRenderer_")
    val pointRenderer: GPointRenderer = GPointRenderer(material ?: GMaterial(entityName))

    init {
        components.addComponent(pointRenderer)
    }

    /**
     * index 番目の点の位置を書き換える。配列が足りなければ広げ、点の数も index+1 まで増やす。
     */
    fun setPosition(index: Int, position: GVector2) {
        val r = pointRenderer
        val step = r.step
        // Growing copies the old values and zero-fills the rest; for example, step 3 and index 2
        // need 9 floats.
        if (r.positions.size < (index + 1) * step) {
            r.positions = r.positions.copyOf((index + 1) * step)
        }
        if (r.indices.size < index + 1) {
            // When the index array is too short it is rebuilt as 0..index, replacing any previous
            // order.
            r.indices = IntArray(index + 1) { it }
        }
        // Only x and y are written, and a third element, if there is one, keeps its value.
        r.positions[index * step] = position.x
        r.positions[index * step + 1] = position.y
        // The count only grows, so rewriting a lower index keeps the later points.
        if (r.pointCount < index + 1) {
            r.pointCount = index + 1
        }
        r.updateMeshData()
    }
}
