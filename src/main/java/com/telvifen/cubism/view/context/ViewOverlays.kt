/*
 * Draws and manages the overlays of a canvas view: debug timings and an FPS graph near the top
 * right of the viewport, a recording label, timed hint boxes stacked up from the bottom, the frame
 * and background of the view area, vertex labels, the user's mouse operations, and onion-skin
 * ghosts. Most functions take a CEViewContext and reach its scene graph, camera manager and render
 * system. The show and hide pairs switch shared entities of CESceneGraphEx and restart or stop the
 * counters in DebugState. The onion-skin functions pose the model or scene to read ghost
 * positions, restore the current pose, and leave the drawing to drawOnionskin.
 */
package com.telvifen.cubism.view.context

import app.text.Messages
import com.jogamp.opengl.GL3
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Instance
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.ViewDebugState.DebugState
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.guiEntity.GButtonEntity
import com.telvifen.cubism.view.gl.SGFramework.SGStyle
import com.telvifen.cubism.view.palette.timeline.Utils.AnimationPreviewSetting
import com.telvifen.graphics3d.colormesh.ShapeDrawer
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.geometry.GeometryFactory
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.shader.GShader
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CRect
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.EventType
import com.telvifen.ui.event.MouseButton
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.util.DebugUtil
import com.telvifen.util.FontFactory
import com.telvifen.util.UiThreads
import java.awt.Color
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.WeakHashMap

@Suppress("UNUSED_PARAMETER", "unused")
object ViewOverlays {
    /**
     * Adds nothing to GSimpleMeshEntity except the fixed name "offset".
     */
    class OffsetObj : GSimpleMeshEntity("offset") {

    }

    //ヒントメッセージフォント
    private val hintFont=FontFactory.instance.dialogFont(18)

    /**
     * 指定したメッシュのマテリアルを、指定シェーダーのマテリアルに差し替える
     */
    fun applyShaderToMeshes(document: CModelingDocument, sources: List<CArtMeshSource>, swapShader: GShader) {
        // Every modeling view of the document is changed, so the swap shows in each view that has
        // a model; views without a model are skipped.
        for (e in document.viewContexts) {
            if (e is CEViewContext_ModelingView) {
                val ctx = e
                val model = ctx.model ?: continue

                for (src in sources) {
                    val drawable = model.getDrawable(src.guid)
                    // Sources whose drawable is missing or is not an art mesh are skipped.
                    val mesh = drawable as? CArtMesh ?: continue

                    // The current material must exist here. Only its main texture is carried into
                    // the new material; everything else is as GMaterial() makes it.
                    val origin = mesh.meshRenderer.curMaterial!!
                    mesh.meshRenderer.material = GMaterial().apply {
                        shader = swapShader
                        mainTexture = origin.mainTexture
                    }
                }
            }
        }
    }

    /**
     * Shows, in this view, the camera of the other view named in developSetting as a small
     * body-and-handle figure, plus a line from it to the point it looks at. Nothing happens while
     * no other view is set.
     */
    fun updateCameraGizmo(context: CEViewContext) {

        val otherCtx = context.developSetting.otherViewContext
        if (otherCtx != null) {
            val otherCameraCtx = otherCtx
            val camera = otherCameraCtx.cameraManager.camera
            // The gizmo group is built once, added under the canvas entity and kept in
            // developSetting; later calls only move it and redraw its line.
            if (context.developSetting.otherViewCameraEntity == null) {
                context.developSetting.otherViewCameraEntity = GEntity("OtherCameraGroup").apply {
                    // 基準点で、原点にカメラの向き・位置になるようにする
                    context.sceneGraph.canvasEntity.children.add(this)
                    children.add(GEntity("CameraItem").apply {
                        children.add(GeometryFactory.instance.createMesh("CameraBody").apply {
                            transform.position += GVector3(0f, 0f, 0f)
                            transform.scale.set(0.4f, 0.6f, 1f)
                        })
                        children.add(GeometryFactory.instance.createMesh("CameraHandle").apply {
                            transform.position += GVector3(0f, -1.2f, 0f)
                            transform.scale.set(0.3f, 0.6f, 0.3f)
                        })
                    })
                }
            }
            context.developSetting.otherViewCameraEntity!!.run {
                // The first child is the CameraItem built above; it takes the other camera's
                // position and rotation on every call.
                val target = children.list[0] as GEntity
                val trans = target.transform
                trans.position.set(camera.transform.position)
                trans.eulerAngles.set(camera.transform.eulerAngles)
                // 表示のスケールを調整
                trans.scale.set(100f, 100f, 100f)

                // 視点位置の追従を行う
                if (children.list.size >= 2) {
                    children.removeAt(1)
                }

                val wrapper = otherCameraCtx.cameraManager.cameraWrapper
                val lineEntity = GeometryFactory.instance.createLine(
                    "CameraToTarget",
                    trans.position,
                    wrapper.cameraLookAt
                )
                children.add(lineEntity)
            }
        }
    }

