/*
 * Draws an entity tree with OpenGL. Each call gathers the renderers of enabled entities with their
 * world matrices, sorts them, and sends each to the mesh, line, point or group path. Group
 * renderers draw their descendants into a render texture and composite it through a full-screen
 * quad. Clipping components first render their mask meshes into a pooled texture, which is then
 * passed as s_mask. For a scene graph, the canvas side is drawn with the camera and
 * objectsOnComponent with a pixel orthographic projection; each Pass carries the projection and
 * viewport, which nested offscreen passes replace and then restore.
 */
package com.telvifen.graphics3d.rendering

import com.jogamp.opengl.GL
import com.jogamp.opengl.GL3
import com.telvifen.graphics3d.GCamera
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.colormesh.ShapeDrawer
import com.telvifen.graphics3d.component.AGRenderer
import com.telvifen.graphics3d.component.GClipping
import com.telvifen.graphics3d.component.GGroupRenderer
import com.telvifen.graphics3d.component.GLineRenderer
import com.telvifen.graphics3d.component.GMeshContainer
import com.telvifen.graphics3d.component.GMeshRenderer
import com.telvifen.graphics3d.component.GPointRenderer
import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.AGMesh
import com.telvifen.graphics3d.mesh.GMesh2
import com.telvifen.graphics3d.sceneGraph.GSceneGraph
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.shader.GShader
import com.telvifen.graphics3d.texture.GRenderTexture
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.type.CRect
import com.telvifen.util.log.AppLogger

/**
 * エンティティのツリーを描く。
 *
 * 有効なエンティティを深さ優先でたどり、レンダラーを集め、ソーティングレイヤー・レイヤー内順序・
 * （[useOldSorting] でなければ）ワールドのZの順に並べて描く。[GGroupRenderer] を持つエンティティの
 * 子孫はオフスクリーンに描いてから一枚として合成する。[GClipping] を持つエンティティは
 * マスクのエンティティのアルファで切り抜く。
 *
 * 対象が [GSceneGraph] なら、objectsOnCanvas をカメラで、objectsOnComponent を
 * コンポーネント座標（左上原点、ピクセル）で描く。
 */
class RenderSystem(val targetEntity: GEntity) {

    /** 一時的な図形（線・点・矩形など）を描くためのコマンド。描いた図形は targetEntity の下に置かれる */
    val drawCommands: ShapeDrawer by lazy { ShapeDrawer(this) }

    /** 直近の描画で発行した描画命令の数 */
    var drawCallCount: Int = 0
        private set

    /** 直近の描画にかかった時間（ナノ秒、プロファイル時のみ） */
    var lastRenderTimeNanos: Long = 0L
        private set

    /**
     * Covers clip space from -1 to 1 as a two-triangle strip, so with an identity matrix it fills
     * the whole current viewport; its UVs run from 0 to 1 across it.
     */
    private val fullScreenQuad: GMesh2 = GMesh2.fromPoints(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)

    /**
     * index is the collection order, used as the last sort key so ties keep tree order.
     */
    private class Item(val entity: GEntity, val renderer: AGRenderer, val world: GMatrix44, val index: Int)

    /** 1回の描画の状態 */
    private class Pass(
        val context: RenderContext,
        val viewProjection: GMatrix44,
        val viewportX: Int,
        val viewportY: Int,
        val viewportWidth: Int,
        val viewportHeight: Int,
        val invertCulling: Boolean
    ) {
        val gl: GL3 get() = context.gl
    }

