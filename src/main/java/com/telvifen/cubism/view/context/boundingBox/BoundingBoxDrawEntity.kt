/*
 * Draws a selection overlay for a bounding box on the canvas: an outline, eight handle points, a
 * cross through the centre, a cube move handle and a column of up to three icon buttons.
 * Subclasses pick the box for an edit mode and answer the mode questions that choose colour and
 * visibility. update() fetches the box and its rect from the action context, moves the corners
 * into device space, pushes them outward by a pixel margin and feeds the results to each child
 * entity. Each update call adds this entity to the scene graph's canvas layer and the buttons to
 * its component layer, marking them volatile. The last box and action context are kept so button
 * callbacks can act on them later.
 */
package com.telvifen.cubism.view.context.boundingBox

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.guiEntity.ButtonIcons
import com.telvifen.cubism.view.context.guiEntity.GIconButtonEntity
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandlerChecker
import com.telvifen.doc.IEditMode
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GBoxLineEntity
import com.telvifen.graphics3d.geometry.GCubeEntity
import com.telvifen.graphics3d.geometry.GLineSegmentEntity
import com.telvifen.graphics3d.geometry.GSimplePointsEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.sceneGraph.GSceneGraph
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CAffine
import com.telvifen.type.CColor
import res.Cubism3_Res

/**
 * All child renderers use the Overlay sorting layer with orderInLayer 0.
 */
abstract class BoundingBoxDrawEntity : GEntity("Bounding Box") {
    val eBox: GBoxLineEntity
    val eCrossLine: GLineSegmentEntity
    val ePoints: GSimplePointsEntity
    val eMoveHandle: GCubeEntity
    val eHideButton: GIconButtonEntity
    val adjustAngleButton: GIconButtonEntity
    val eWarpButton: GIconButtonEntity
    val buttons: List<GIconButtonEntity>

    /**
     * Set only by update(), once both the edit mode and the box are non-null. Until then they stay
     * null, so the hide and warp callbacks do nothing but run their commands.
     */
    var lastBoundingBox: ACBoundingBox? = null
    var lastActionPack: ActionContext? = null

    init {
        // This starting rect is replaced by setupBounds on every visible update.
        eBox = GBoxLineEntity("Bounding", GRectF(-1f, -1f, 2f, 2f), 0f).apply {
            lineRenderer.material!!.shader = BlendCompatibility.instance.basicShader()
            lineRenderer.sortingLayer = SortingLayer.Overlay
            lineRenderer.orderInLayer = 0
        }
        eCrossLine = GLineSegmentEntity("CrossLine").apply {
            lineRenderer.sortingLayer = SortingLayer.Overlay
            lineRenderer.orderInLayer = 0
        }
        ePoints = GSimplePointsEntity("Points", BuiltinShaders.simplePointBox).apply {
            pointRenderer.step = 2
            // With step 2, the 16 floats hold eight 2D points: four corners at slots 0–3 and four
            // edge midpoints at slots 4–7, written through setPosition in update().
            pointRenderer.positions = FloatArray(4 * 4)
            pointRenderer.indices = IntArray(8) { it }
            pointRenderer.pointSize = 4f
            pointRenderer.updateMeshData()
            pointRenderer.sortingLayer = SortingLayer.Overlay
            pointRenderer.orderInLayer = 0
        }

        // The handle gets its own GMaterial, so setting its baseColor in update() does not touch
        // the outline's material.
        eMoveHandle = GCubeEntity("eMoveHandle").apply {
            val m = GMaterial()
            m.shader = BlendCompatibility.instance.basicShader()

            meshRenderer.material = m

            meshRenderer.sortingLayer = SortingLayer.Overlay
            meshRenderer.orderInLayer = 0
        }

        eHideButton = createButton(HIDE_BUTTON_ICON_SET) { hideButtonPressed() }
        adjustAngleButton = createButton(ADJUST_ANGLE_BUTTON_ICON_SET) {
            CEAppCtrl.getInstance().command_adjust_bounding_box_angle()
        }
        eWarpButton = createButton(GRID_BUTTON_ICON_SET) {
            CEAppCtrl.getInstance().command_createWarpHandler()
            lastActionPack?.refresh()
        }
        // The list order matches the order in which update() stacks the buttons, and all three are
        // enabled or disabled together.
        buttons = listOf(eHideButton, adjustAngleButton, eWarpButton)

        children.add(eBox)
        children.add(ePoints)
        children.add(eMoveHandle)
        children.add(eCrossLine)
        buttons.forEach { children.add(it) }
    }