    /**
     * Shows the timing text and restarts the frame-interval measure; it is the context form of
     * layoutPerformanceText.
     */
    fun showPerformanceText(context: CEViewContext) { layoutPerformanceText(context.developSetting,context.sceneGraph,context.cameraManager.viewportRectOnComponent) }
    fun layoutPerformanceText(debugState: DebugState, ex: CESceneGraphEx,viewPortRectOnComponent:CRect) {
        // The two histories are shown in milliseconds, each as an average and as its longest
        // entry.
        val update = debugState.fpsHistory.average
        val updateLongest = debugState.fpsHistory.worst()
        val redraw = debugState.frameTimeHistory.average
        val redrawLongest = debugState.frameTimeHistory.worst()

        // renderHistory holds milliseconds between layouts, so 1000 divided by it gives frames per
        // second; for example, 16.0 ms gives 62.5. A zero reading gives Infinity in float
        // division.
        val fps = 1000.0f / debugState.renderHistory.latest()
        val fpsAve = 1000.0f / debugState.renderHistory.average

        // %4.1f prints one decimal in at least four characters, so 3.14159 shows as " 3.1ms". The
        // labels are padded to equal width so the values start in the same column.
        val updateString = String.format(
            Messages.instance.identity("All          : %4.1fms"),
            update
        )
        val updateLongestString = String.format(
            Messages.instance.identity("All(Worst)   : %4.1fms"),
            updateLongest
        )

        val redrawString = String.format(
            Messages.instance.identity("Update       : %4.1fms"),
            redraw
        )
        val redrawLongestString = String.format(
            Messages.instance.identity("Update(Worst): %4.1fms"),
            redrawLongest
        )

        val fpsAveString = String.format(Messages.instance.identity("FPS(ave)     : %4.1f"), fpsAve)
        val fpsString = String.format(Messages.instance.identity("FPS          : %4.1f"), fps)

        ex.fastTextEntity.apply {
            enabled = true
            // Anchored 200 px left of the viewport's right edge and 30 px below its top, in
            // component coordinates.
            transform.position.x = viewPortRectOnComponent.maxX - 200f
            transform.position.y = viewPortRectOnComponent.y + 30f
            meshRenderer.curMaterial.setColor("baseColor", CColor(FlatLaFCommon.getTheme().foregroundColor()))
            // The Overlay sorting layer keeps the text above the scene content.
            meshRenderer.setSortingLayer(SortingLayer.Overlay.instance)

            text =
                if (DebugUtil.developerMode || InhouseLicense.isInhouseLicensed) {
                    "$updateString\n" +
                            "$updateLongestString\n" +
                            "$redrawString\n" +
                            "$redrawLongestString\n" +
                            "$fpsAveString\n" +
                            "$fpsString\n"
                } else {
                    "$updateString\n" +
                            "$updateLongestString\n" +
                            "$redrawString\n" +
                            "$redrawLongestString\n" +
                            "$fpsAveString\n" +
                            "$fpsString\n"
                }

            // The text mesh must be rebuilt after the text changes, or the old glyphs stay on
            // screen.
            updateMesh()
        }

        // Ending and at once beginning the measure makes each call close one interval and open the
        // next, so renderHistory records the time from one layout to the next.
        debugState.renderHistory.endMeasure()
        debugState.renderHistory.beginMeasure()
    }



    fun hidePerformanceText(context: CEViewContext) { clearPerformanceText(context.developSetting,context.sceneGraph) }
    /**
     * Hides the text. The mesh is rebuilt only when text was present, so repeated hides do no mesh
     * work.
     */
    fun clearPerformanceText(debugState: DebugState, ex: CESceneGraphEx) {
        ex.fastTextEntity.apply {
            enabled = false
            if (text != "") {
                text = ""
                updateMesh()
            }
        }
        // The measure is restarted here too, so the first interval after showing again starts at
        // the last hide.
        debugState.renderHistory.endMeasure()
        debugState.renderHistory.beginMeasure()
    }