    /**
     * 描画する。
     *
     * @param viewportRectOnComponent コンポーネント座標でのビューポート（objectsOnComponent の座標系）
     * @param clear true なら描く前にカラーと深度を消す
     */
    fun renderScene(context: RenderContext, viewportRectOnComponent: CRect, clear: Boolean) {
        // A disabled context draws nothing and leaves drawCallCount and the GL state untouched.
        if (!context.enabled) {
            return
        }
        val start = if (profiling) System.nanoTime() else 0L
        val gl = context.gl
        // The shared vertex array must be bound before any of the attribute setup in the draws
        // below.
        BufferHelper.bindVertexArray(gl)
        val vp = IntArray(4)
        // The viewport is read once; offscreen group and mask passes set their own viewport and
        // restore these values.
        gl.glGetIntegerv(GL.GL_VIEWPORT, vp, 0)
        if (clear) {
            gl.glClearColor(0f, 0f, 0f, 0f)
            gl.glClear(GL.GL_COLOR_BUFFER_BIT or GL.GL_DEPTH_BUFFER_BIT or GL.GL_STENCIL_BUFFER_BIT)
        }
        drawCallCount = 0

        val target = targetEntity
        // A camera on the context takes precedence over the scene graph's; with neither, positions
        // reach clip space unchanged through the identity matrix.
        val camera = context.camera ?: (target as? GSceneGraph)?.camera
        val viewProjection = camera?.let { cameraMatrix(it) } ?: GMatrix44()
        val invertCulling = camera?.invertCulling ?: false

        try {
            // objectsOnComponent is excluded from the camera pass and drawn afterwards in its own
            // pass.
            if (target is GSceneGraph) {
                // キャンバス側: objectsOnCanvas と、シーングラフ直下に置かれたもの（図形の描画コマンドなど）
                drawTree(target, Pass(context, viewProjection, vp[0], vp[1], vp[2], vp[3], invertCulling), target.objectsOnComponent)
                val r = viewportRectOnComponent
                // Top-left origin in component pixels: bottom gets the larger y, so y grows
                // downward; for a viewport 0,0,800,600 the point (0,0) maps to clip (-1, 1).
                val componentProjection = ortho(
                    r.x.toFloat(), (r.x + r.width).toFloat(),
                    (r.y + r.height).toFloat(), r.y.toFloat(),
                    -10000f, 10000f
                )
                // Culling inversion is off here because this pass does not use the camera.
                drawTree(target.objectsOnComponent, Pass(context, componentProjection, vp[0], vp[1], vp[2], vp[3], false))
                // Removes the scene graph's volatile entities once both passes are done.
                target.internal_removeVolatiles()
            } else {
                drawTree(target, Pass(context, viewProjection, vp[0], vp[1], vp[2], vp[3], invertCulling))
            }
        } finally {
            // Runs even when a draw throws, so later GL work starts with stencil, culling and
            // depth tests off, depth writes on and no program bound.
            gl.glDisable(GL.GL_STENCIL_TEST)
            gl.glDisable(GL.GL_CULL_FACE)
            gl.glDisable(GL.GL_DEPTH_TEST)
            gl.glDepthMask(true)
            gl.glUseProgram(0)
            BufferHelper.checkGlError(gl, "renderScene")
        }
        if (profiling) {
            lastRenderTimeNanos = System.nanoTime() - start
            AppLogger.info("RenderSystem : ${drawCallCount} draws, ${lastRenderTimeNanos / 1000} us")
        }
    }

    /** [renderScene] と同じ */
    fun render(context: RenderContext, viewportRectOnComponent: CRect, clear: Boolean) =
        renderScene(context, viewportRectOnComponent, clear)

    //------------------------------------------------------------
    // collect / sort
    //------------------------------------------------------------

    private fun drawTree(root: GEntity, pass: Pass, exclude: GEntity? = null) {
        // The root's parent world matrix seeds the walk, so a subtree root is drawn where it sits
        // in the world rather than at the origin.
        val parentWorld = root.parentEntity?.transform?.localToWorldMatrix ?: GMatrix44()
        val items = ArrayList<Item>()
        collect(root, parentWorld, items, null, exclude)
        drawItems(sort(items), pass)
    }