    /**
     * Builds a non-toggle button that starts selected and becomes selected again after each
     * action. setupButton clears the flag and resets the icon to its normal state when its bounds
     * test fails.
     */
    fun createButton(icons: ButtonIcons, action: () -> Unit) =
            GIconButtonEntity(
                    rect = GRectF(0f, 0f, ICON_BUTTON_SIZE, ICON_BUTTON_SIZE),
                    isToggle = false,
                    buttonIcons = icons).apply {
                isButtonSelected = true
                onAction = { _, _ ->
                    action()
                    isButtonSelected = true
                }
            }

    /**
     * Marks the last box as temporarily hidden and refreshes the last context so the next update
     * can react; it does nothing before the first successful update.
     */
    fun hideButtonPressed() {
        lastBoundingBox?.setTemporaryHiding(true)
        lastActionPack?.refresh()
    }

    abstract fun isBoundingBoxNoEffectMode(actionPack: ActionContext): Boolean

    abstract fun isDeformerNoEffectMode(actionPack: ActionContext): Boolean

    abstract fun isBoundingBoxVisibleMode(actionPack: ActionContext): Boolean

    /**
     * Returning null makes update() exit before it stores the box or context.
     */
    abstract fun getBoundingBox(editMode: IEditMode): ACBoundingBox?

    abstract fun isDisable(actionPack: ActionContext): Boolean