    /**
     * Draws "Recording..." through the render system's draw commands, 150 px in from the right and
     * 70 px up from the bottom of the viewport, at size 32 in the theme's recording colour.
     */
    fun showRecordingText(context: CEViewContext)
    {
        val viewPortRectOnComponent = context.cameraManager.viewportRectOnComponent
        val x = viewPortRectOnComponent.maxX - 150.0f
        val y = viewPortRectOnComponent.maxY - 70.0f
        val color = CColor(FlatLaFCommon.getTheme().recordingTextColor())
        val drawer = context.renderSystem.drawCommands
        // Parent and mode must be set before drawText, so the text lands under objectsOnComponent
        // in the overlay layer.
        drawer.parent = context.sceneGraph.objectsOnComponent
        drawer.mode = SortingLayer.Overlay.instance
        drawer.drawText(
            "Recording...",
            FontFactory.instance.dialogFont(32),
            x,
            y,
            0.0f,
            32f,
            color
        )

    }


    /**
     * Replays the last mouse event as a move at the same place after 50 ms, so the view can react
     * without the mouse moving.
     */
    fun redispatchDelayedMouseMove(context: CEViewContext, actionContext: ActionContext, time: Long) {
        // With no mouse event yet, nothing is scheduled.
        val me = context.lastMouseEvent ?: return
        UiThreads.instance.invokeLaterAfter(50L) {
            // The replay runs only if context.inputEventTime still equals time, so a later change
            // of that time cancels it.
            if (time == context.inputEventTime) {
                val moveEvent = WidgetMouseEvent(
                    me.widget!! as CWidget, EventType.MOUSE_MOVED,
                    me.localX,
                    me.localY,
                    me.getScreenX(),
                    me.getScreenY()
                )
                context.onInputEvent(moveEvent)
            }
        }
    }