    /**
     * 有効なエンティティのレンダラーを集める。groupOwner 以外の [GGroupRenderer] を持つエンティティは
     * その一つだけを集め、子孫には入らない。
     */
    private fun collect(entity: GEntity, parentWorld: GMatrix44, out: MutableList<Item>, groupOwner: GEntity?, exclude: GEntity? = null) {
        // A disabled entity hides its whole subtree; exclude cuts one subtree out of the walk.
        if (!entity.enabled || entity === exclude) {
            return
        }
        if (groupOwner != null && entity !== groupOwner && entity.ignoreGroupRenderer) {
            // グループの外（グループを持つエンティティと同じ段）で描かれる
            return
        }
        // The world matrix is parent-world times local, built up down the tree.
        val world = GTransform.mul(parentWorld, entity.transform.localToParentMatrix)
        val renderer = entity.renderer
        // A nested group adds one item, which drawGroup later expands offscreen; when its renderer
        // is disabled, none of its group-drawn descendants are collected.
        if (renderer is GGroupRenderer && entity !== groupOwner) {
            if (renderer.isEnabled) {
                out.add(Item(entity, renderer, world, out.size))
            }
            // Descendants that opt out of the group are still drawn, at this outer level.
            collectIgnoringGroup(entity, world, out)
            return
        }
        // The group owner's own renderer is not drawn here; drawGroup composites it.
        if (renderer != null && renderer !is GGroupRenderer && renderer.isEnabled) {
            out.add(Item(entity, renderer, world, out.size))
        }
        for (child in entity.children) {
            collect(child, world, out, groupOwner, exclude)
        }
    }

    /**
     * グループの子孫のうち、グループで描かないもの（[GEntity.ignoreGroupRenderer]）を集める。
     */
    private fun collectIgnoringGroup(group: GEntity, groupWorld: GMatrix44, out: MutableList<Item>) {
        // Walks past group members without collecting them, but keeps building world matrices so
        // an opted-out child gets its correct parent world.
        for (child in group.children) {
            if (!child.enabled) continue
            // Collected with no group owner, so its own subtree is walked normally.
            if (child.ignoreGroupRenderer) {
                collect(child, groupWorld, out, null)
            } else {
                collectIgnoringGroup(child, GTransform.mul(groupWorld, child.transform.localToParentMatrix), out)
            }
        }
    }

    private fun sort(items: List<Item>): List<Item> {
        // Sorts by sorting layer order first, then by order in layer.
        val byOrder = compareBy<Item>({ it.renderer.sortingLayer.order }, { it.renderer.orderInLayer })
        val comparator = if (useOldSorting) {
            byOrder.thenBy { it.index }
        } else {
            // Then by world Z translation (m23), smallest first, then by collection order;
            // useOldSorting drops the Z key.
            byOrder.thenBy { it.world.m23 }.thenBy { it.index }
        }
        return items.sortedWith(comparator)
    }

    private fun drawItems(items: List<Item>, pass: Pass) {
        for (item in items) {
            // Set so an error log can name the entity being drawn.
            pass.context.currentEntity = item.entity
            try {
                // useClipping is a companion flag, so turning it off ignores clipping components
                // in every RenderSystem.
                val clipping = if (useClipping) clippingOf(item.entity) else null
                when (val r = item.renderer) {
                    is GGroupRenderer -> drawGroup(item.entity, r, item.world, pass, clipping)
                    is GMeshRenderer -> drawMesh(item.entity, r, item.world, pass, clipping)
                    is GLineRenderer -> drawLines(r, item.world, pass)
                    is GPointRenderer -> drawPoints(r, item.world, pass)
                }
            } catch (e: RuntimeException) {
                // A failing item is logged and skipped, so the rest of the list still draws.
                AppLogger.error("render error : ${pass.context.describeCurrentEntity()} : $e")
                e.printStackTrace()
            }
        }
        // Cleared after the list; a nested group pass also clears it before the outer loop moves
        // to its next item.
        pass.context.currentEntity = null
    }