    /**
     * Call this once per redraw with the current scene graph. It exits early without touching the
     * children when there is no edit mode or box, and it hides all children when the rect is null,
     * hiding is set in the settings, or the box is not visible.
     */
    fun update(actionPack: ActionContext, graph: GSceneGraph) {
        @Suppress("NAME_SHADOWING")
        val mode = actionPack.editMode() ?: return
        @Suppress("NAME_SHADOWING") val box = getBoundingBox(mode) ?: return
        // The reset runs before the box is remembered and before its rect is read.
        box.resetBoundingBoxIfNeed(actionPack)

        lastActionPack = actionPack
        lastBoundingBox = box

        val isDisable = isDisable(actionPack)
        // A flat rect is given non-zero extent by COMPENSATION_RATE through expand_new. Only one
        // case applies: if both width and height are zero, only the width branch runs.
        val seq = box.getBoundingRect(actionPack)?.run {
            when {
                0f == width -> expand_new(0f, COMPENSATION_RATE, 0f, COMPENSATION_RATE)
                0f == height -> expand_new(COMPENSATION_RATE, 0f, COMPENSATION_RATE, 0f)
                else -> this
            }
        }
        val boundingBoxVisibleMode = isBoundingBoxVisibleMode(actionPack)
        val isBoundingBoxNoEffectMode = isBoundingBoxNoEffectMode(actionPack)
        val isDeformerNoEffectMode = isDeformerNoEffectMode(actionPack)

        // In this branch, lastBoundingBox and lastActionPack have already been updated even though
        // nothing is drawn.
        if (AppSetting.canvas.hideSelectedState || seq == null || !boundingBoxVisibleMode) {
            eBox.enabled = false
            ePoints.enabled = false
            eMoveHandle.enabled = false
            eCrossLine.enabled = false
            buttons.forEach { it.enabled = false }
            return
        }

        eBox.enabled = true
        ePoints.enabled = true
        eMoveHandle.enabled = true
        eCrossLine.enabled = true
        buttons.forEach { it.enabled = true }

        val zBase = 0f
        val matToDeviceTransfer = box.transformBoxToTransformed
        // The first true case wins: box no-effect, then deformer no-effect, then disabled,
        // otherwise selected.
        val color = when {
            isBoundingBoxNoEffectMode -> CColor(0xFF008800)
            isDeformerNoEffectMode -> CColor.deformerNoEffect
            isDisable -> CColor.disabled
            else -> CColor.selected
        }
        // The corner indices below wrap modulo 4, so cornerPoints must yield exactly four corners
        // in ring order.
        val glPosBuf = seq.cornerPoints.map { matToDeviceTransfer.transform(it) }

        val distanceFromCenterGlPos: Float =
                actionPack.pixelScale() * ACBoundingBox.BoundingBoxSetting.margin
        // Push each corner outward along the bisector of its two edges
        val expandedGlPosBuf = glPosBuf.mapIndexed { i, pos ->
            val s = (glPosBuf[i] - glPosBuf[(i + 1) % 4]).normalize_new()
            val u = (glPosBuf[i] - glPosBuf[(i + 3) % 4]).normalize_new()
            val dir = (s + u).normalize_new()
            val expanded = pos + dir * distanceFromCenterGlPos
            ePoints.setPosition(i, expanded)
            expanded
        }

        // Midpoint i lies halfway between expanded corners i and i+1, so midpoints 0 and 2 sit on
        // opposite edges, as do 1 and 3.
        var middlePointGlPosBuf = expandedGlPosBuf
                .mapIndexed { i, _ ->
                    expandedGlPosBuf[i].interpolate(expandedGlPosBuf[(i + 1) % 4], 0.5f)
                }
                .mapIndexed { i, it ->
                    ePoints.setPosition(i + 4, it)
                    it
                }

        with(eBox) {
            setupBounds(expandedGlPosBuf, zBase)
            // The positions are already in device space, so the outline's own transform is reset
            // to identity.
            transform.setAffine(CAffine(), 0f)
            lineRenderer.lineWidth = 0.7f

            with(lineRenderer.material!!) {
                setColor("baseColor", color.toPremultiplied())
            }
        }

        // The cross is two segments joining the midpoints of opposite edges. It is opaque in
        // either no-effect mode and drawn at alpha 0.1 otherwise.
        eCrossLine.run {
            setLineSegments(listOf(
                    middlePointGlPosBuf[0],
                    middlePointGlPosBuf[2],
                    middlePointGlPosBuf[1],
                    middlePointGlPosBuf[3]
            ), zBase)
            lineRenderer.lineWidth = 0.7f
            lineRenderer.lineColor = color.toPremultiplied(
                    a = if (isBoundingBoxNoEffectMode || isDeformerNoEffectMode) 1f else 0.1f)
        }

        ePoints.pointRenderer.run {
            // A fresh point material is created on every update and then tinted with the box
            // colour.
            material = GMaterial("").apply { shader = BuiltinShaders.simplePointBox }
            pointSize = POINT_SIZE
            positionsBuffer.markDirty()
            material!!.setColor("baseColor", color.toPremultiplied())
        }

        // 需要跟 mainView 的 dpi 同步
        val dpi = actionPack.viewContext().completePack.mainViewPanel.dpiScale.x

        // The handle sits at the drag position computed from the unexpanded corners. With
        // pixelScale 2 and dpi 1.5, its scale is 0.5*5*2*1.5 = 7.5.
        with(box.getDragMovePos(actionPack, glPosBuf)) {
            val scale = 0.5f * POINT_SIZE * actionPack.pixelScale() * dpi
            val moveHandleColor = CColor.selected
            eMoveHandle.transform.position.set(x, y, zBase)
            eMoveHandle.transform.scale.set(scale, scale, scale)

            with(eMoveHandle.meshRenderer.material!!) {
                setColor("baseColor", color.toPremultiplied(a = 1f))
            }
        }

        // Starts at 40 (24 + 16), one button slot below the hide button.
        var offsetByButton = ICON_BUTTON_OFFSET

        // The offset is in screen pixels, scaled like the handle and added to the hide-button
        // anchor. The result is then converted from document to component coordinates, which must
        // be non-null here.
        fun GIconButtonEntity.setupButton(offset: GVector2) {
            // 需要跟 mainView 的 dpi 同步
            val dpi = actionPack.viewContext().completePack.mainViewPanel.dpiScale.x

            val displayOffset = offset * actionPack.pixelScale() * dpi
            val posOnScreen = box.getHideButtonPos(actionPack, glPosBuf) + displayOffset
            val localPos = actionPack.viewContext().cameraManager.documentToComponent(posOnScreen)
            setBoundsOnComponent(GRectF(localPos!!.x + 0f,
                    localPos.y + 0f,
                    ICON_BUTTON_SIZE,
                    ICON_BUTTON_SIZE), 1f)
            // Tests the button's new bounds against its own top-left position, so the selected
            // flag can reset the icon right after layout.
            if (isButtonSelected && !boundsOnComponent_testImpl.contains(localPos)) {
                selected = icon.normalState()
                isButtonSelected = false
            }

            val objects = graph.objectsOnComponent
            objects.children.add(this)
            graph.setVolatile(this)
        }

        // The hide button sits at offset 0 and the angle button at 40. The warp button sits at 80
        // when the angle button is enabled and at 40 otherwise. The enabled flags assigned here
        // override the true set earlier in update().
        with(eHideButton) { setupButton(GVector2(0f, 0f)) }
        with(adjustAngleButton) {
            setupButton(GVector2(0f, offsetByButton))
            // Only an ActionContext2 can enable angle adjustment.
            enabled = actionPack is ActionContext2 && CBoundingBox_forModel.canAdjustAngle(actionPack)
            offsetByButton += if (enabled) ICON_BUTTON_OFFSET else 0f
        }

        with(eWarpButton) {
            setupButton(GVector2(0f, offsetByButton))
            enabled = TemporaryHandlerChecker.instance.canCreateWarpHandler(actionPack)
        }

        // The entity is added to the canvas layer again on each update, while the buttons were
        // added to the component layer above.
        val canvasLayer = graph.objectsOnCanvas
        canvasLayer.children.add(this)
        graph.setVolatile(this)
    }

