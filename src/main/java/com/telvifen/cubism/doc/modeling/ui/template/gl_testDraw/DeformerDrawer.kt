/*
 * Finds, creates and draws the one display entity that hangs under a deformer as a child.
 * findOrCreateDraw reuses the deformer's first child, or else builds a WarpDeformer_Draw or
 * RotationDeformer_DrawBone and appends it. findDraw looks for a child of the type that matches
 * the deformer before falling back to findOrCreateDraw. draw looks up that typed child and updates
 * it, and does nothing if there is none, so a draw entity has to exist before anything appears.
 */
package com.telvifen.cubism.doc.modeling.ui.template.gl_testDraw

import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.RotationDeformer_DrawBone
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.deformer.warp.WarpDeformer_Draw
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.graphics3d.sceneGraph.GSceneGraph

class DeformerDrawer(private val deformer: ACDeformer) {


    // 如果 deformer 中已经有子实体，则返回第一个，否则创建一个 draw 并添加后返回
    fun findOrCreateDraw() : GEntity {
        // The first child is returned whatever its type, so a child of another kind would be
        // reused instead of building a matching draw.
        return deformer.children.firstOrNull() ?: createDraw().also { deformer.children.add(it) }
    }

    private fun createDraw(): GEntity {
        return when (deformer) {
            is CWarpDeformer -> WarpDeformer_Draw(deformer)
            is CRotationDeformer -> RotationDeformer_DrawBone(deformer)
            else -> throw NotImplementedError("Not Implemented Deformer Type: ${deformer.javaClass.simpleName}")
        }
    }

    fun draw(graph: GSceneGraph, renderSystem: RenderSystem){
        // Other deformer kinds fall through this when with no branch and are silently not drawn.
        when(deformer){
            is CWarpDeformer -> drawWarp(deformer, graph, renderSystem)
            is CRotationDeformer -> drawRotation(deformer, graph, renderSystem)
        }
    }

    private fun drawWarp(
        warpDeformer: CWarpDeformer,
        graph: GSceneGraph,
        renderSystem: RenderSystem
    ) {
        val draw = warpDeformer.children.filterIsInstance<WarpDeformer_Draw>().firstOrNull() ?: return
        // The warp draw receives both the scene graph and the render system's command list.
        draw.update(graph, renderSystem.drawCommands, true)
    }

    private fun drawRotation(
        rotationDeformer: CRotationDeformer,
        graph: GSceneGraph,
        renderSystem: RenderSystem
    ) {
        val drawBone =
            rotationDeformer.children.filterIsInstance<RotationDeformer_DrawBone>().firstOrNull() ?: return
        drawBone.update(true)
    }

    fun findDraw(): GEntity {
        return when (deformer) {
            is CWarpDeformer -> deformer.children.filterIsInstance<WarpDeformer_Draw>().firstOrNull()
            is CRotationDeformer -> deformer.children.filterIsInstance<RotationDeformer_DrawBone>()
                .firstOrNull()
            else -> null
        } ?: findOrCreateDraw()
    }
}