    /**
     * Only the first clipping component with at least one mask counts; one with an empty mask list
     * is passed over.
     */
    private fun clippingOf(entity: GEntity): GClipping? =
        entity.components.firstOrNull { it is GClipping && it.get_clippingMasks().isNotEmpty() } as GClipping?

    //------------------------------------------------------------
    // draw
    //------------------------------------------------------------

    private fun drawMesh(entity: GEntity, renderer: GMeshRenderer, world: GMatrix44, pass: Pass, clipping: GClipping?) {
        // Entities without a mesh container, a mesh, or any index to draw are skipped silently.
        val container = entity.components.firstOrNull { it is GMeshContainer } as GMeshContainer? ?: return
        val mesh = container.mesh ?: return
        if (mesh.indexCount <= 0) {
            return
        }
        val material = renderer.curMaterial
        // Without a material shader, a material with a main texture uses the transparent texture
        // shader, and any other uses the plain color shader.
        val shader = material.shader
            ?: if (material.mainTexture != null) BuiltinShaders.simpleTextureTransparent else BuiltinShaders.simpleColor
        // The mask is rendered per item just before its draw and released in finally, even when
        // drawing throws.
        val mask = clipping?.let { buildMask(it, pass) }
        try {
            drawMeshWith(mesh, shader, material, GTransform.mul(pass.viewProjection, world), pass, mask, clipping?.isInvert ?: false, 1f)
        } finally {
            mask?.let { ClippingMaskManager.release(it) }
        }
    }

    private fun drawMeshWith(
        mesh: AGMesh, shader: GShader, material: GMaterial, mvp: GMatrix44, pass: Pass,
        mask: RenderTextureHolder?, invertMask: Boolean, opacity: Float
    ) {
        val gl = pass.gl
        // A shader that fails to bind skips the draw without counting it.
        val program = shader.bind(gl) ?: return
        // Draw state is set from the shader, together with the pass's culling inversion flag.
        shader.setupState(gl, pass.invertCulling)
        setCommonUniforms(program, material, mvp, pass, opacity)
        bindTextures(program, material, pass, mask, invertMask)
        // Only shaders built with READ_DST set to "1" read the destination.
        if (shader.macroVariableMap["READ_DST"] == "1") {
            bindDestination(program, pass)
        }

        // The position attribute is always bound; UVs and normals may be absent.
        mesh.positionsBuffer.uploadFloats(mesh.positions)
        mesh.positionsBuffer.bindAttribute(gl, GShader.ATTR_POSITION)
        bindOptional(gl, mesh.uvs, mesh.uvsBuffer, GShader.ATTR_UV)
        bindOptional(gl, mesh.normals, mesh.normalsBuffer, GShader.ATTR_NORMAL)
        mesh.indicesBuffer.uploadInts(mesh.indices)
        mesh.indicesBuffer.bindElementBuffer(gl)
        // Draws getIndexCount indices, as 32-bit unsigned ints, from the start of the buffer.
        gl.glDrawElements(GL.GL_TRIANGLES, mesh.indexCount, GL.GL_UNSIGNED_INT, 0L)
        drawCallCount++
        gl.glDisableVertexAttribArray(GShader.ATTR_POSITION)
        // Attributes are disabled again so the next draw starts with none left enabled by this
        // mesh.
        gl.glDisableVertexAttribArray(GShader.ATTR_UV)
        gl.glDisableVertexAttribArray(GShader.ATTR_NORMAL)
    }

    private fun bindOptional(gl: GL3, data: FloatArray?, buffer: com.telvifen.graphics3d.mesh.buffers.FloatBufferObject, index: Int) {
        // A missing or empty array disables the attribute instead of binding the buffer, so the
        // shader sees the attribute's default value.
        if (data == null || data.isEmpty()) {
            gl.glDisableVertexAttribArray(index)
            return
        }
        buffer.uploadFloats(data)
        buffer.bindAttribute(gl, index)
    }