    companion object {
        private const val COMPENSATION_RATE = 0.01f

        private const val ICON_BUTTON_SIZE = 24f
        /**
         * The vertical spacing per button: its 24 size plus a 16 gap.
         */
        private const val ICON_BUTTON_OFFSET = ICON_BUTTON_SIZE + 16f

        private const val POINT_SIZE = 5f

        /**
         * These images load once, when the companion object is first initialised.
         */
        private val iconCross = CWritableImage.fromResource(Cubism3_Res.instance.loadResource("image/viewport/BoundingBox-Cross_Default.scale-200.png"))
        private val iconCrossRollOver = CWritableImage.fromResource(Cubism3_Res.instance.loadResource("image/viewport/BoundingBox-Cross_Hover.scale-200.png"))

        private val iconTilt = CWritableImage.fromResource(Cubism3_Res.instance.loadResource("image/viewport/BoundingBox-Tilt_Default.scale-200.png"))
        private val iconTiltRollOver = CWritableImage.fromResource(Cubism3_Res.instance.loadResource("image/viewport/BoundingBox-Tilt_Hover.scale-200.png"))

        private val iconGrid = CWritableImage.fromResource(Cubism3_Res.instance.loadResource("image/viewport/BoundingBox-Grid_Default.scale-200.png"))
        private val iconGridRollOver = CWritableImage.fromResource(Cubism3_Res.instance.loadResource("image/viewport/BoundingBox-Grid_Hover.scale-200.png"))

        /**
         * Each icon set places the default image in the first slot and the hover image in both the
         * third and fourth slots, leaving the other slots null.
         */
        private val HIDE_BUTTON_ICON_SET =
                ButtonIcons(iconCross, null, iconCrossRollOver, iconCrossRollOver, null, null, null)
        private val ADJUST_ANGLE_BUTTON_ICON_SET =
                ButtonIcons(iconTilt, null, iconTiltRollOver, iconTiltRollOver, null, null, null)
        private val GRID_BUTTON_ICON_SET =
                ButtonIcons(iconGrid, null, iconGridRollOver, iconGridRollOver, null, null, null)
    }

}