    /**
     * Shows text in a hint box over the view for duration seconds and returns the box, or null. A
     * hint with the same hintKey is reused in place instead of stacked. A new hint is made only
     * for a positive duration. Any Throwable is printed and gives null.
     */
    fun showHint(
        context: CEViewContext,
        text: String,
        duration: Float,
        hintKey: String? = text,
        func: ((GButtonEntity) -> Unit)? = null,
        cbut:GVector2?=null
    ): HintEntity? {
        try {

            //すべてのHintEntityを取得し、該当するものと、その他に分ける
            val hintBounds = hintFont.calcBounds(text).expand_new(10f,10f)
            // partition splits the hints into those with this key, which are also taken out of the
            // children list here and added back below, and all others. A null hintKey matches
            // nothing.
            var (hintEntities, allHintEntities) = context.sceneGraph.objectsOnComponent.children.mapNotNull { it as? HintEntity }.let {allHints->
                allHints.partition { hintEntity->
                    if(hintKey != null && hintEntity.hintKey == hintKey) {
                        context.sceneGraph.objectsOnComponent.children.remove(hintEntity)
                        true
                    } else {
                        false
                    }
                }
            }

            //有効なHintEntityだけに絞る
            allHintEntities = allHintEntities.filter { it.enabled }

            // 追加するHintEntityを作成する。すでにあるhintEntitiesから得る場合もある
            var newHintEntity =
                if (hintEntities.isNotEmpty()) {
                    // A reused hint gets the new text and keeps its current top. If it is hidden,
                    // it is placed in a free slot like a new hint.
                    hintEntities.first().apply {
                        this.text = text
                        hintBounds.y = this.boundsOnComponent_testImpl.toRect().minY.toFloat()
                        if(!this.enabled) {
                            val bottom = context.cameraManager.viewportRectOnComponent.maxY
                            // 29 is added to the box height as the slot pitch used by
                            // findFreeHintY.
                            hintBounds.y = findFreeHintY(allHintEntities,bottom.toFloat(),hintBounds.height + 29)
                        }
                    }
                }
                else if (duration > 0f) {
                    // New hints go in the lowest free slot above the viewport bottom, so several
                    // hints stack upward.
                    val bottom = context.cameraManager.viewportRectOnComponent.maxY
                    hintBounds.y = findFreeHintY(allHintEntities,bottom.toFloat(),hintBounds.height + 29)
                    HintEntity(text,
                        hintKey,
                        font = hintFont,
                        relativeBoundsOnParent = hintBounds,
                        padding = CInsets(10,10),
                        enabled = true
                    )
                }
                // 既存のものが無く、表示時間も0以下の場合はnull
                else {
                    // With no hint to reuse and no positive duration, nothing is shown.
                    null
                }

            // 位置と色を設定し、時間経過で消す
            newHintEntity?.let { hintEntity->

                val bottom = context.cameraManager.viewportRectOnComponent.maxX

                //位置指定があればそちらを使う
                hintBounds.x = bottom - hintBounds.width - 5
                // x is put 5 px left of the viewport's right edge from maxX. cbut, when given,
                // replaces both x and the stacked y.
                if(cbut!=null) {
                    hintBounds.x = cbut.x
                    hintBounds.y = cbut.y
                }
                hintEntity.textColor = CColor(FlatLaFCommon.getTheme().foregroundColor())
                // Only a reused hint reaches here with a duration of 0 or less, and it is hidden,
                // so a zero duration hides a keyed hint at once.
                hintEntity.enabled = duration > 0f
                hintEntity.setBoundsOnComponent(hintBounds,1f)
                hintEntity.bounds = hintBounds

                hintEntity.func=func
                // Each colour key falls back to ColorUtils' fallback colour when the theme has no
                // value for it.
                var co_:Color?= ColorUtils.instance.getColor("CubismCommon.gl.viewArea.hintEntity.textColor")
                if(co_==null) {
                    co_= ColorUtils.instance.fallbackColor()
                }
                hintEntity.textColor=CColor(co_)
                co_= ColorUtils.instance.getColor("CubismCommon.gl.viewArea.hintEntity.normalBackgroundColor")
                if(co_==null) {
                    co_= ColorUtils.instance.fallbackColor()
                }
                hintEntity.normalBackgroundColor=CColor(co_)

                co_= ColorUtils.instance.getColor("CubismCommon.gl.viewArea.hintEntity.hoverColor")
                if(co_==null) {
                    co_= ColorUtils.instance.fallbackColor()
                }
                hintEntity.hoverColor=CColor(co_)
                co_= ColorUtils.instance.getColor("CubismCommon.gl.viewArea.hintEntity.pressedColor")
                if(co_==null) {
                    co_= ColorUtils.instance.fallbackColor()
                }
                hintEntity.pressedColor=CColor(co_)


                // Added under objectsOnComponent. A reused hint was removed above, so it is listed
                // once.
                context.sceneGraph.objectsOnComponent.children.add(hintEntity)

                // 非表示にした後、削除する
                if (hintKey != null) {
                    // The callback key joins the hint key with the view's hash code, so the same
                    // hint in two views keeps separate timers.
                    val uniqueCallbackKey = hintKey + "_ViewContext@" + context.hashCode()
                    // duration秒後に非表示にし、さらに5秒後に削除する
                    UiThreads.instance.invokeLaterOnce((duration * 1000).toLong(), uniqueCallbackKey, true) {
                        if (hintEntity.enabled) {
                            hintEntity.enabled = false
                            context.repaintCanvas() // 消す
                        }
                        // The removal is scheduled under the same key as the hide step and runs
                        // HintRemovalAction for this entity.
                        UiThreads.instance.invokeLaterOnce((5 * 1000).toLong(), uniqueCallbackKey, true,HintRemovalAction(context,hintEntity)
                        )
                    }
                } else {
                    // duration秒後に削除する
                    UiThreads.instance.invokeLaterAfter((duration * 1000).toLong()) {

                        context.sceneGraph.objectsOnComponent.children.remove(hintEntity)
                        if (hintEntity.enabled) {
                            hintEntity.enabled = false
                            context.repaintCanvas() // 消す
                        }

                        // Disposal is final for these, because a keyless hint can never be matched
                        // and reused.
                        hintEntity.disposeAll()

                    }
                }

            }

            return newHintEntity
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Returns the first slot y = bottom − bottomOffset·i, for i = 1, 2, and so on, where no hint's
     * y lies strictly within bottomOffset of it. For example, with bottom 600, offset 60 and one
     * hint at y 500, the slots 540 and 480 are taken and 420 is returned. Each hint blocks at most
     * two slots, so the loop ends within 2n + 1 tries.
     */
    private fun findFreeHintY(allHintEntities: List<HintEntity>, bottom: Float, bottomOffset: Float): Float {

        var i = 0

        while (true) {
            i++

            val y = bottom - bottomOffset * i

            val intersection = allHintEntities.any {
                it.bounds.y < y + bottomOffset && it.bounds.y > y - bottomOffset
            }

            if (!intersection) {
                return y
            }
        }
    }

    /**
     * Draws the frame of the view area with its own line camera. The pack's current view gets the
     * active colour and other views the inactive one.
     */
    fun drawViewAreaLine(context: CEViewContext, renderContext: RenderContext, gl: GL3) {
        val appearanceSetting = context.appearanceSetting
        renderContext.applyCamera(appearanceSetting.lineCamera)
        val entity = appearanceSetting.lineBox
        if (context.completePack.currentViewContext == context) {
            appearanceSetting.lineBox.lineRenderer.material?.setColor(
                "lineColor",
                CColor(SGStyle.ViewAreaLine.instance.activeColor())
            )
        } else {
            appearanceSetting.lineBox.lineRenderer.material?.setColor(
                "lineColor",
                CColor(SGStyle.ViewAreaLine.instance.inactiveColor())
            )
        }

        // -0.991 for the frame versus -0.9999 for the background panel keeps the two apart in
        // depth.
        appearanceSetting.lineBox.transform.position.z = -0.991f // Z順序調整
        // The width is read from settings on every draw, so a changed setting shows on the next
        // frame.
        appearanceSetting.lineBox.lineRenderer.lineWidth = AppSetting.draw.viewAreaLineWidth2

        renderEntity(entity, context, renderContext)

        // Reports any GL error raised by the draw under the given label.
        BufferHelper.instance.checkGlError(gl, "post draw line")
    }

    /** The render systems that draw the frame and background entities of the view areas. */
    private val entityRenderSystems = WeakHashMap<GEntity, RenderSystem>()

    /** Draws [entity] alone, with the camera set on [renderContext]. */
    private fun renderEntity(entity: GEntity, context: CEViewContext, renderContext: RenderContext) {
        // One RenderSystem per entity is made on first use and reused on later frames. It draws
        // only that entity in the viewport of the view.
        entityRenderSystems.getOrPut(entity) { RenderSystem(entity) }
            .renderScene(renderContext, context.cameraManager.viewportRectOnComponent, false)
    }

    /**
     * Draws the background panel of the view area with the background camera, in the same way as
     * the frame.
     */
    fun drawViewAreaMesh(context: CEViewContext, renderContext: RenderContext, gl: GL3) {
        val appearanceSetting = context.appearanceSetting
        renderContext.applyCamera(appearanceSetting.backgroundCamera)
        val entity = appearanceSetting.backgroundPanel
        entity.transform.position.z = -0.9999f // Z順序調整

        renderEntity(entity, context, renderContext)

        BufferHelper.instance.checkGlError(gl, "post draw line")
    }

    /**
     * Same as showFpsGraph: advances the counter and lays out the graph.
     */
    fun updateFpsGraph(context: CEViewContext) { layoutFpsGraph(context.developSetting,context.sceneGraph,context.cameraManager.viewportRectOnComponent) }
    /**
     * Starts the FPS counter on first use, counts this call as one tick, redraws the graph from
     * the records up to the counter's capacity, and places it 130 px left of the viewport's right
     * edge and 30 px below its top.
     */
    fun layoutFpsGraph(debugState: DebugState, ex: CESceneGraphEx,viewPortRectOnComponent:CRect) {
        val counter = debugState.fpsCounter
        if (!counter.isSampling) {
            counter.start()
        }
        counter.tick()

        val fpsGraphEntity = ex.fpsGraphEntity
        fpsGraphEntity.apply {
            enabled = true

            updateGraph(
                counter.getRecords(),
                counter.capacity
            )
            transform.position.let {
                it.x = viewPortRectOnComponent.maxX - 130f
                it.y = viewPortRectOnComponent.y + 30f
            }
        }
    }

    fun showFpsGraph(context: CEViewContext) { layoutFpsGraph(context.developSetting,context.sceneGraph,context.cameraManager.viewportRectOnComponent) }
    /**
     * Stops sampling so hidden frames are not counted, then hides the graph. A later layout call
     * starts sampling again.
     */
    fun hideFpsGraph(debugState: DebugState, ex: CESceneGraphEx) {
        val counter = debugState.fpsCounter
        if (counter.isSampling) {
            counter.stop()
        }
        ex.fpsGraphEntity.enabled = false
    }

    //------------------------------------------------------------
    // Display menu: vertex labels and the user's operations
    //------------------------------------------------------------

    /** The hint key of the user's operations shown over the bottom of a view. */
    const val USER_OPERATION_HINT = "userOperation"

    /**
     * Only these four modifiers are named in user-operation hints; other bits of modifiersEx, such
     * as held mouse buttons, are masked out.
     */
    private const val MODIFIER_KEYS = InputEvent.SHIFT_DOWN_MASK or InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK or InputEvent.META_DOWN_MASK

    private val vertexLabelFont = FontFactory.instance.dialogFont(14)

    /**
     * A fixed opaque blue, independent of the theme.
     */
    private val vertexLabelColor = CColor(0.1f, 0.3f, 1f, 1f)

    /**
     * Display > vertex index ([id] false) or vertex id ([id] true): turns its setting over, checks
     * its item as the setting is, and draws the canvas again.
     */
    fun toggleVertexLabels(ctrl: CEAppCtrl, id: Boolean) {
        val view = ctrl.mainFrameCtrl.viewCtrl
        if (id) {
            AppSetting.ArtMesh.drawVertexId = !AppSetting.ArtMesh.drawVertexId
            // The menu item is set from the setting rather than toggled on its own, so the two
            // stay in step.
            view.drawArtMeshVertexId.isSelected = AppSetting.ArtMesh.drawVertexId
        } else {
            AppSetting.ArtMesh.drawVertexIndex = !AppSetting.ArtMesh.drawVertexIndex
            view.drawArtMeshVertexIndex.isSelected = AppSetting.ArtMesh.drawVertexIndex
        }
        // Repaints so the labels appear or vanish at once.
        ctrl.completePack.repaintCanvas()
    }

    /** Display > user operations: turns its setting over and checks its item as the setting is. */
    fun toggleUserOperation(ctrl: CEAppCtrl) {
        AppSetting.canvas.isShowUserOperation = !AppSetting.canvas.isShowUserOperation
        ctrl.mainFrameCtrl.viewCtrl.menuShowUserOperation.isSelected = AppSetting.canvas.isShowUserOperation
    }

    /**
     * The labels of the vertices of the art meshes selected in [context], with the places of the
     * vertices on the canvas: the index of each vertex and/or its id in the editable mesh of the
     * art mesh (as the Display menu asks; a vertex without an id gets none).
     */
    fun vertexLabels(context: CEViewContext_ModelingView): List<Pair<String, GVector2>> {
        val index = AppSetting.ArtMesh.drawVertexIndex
        val id = AppSetting.ArtMesh.drawVertexId
        // With both settings off, the selection is not read at all.
        if (!index && !id) return emptyList()
        val labels = ArrayList<Pair<String, GVector2>>()
        val meshes = context.doc.editMode_modeling.selector.getAllSelectedObjects(context.model).filterIsInstance<CArtMesh>()
        for (mesh in meshes) {
            val points = mesh.source.editableMesh?.points
            // The index follows getAllPointRefEx order. The id comes from the editable mesh point
            // at the same index, and a missing editable mesh or point gives no id.
            mesh.getAllPointRefEx().forEachIndexed { i, point ->
                val parts = listOfNotNull(if (index) "$i" else null, if (id) points?.getOrNull(i)?.pointUid?.toString() else null)
                // With only ids asked for, a vertex without an id gets no label; with both, the
                // parts are joined by " : ".
                if (parts.isNotEmpty()) labels += parts.joinToString(" : ") to point.getPosOnCanvas()
            }
        }
        return labels
    }

    /** Draws the [vertexLabels] of [context] beside their vertices, at a fixed size on the screen. */
    fun drawVertexLabels(context: CEViewContext_ModelingView) {
        val labels = vertexLabels(context)
        if (labels.isEmpty()) return
        val drawer = context.renderSystem.drawCommands
        drawer.parent = context.sceneGraph.objectsOnComponent
        drawer.mode = SortingLayer.Overlay.instance
        for ((text, pos) in labels) {
            // Vertices that documentToComponent cannot map are skipped.
            val p = context.cameraManager.documentToComponent(pos) ?: continue
            // Placed 4 px right of and 18 px above the vertex in component pixels, so the labels
            // keep their size at any zoom.
            drawer.drawText(text, vertexLabelFont, p.x + 4f, p.y - 18f, 0f, 14f, vertexLabelColor)
        }
    }

    /**
     * Shows the user's mouse operation [event] (a button pressed or the wheel, after the modifier
     * and other keys held) over the bottom of [context] while the Display menu asks for it.
     */
    fun showUserOperation(context: CEViewContext, event: CInputEvent) {
        if (!AppSetting.canvas.isShowUserOperation) return
        val mouse = event.inputEvent as? MouseEvent ?: return
        // Any wheel event is shown. Other events are shown only on a press of the left, middle or
        // right button; releases, moves and other buttons return without a hint.
        val action = when {
            event.isMouseWheel() -> Messages.identity("Wheel")
            !event.isMousePressed() -> return
            else -> when (MouseButton.fromEvent(mouse)) {
                MouseButton.LeftButton -> Messages.identity("Left button")
                MouseButton.CenterButton -> Messages.identity("Middle button")
                MouseButton.RightButton -> Messages.identity("Right button")
                else -> return
            }
        }
        // The held modifiers are named as AWT gives them and followed by "+", or left out when
        // none are held.
        val modifiers = InputEvent.getModifiersExText(mouse.modifiersEx and MODIFIER_KEYS).let { if (it.isEmpty()) "" else "$it+" }
        // A key code of 0 means no key is held, so no key part is added.
        val key = event.getPrimaryKeyCode().let { if (it == 0) "" else KeyEvent.getKeyText(it) + "+" }
        // The fixed hint key makes each new operation replace the shown one rather than stack, for
        // 1.5 seconds.
        context.showHint(modifiers + key + action, 1.5f, USER_OPERATION_HINT)
    }

    //------------------------------------------------------------
    // Display > onion skin: the ghosts of the model
    //------------------------------------------------------------

    /**
     * The colour of the ghosts: their triangles filled a third opaque (premultiplied, as the filled
     * shapes are blended), their mesh more opaque.
     */
    private val ghostFillColor = CColor(0.35f, 0.105f, 0.07f, 0.35f)
    /**
     * The fill's RGB is this colour's 1, 0.3, 0.2 times 0.35, the fill alpha, which is the
     * premultiplied form of the same hue.
     */
    private val ghostMeshColor = CColor(1f, 0.3f, 0.2f, 0.8f)

    /**
     * The ghosts of the onion skin of [context]: the positions of the visible art meshes of its
     * model at each ghost pose, none while its onion skin is off. A form animation view (Display >
     * onion skin > form animation) shows its track [AnimationPreviewSetting.onionSkinBefore] frames
     * before and [AnimationPreviewSetting.onionSkinAfter] frames after the current frame; another
     * modeling view (> modeler) shows the keys of the parameter selected in the parameter palette
     * next below and next above its value. The model is in its current pose again afterwards.
     */
    fun onionskinGhosts(context: CEViewContext_ModelingView): List<Map<CArtMesh, FloatArray>> {
        val model = context.model
        val setting = AppSetting.tool.onionskinSetting
        val poses: List<Pair<Map<CParameterGuid, Float>, OnionSkinData?>> = if (context is CEViewContext_FormAnimationView) {
            if (!setting.previewEnabled_formAnimation.get()) return emptyList()
            val frame = model.formAnimationHandler.getCurrentFramePos()
            // Frames equal to the current one are dropped, so a count of 0 removes that side. For
            // example, frame 10 with before 2 and after 3 gives frames 8 and 13. Each frame's
            // track values are kept only for parameters the model has.
            listOf(frame - AnimationPreviewSetting.onionSkinBefore, frame + AnimationPreviewSetting.onionSkinAfter).filter { it != frame }.map { f ->
                context.track.calcParameterValues(f).mapNotNull { (id, v) -> model.parameterSet[id]?.let { it.guid to v.toFloat() } }.toMap() to OnionSkinData(context.track, f)
            }
        } else {
            if (!setting.previewEnabled_modeler.get()) return emptyList()
            val parameter = context.completePack.mainFrameCtrl.paletteCtrl_param.parameterPalette().selectedParameter() ?: return emptyList()
            val value = model.parameterSet[parameter.guid]?.value ?: return emptyList()
            // The keys of every object's binding for the parameter are gathered. The nearest key
            // strictly below and strictly above the value give at most two ghosts; for example,
            // keys -1, 0, 1 and value 0.3 give 0 and 1.
            val keys = model.allObjects.mapNotNull { it.source.keyformGridSource.findKeyformBinding(parameter.guid) }.flatMap { it.keys.toList() }
            listOfNotNull(keys.filter { it < value }.maxOrNull(), keys.filter { it > value }.minOrNull()).map { mapOf(parameter.guid to it) to null }
        }
        if (poses.isEmpty()) return emptyList()
        // All current values are saved before any pose is applied, so they can be put back
        // afterwards.
        val current = model.parameterSet.parameters.associate { it.guid to it.value }
        val ghosts = poses.map { (values, onion) ->
            for ((guid, v) in values) model.parameterSet.setValue(guid, v)
            // The appearance must be updated after setting the values, so calculatedForm holds
            // this pose before its positions are copied.
            ModelUpdater.updateAppearance(model, ModelingSelectionState(context), context.doc, context, onion)
            // positionsOnCanvas copies the positions, so the next pose does not change this ghost.
            model.allArtMeshes.filter { it.source.isVisibleInHierarchy() }.associateWith { positionsOnCanvas(it) }
        }
        // Restoring the saved values and updating again returns the model to its current pose for
        // the normal draw.
        for ((guid, v) in current) model.parameterSet.setValue(guid, v)
        ModelUpdater.updateAppearance(model, ModelingSelectionState(context), context.doc, context)
        return ghosts
    }

    /**
     * The ghosts of the onion skin of the scene view [context] (Display > onion skin > animator):
     * the positions of the visible art meshes of the models of its tracks at each onion skin marker
     * of the scene (but the current frame). The scene is at its current frame again afterwards.
     */
    fun sceneOnionskinGhosts(context: CEViewContext_SceneView): List<Map<CArtMesh, FloatArray>> {
        // The scene is moved only when the animator onion skin is on and at least one marker
        // differs from the current frame.
        if (!AppSetting.tool.onionskinSetting.previewEnabled_animator.get()) return emptyList()
        val scene = context.sceneInstance
        val current = scene.currentTime.framePos
        val frames = context.sceneSource.onionSkinMarker.filter { it != current }
        if (frames.isEmpty()) return emptyList()
        val ghosts = frames.map { frame ->
            scene.update(context, frame)
            // The models are read right after the scene is updated to this frame, before the next
            // frame moves them.
            scene.allTrackInstances.filterIsInstance<CMvTrack_Live2DModel_Instance>().mapNotNull { it.model }
                .flatMap { it.allArtMeshes }.filter { it.source.isVisibleInHierarchy() }.associateWith { positionsOnCanvas(it) }
        }
        // Updating back to the current frame restores the scene for the normal draw.
        scene.update(context, current)
        return ghosts
    }

    /** The points of the calculated form of [mesh] where the canvas shows them. */
    private fun positionsOnCanvas(mesh: CArtMesh): FloatArray {
        // Positions hold x, y pairs, and each pair is mapped by the mesh's local-to-world matrix;
        // for example, positions [x0, y0, x1, y1] give two mapped points in a new array.
        val m = mesh.transform.localToWorldMatrix
        val p = mesh.calculatedForm.positions
        val out = FloatArray(p.size)
        for (i in p.indices step 2) m.transformVector2(GVector2(p[i], p[i + 1])).let { out[i] = it.x; out[i + 1] = it.y }
        return out
    }

    /**
     * Draws the [ghosts] of an onion skin with [drawer] in the ghost colour, and the mesh of the art
     * meshes on the ghosts or on the current pose, as Display > onion skin > show mesh asks.
     */
    fun drawOnionskin(drawer: ShapeDrawer, ghosts: List<Map<CArtMesh, FloatArray>>) {
        // Without ghosts, not even the current mesh is drawn.
        if (ghosts.isEmpty()) return
        val meshOnGhost = AppSetting.tool.onionskinSetting.showMeshOnGhost.get()
        for (ghost in ghosts) {
            // Every ghost is filled, with edges too when the mesh is shown on ghosts.
            for ((mesh, positions) in ghost) drawGhostMesh(drawer, mesh.source.indices, positions, meshOnGhost)
        }
        if (!meshOnGhost) {
            // Otherwise the mesh is drawn once, as edges only, at the current pose of the art
            // meshes found in the first ghost.
            for (mesh in ghosts.first().keys) drawGhostMesh(drawer, mesh.source.indices, positionsOnCanvas(mesh), true, false)
        }
    }

    /** The triangles [indices] of the points [p]: filled when [fill], their edges when [edges]. */
    private fun drawGhostMesh(drawer: ShapeDrawer, indices: IntArray, p: FloatArray, edges: Boolean, fill: Boolean = true) {
        // indices holds three entries per triangle, and any remainder is ignored.
        for (t in 0 until indices.size / 3) {
            // Each index is doubled because positions hold x, y pairs; for example, index 5 reads
            // p[10] and p[11].
            val (a, b, c) = Triple(indices[t * 3] * 2, indices[t * 3 + 1] * 2, indices[t * 3 + 2] * 2)
            if (fill) drawer.drawTriangle(p[a], p[a + 1], 0f, p[b], p[b + 1], 0f, p[c], p[c + 1], 0f, ghostFillColor)
            // Edges are drawn per triangle, so an edge shared by two triangles is drawn twice.
            if (edges) {
                drawer.drawLineSegment(p[a], p[a + 1], 0f, p[b], p[b + 1], 0f, ghostMeshColor, 1f)
                drawer.drawLineSegment(p[b], p[b + 1], 0f, p[c], p[c + 1], 0f, ghostMeshColor, 1f)
                drawer.drawLineSegment(p[c], p[c + 1], 0f, p[a], p[a + 1], 0f, ghostMeshColor, 1f)
            }
        }
    }
}