    private fun drawLines(renderer: GLineRenderer, world: GMatrix44, pass: Pass) {
        // Lines need index pairs, so the count is rounded down to even: 7 points with 10 indices
        // draw 6 indices, which is three segments.
        val count = minOf(renderer.linePointCount, renderer.indices.size) / 2 * 2
        if (count <= 0 || renderer.positions.isEmpty()) {
            return
        }
        val gl = pass.gl
        val material = renderer.curMaterial
        val shader = material.shader ?: BuiltinShaders.simpleLine
        val program = shader.bind(gl) ?: return
        shader.setupState(gl, false)
        setCommonUniforms(program, material, GTransform.mul(pass.viewProjection, world), pass, 1f)
        val c1 = renderer.lineColor.toPremultiplied()
        val c2 = renderer.lineColor2.toPremultiplied()
        gl.glUniform4f(program.uniform(gl, "lineColor"), c1.r, c1.g, c1.b, c1.a)
        gl.glUniform4f(program.uniform(gl, "lineColor2"), c2.r, c2.g, c2.b, c2.a)
        // Width is capped at GLineRenderer's maximum.
        gl.glUniform1f(program.uniform(gl, "lineWidth"), minOf(renderer.lineWidth, GLineRenderer.getMaxLineWidth()))
        gl.glUniform1f(program.uniform(gl, "stippleRepeatLength"), renderer.stippleRepeatLength)
        gl.glUniform1f(program.uniform(gl, "stippleColor1Length"), renderer.stippleColor1Length)
        drawPrimitives(gl, renderer.positions, renderer.positionsBuffer, renderer.step,
            renderer.indices, renderer.indicesBuffer, GL.GL_LINES, count)
    }

    private fun drawPoints(renderer: GPointRenderer, world: GMatrix44, pass: Pass) {
        val count = minOf(renderer.pointCount, renderer.indices.size)
        if (count <= 0 || renderer.positions.isEmpty()) {
            return
        }
        val gl = pass.gl
        val material = renderer.curMaterial
        val shader = material.shader ?: BuiltinShaders.simplePointBox
        val program = shader.bind(gl) ?: return
        shader.setupState(gl, false)
        setCommonUniforms(program, material, GTransform.mul(pass.viewProjection, world), pass, 1f)
        gl.glUniform1f(program.uniform(gl, "pointSize"), renderer.pointSize)
        drawPrimitives(gl, renderer.positions, renderer.positionsBuffer, renderer.step,
            renderer.indices, renderer.indicesBuffer, GL.GL_POINTS, count)
    }

    private fun drawPrimitives(
        gl: GL3, positions: FloatArray, positionsBuffer: com.telvifen.graphics3d.mesh.buffers.FloatBufferObject, step: Int,
        indices: IntArray, indicesBuffer: com.telvifen.graphics3d.mesh.buffers.IntBufferObject, mode: Int, count: Int
    ) {
        // The step is set before upload and bind, so both use this renderer's step.
        positionsBuffer.stepSize = step
        positionsBuffer.uploadFloats(positions)
        positionsBuffer.bindAttribute(gl, GShader.ATTR_POSITION)
        // Lines and points use only positions, so the UV and normal attributes are switched off.
        gl.glDisableVertexAttribArray(GShader.ATTR_UV)
        gl.glDisableVertexAttribArray(GShader.ATTR_NORMAL)
        indicesBuffer.uploadInts(indices)
        indicesBuffer.bindElementBuffer(gl)
        gl.glDrawElements(mode, count, GL.GL_UNSIGNED_INT, 0L)
        drawCallCount++
        gl.glDisableVertexAttribArray(GShader.ATTR_POSITION)
    }

    /**
     * 子孫をオフスクリーンに描き、全画面の四角でマテリアルのシェーダを通して合成する。
     */
    private fun drawGroup(entity: GEntity, renderer: GGroupRenderer, world: GMatrix44, pass: Pass, clipping: GClipping?) {
        val items = ArrayList<Item>()
        // Walks the group again from its parent's world, so members get full world matrices.
        val parentWorld = entity.parentEntity?.let { it.transform.localToWorldMatrix } ?: GMatrix44()
        // Passing the entity as group owner skips its own renderer and the members that opt out,
        // but still descends into the other members.
        collect(entity, parentWorld, items, entity)
        if (items.isEmpty()) {
            return
        }
        val gl = pass.gl
        val rt = renderer.renderTexture
        // The render texture is resized to the current viewport, at least 1x1, on every group
        // draw.
        rt.width = maxOf(1, pass.viewportWidth)
        rt.height = maxOf(1, pass.viewportHeight)
        rt.bind(pass.context)
        // Members draw at origin 0,0 of the texture with the same view-projection, so they land
        // where they would fall on screen.
        gl.glViewport(0, 0, rt.width, rt.height)
        gl.glClearColor(0f, 0f, 0f, 0f)
        gl.glClear(GL.GL_COLOR_BUFFER_BIT or GL.GL_DEPTH_BUFFER_BIT or GL.GL_STENCIL_BUFFER_BIT)
        try {
            drawItems(sort(items), Pass(pass.context, pass.viewProjection, 0, 0, rt.width, rt.height, pass.invertCulling))
        } finally {
            // Unbound, with the viewport restored, in finally, so a failing member still leaves
            // the outer target active again.
            rt.unbind(pass.context)
            gl.glViewport(pass.viewportX, pass.viewportY, pass.viewportWidth, pass.viewportHeight)
        }
        val material = renderer.curMaterial
        val previous = material.mainTexture
        // The group result is lent to the material as its main texture for the composite and
        // handed back in finally; being a GRenderTexture, it also turns u_texturePremultiplied on.
        material.mainTexture = rt
        val mask = clipping?.let { buildMask(it, pass) }
        try {
            val shader = material.shader ?: BuiltinShaders.simpleTextureTransparent
            // Identity matrix: the quad already spans clip space, so the texture maps one-to-one
            // onto the viewport, and groupOpacity scales baseColor.
            drawMeshWith(fullScreenQuad, shader, material, GMatrix44(), pass, mask, clipping?.isInvert ?: false, renderer.groupOpacity)
        } finally {
            material.mainTexture = previous
            mask?.let { ClippingMaskManager.release(it) }
        }
    }

    /**
     * マスクのエンティティのアルファをビューポートと同じ大きさのテクスチャに描く。
     */
    private fun buildMask(clipping: GClipping, pass: Pass): RenderTextureHolder? {
        val gl = pass.gl
        // Mask textures come from a pool and are sized like the viewport; the caller matches each
        // acquire with a release.
        val holder = ClippingMaskManager.acquire(pass.context, maxOf(1, pass.viewportWidth), maxOf(1, pass.viewportHeight), GRenderTexture.PresetColorType.RGBA8)
        val tex = holder.texture
        tex.bind(pass.context)
        gl.glViewport(0, 0, pass.viewportWidth, pass.viewportHeight)
        gl.glClearColor(0f, 0f, 0f, 0f)
        gl.glClear(GL.GL_COLOR_BUFFER_BIT or GL.GL_DEPTH_BUFFER_BIT)
        try {
            // Masks are drawn with the maskSetup shader and each mask entity's own world matrix,
            // whether or not that entity is enabled or was collected.
            val maskPass = Pass(pass.context, pass.viewProjection, 0, 0, pass.viewportWidth, pass.viewportHeight, pass.invertCulling)
            for (maskEntity in clipping.get_clippingMasks()) {
                // Masks without a mesh container, mesh, indices or renderer material are skipped.
                val container = maskEntity.components.firstOrNull { it is GMeshContainer } as GMeshContainer? ?: continue
                val mesh = container.mesh ?: continue
                if (mesh.indexCount <= 0) continue
                val material = maskEntity.renderer?.curMaterial ?: continue
                drawMeshWith(mesh, BuiltinShaders.maskSetup, material,
                    GTransform.mul(pass.viewProjection, maskEntity.transform.localToWorldMatrix), maskPass, null, false, 1f)
            }
        } finally {
            tex.unbind(pass.context)
            // Restores the outer viewport after the mask target is unbound, even on failure.
            gl.glViewport(pass.viewportX, pass.viewportY, pass.viewportWidth, pass.viewportHeight)
        }
        return holder
    }

    //------------------------------------------------------------
    // uniforms
    //------------------------------------------------------------

    private val matrixArray = FloatArray(16)

    private fun setCommonUniforms(program: GShader.Program, material: GMaterial, mvp: GMatrix44, pass: Pass, opacity: Float) {
        val gl = pass.gl
        // mvp is written into one reused 16-float array that all draws of this instance share.
        gl.glUniformMatrix4fv(program.uniform(gl, "u_matrix"), 1, false, mvp.toArray(matrixArray), 0)
        gl.glUniform2f(program.uniform(gl, "u_viewportSize"), pass.viewportWidth.toFloat(), pass.viewportHeight.toFloat())
        gl.glUniform2f(program.uniform(gl, "u_viewportOrigin"), pass.viewportX.toFloat(), pass.viewportY.toFloat())
        // Defaults for when the material sets no such vector: baseColor is opacity in every
        // channel, so at opacity 1 it is white.
        gl.glUniform4f(program.uniform(gl, "baseColor"), opacity, opacity, opacity, opacity)
        gl.glUniform4f(program.uniform(gl, "multiplyColor"), 1f, 1f, 1f, 1f)
        gl.glUniform4f(program.uniform(gl, "screenColor"), 0f, 0f, 0f, 0f)
        // Material vectors for the context's optional id override the defaults; uniforms missing
        // from the program have a location below 0 and are skipped.
        for ((name, v) in material.getVectors(pass.context.optionalId)) {
            val loc = program.uniform(gl, name)
            if (loc >= 0) {
                // Only baseColor is scaled by opacity, in all four channels as premultiplied
                // color: (1, 0, 0, 1) at opacity 0.5 becomes (0.5, 0, 0, 0.5).
                if (name == "baseColor") {
                    gl.glUniform4f(loc, v.x * opacity, v.y * opacity, v.z * opacity, v.w * opacity)
                } else {
                    gl.glUniform4f(loc, v.x, v.y, v.z, v.w)
                }
            }
        }
    }

    private fun bindTextures(program: GShader.Program, material: GMaterial, pass: Pass, mask: RenderTextureHolder?, invertMask: Boolean) {
        val gl = pass.gl
        val main = material.mainTexture
        // The main texture counts only if binding it to unit 0 succeeds.
        val hasTexture = main != null && main.bind(pass.context, 0)
        gl.glUniform1i(program.uniform(gl, "s_texture0"), 0)
        gl.glUniform1i(program.uniform(gl, "u_useTexture"), if (hasTexture) 1 else 0)
        // オフスクリーンの結果はアルファ乗算済み、画像から作ったテクスチャは乗算していない
        gl.glUniform1i(program.uniform(gl, "u_texturePremultiplied"), if (main is GRenderTexture) 1 else 0)
        // Unit 0 holds the main texture, 1 the mask, and 2 onward the extra material textures,
        // with 3 skipped for s_dst; three extra textures take units 2, 4 and 5.
        var unit = 2
        for ((name, texture) in material.textures) {
            if (texture.bind(pass.context, unit)) {
                gl.glUniform1i(program.uniform(gl, name), unit)
                unit++
                // 3 は描画先（s_dst）用
                if (unit == 3) unit++
            }
        }
        // The mask is bound to unit 1; u_maskScale is the reciprocal size, such as 1/800 and 1/600
        // for an 800x600 mask.
        if (mask != null && mask.texture.bind(pass.context, 1)) {
            gl.glUniform1i(program.uniform(gl, "s_mask"), 1)
            gl.glUniform1i(program.uniform(gl, "u_useMask"), 1)
            gl.glUniform1i(program.uniform(gl, "u_invertMask"), if (invertMask) 1 else 0)
            gl.glUniform2f(program.uniform(gl, "u_maskScale"), 1f / mask.texture.width, 1f / mask.texture.height)
        } else {
            gl.glUniform1i(program.uniform(gl, "u_useMask"), 0)
        }
        // Leaves unit 0 active so later texture work does not touch the mask unit or the extra
        // units.
        gl.glActiveTexture(GL.GL_TEXTURE0)
    }

    /**
     * 合成をシェーダで計算するシェーダに、描画先の今の内容を s_dst として渡す。描画先がオフスクリーンで
     * なければ読めないので、通常の合成（アルファ乗算済みのOVER）で描く。
     */
    private fun bindDestination(program: GShader.Program, pass: Pass) {
        val gl = pass.gl
        val context = pass.context
        val active = context.activeRenderTexture
        // Drawing straight to the default framebuffer gives no texture to read, so premultiplied
        // OVER blending is set here instead.
        if (active == null) {
            gl.glUniform1i(program.uniform(gl, "u_useDst"), 0)
            gl.glEnable(GL.GL_BLEND)
            gl.glBlendFuncSeparate(GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA, GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA)
            return
        }
        // The barrier comes first so the shader reads what earlier draws wrote to the active
        // target.
        context.applyTextureBarrier()
        // If the context has a cached copy, that copy is read instead of the active target.
        val dst = context.cachedRenderTexture ?: active
        // The destination always goes on unit 3, which bindTextures leaves free.
        if (dst.bind(context, 3)) {
            gl.glUniform1i(program.uniform(gl, "s_dst"), 3)
            gl.glUniform1i(program.uniform(gl, "u_useDst"), 1)
            gl.glUniform2f(program.uniform(gl, "u_dstScale"), 1f / dst.width, 1f / dst.height)
        } else {
            gl.glUniform1i(program.uniform(gl, "u_useDst"), 0)
        }
        gl.glActiveTexture(GL.GL_TEXTURE0)
    }

    companion object {
        /**
         * Both flags live in the companion, so each one switches every RenderSystem at once.
         */
        private var profiling = false
        private var useClipping = true

        /** 描画順をレイヤーと順序だけで決める（Zを見ない） */
        var useOldSorting: Boolean = false

        fun getIsProfiling(): Boolean = profiling

        fun setIsProfiling(v: Boolean) {
            profiling = v
        }

        fun getIsUseClipping(): Boolean = useClipping

        fun setIsUseClipping(v: Boolean) {
            useClipping = v
        }

        /** カメラの射影 × ワールド→カメラ */
        fun cameraMatrix(camera: GCamera): GMatrix44 = GTransform.mul(camera.projectionMatrix, camera.worldToCameraMatrix)

        /** 正射影行列 */
        fun ortho(left: Float, right: Float, bottom: Float, top: Float, near: Float, far: Float): GMatrix44 =
            GMatrix44().apply {
                // Standard OpenGL orthographic matrix: left 0 and right 800 give m00 = 1/400 and
                // m03 = -1, which maps x from 0..800 to -1..1.
                m00 = 2f / (right - left)
                m11 = 2f / (top - bottom)
                m22 = -2f / (far - near)
                m03 = -(right + left) / (right - left)
                m13 = -(top + bottom) / (top - bottom)
                m23 = -(far + near) / (far - near)
            }
    }
}
