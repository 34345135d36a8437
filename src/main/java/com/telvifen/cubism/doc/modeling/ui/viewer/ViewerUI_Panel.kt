/*
 * Builds the viewer's UI: a split pane with tabs for physics settings and scene blending on the
 * left and an attribute palette fed with the current model's parameters on the right, plus an
 * OpenGL drawing panel that shows the model. The drawing panel has a toolbar for background
 * colour, zoom, fit, centring, 100%, pointer position, simulation time and out-of-range physics
 * outputs. All inner classes read the shared activeDocument, so replacing it through
 * setDocumentAndSelectParams changes what the palette sources and the next frame show. While space
 * is held, presses and drags on the drawing panel go to a tool; otherwise they are normalised to
 * -1..1 and written to the main UI's drag state, while wheel and middle-button input zoom and pan
 * the camera. Declaration order matters: the drawing panel's init reads activeDocument and adds
 * the timer and physics labels to its toolbar, so those fields must be created before it.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.jogamp.opengl.GL
import com.jogamp.opengl.GL3
import com.jogamp.opengl.GLCapabilities
import com.jogamp.opengl.GLProfile
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.extension.controller.ControllerPointRef
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsSettingsPanel
import com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending.SceneBlendingPanel
import com.telvifen.cubism.doc.modeling.ui.viewer.sidepanel.ViewerSidePanel
import com.telvifen.cubism.doc.modeling.ui.viewer.tree.ViewerTreePanel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.preview.OWPreviewWidget
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.AppSetting.GuiSetting.FpsDisplayType
import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CESceneGraphEx
import com.telvifen.cubism.view.context.ViewDebugState
import com.telvifen.cubism.view.context.ViewOverlays
import com.telvifen.cubism.view.gl.SGFramework.ViewportHelper
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.AttributePalette
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.ParamAttributeSource
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.WeightedPoint
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.graphics3d.GCamera
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.geometry.GBoxLineEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.rendering.RenderResourceCache
import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.graphics3d.sceneGraph.GCameraManager
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.type.GMatrix23
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.view.glWrapper.GLCallback
import com.telvifen.graphics3d.view.glWrapper.GLJPanelWrapper
import com.telvifen.type.CAffine
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CCursor
import com.telvifen.type.CIcon
import com.telvifen.type.CRect
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CTabbedPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CColorChooserButton
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.event.AdjustableValue
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.CKeyCode
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.UiMouseWheelEvent
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.window.CDialog
import com.telvifen.util.FontFactory
import com.telvifen.util.GuiUtils
import com.telvifen.util.MathUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUConfig

import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.InputEvent
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JSplitPane

import jp.lanlanex.framework.tool.Tool
import jp.lanlanex.framework.tool.ToolEvent
import jp.lanlanex.framework.tool.ToolMouseBinder
import jp.lanlanex.framework.tool.ToolMouseListener
import jp.lanlanex.ui.cursor.CursorKit
import jp.lanlanex.util.PropertyStore

import i18n.CubismMessages
import app.text.Messages

import kotlin.math.roundToInt

/**
 * ビューアのパネル。
 * 左にタブ、右に属性パレットを置いた分割ペインを構成する。
 */
class ViewerUI_Panel(val mainUI: ViewerUI_Main) {
	/**
	 * Shared by every inner class and read again on each use, so the palette source and the
	 * per-frame render always follow the latest document; it must be initialised before
	 * modelPanel, whose init reads it.
	 */
	var activeDocument: ViewerData = mainUI.viewerData

	/** The physics state shown under the model: the outputs that went beyond their parameter's range. */
	val physicsGraph = PhysicsGraphPanel()

	/** The time of the physics simulation shown under the model. */
	val timer = TimerPanel()


	/**
	 * Chosen on a press while space is held; it then receives onPress, onDrag and, on a
	 * left-button release, onRelease.
	 */
	var activeTool: Tool? = null
	private var hoverTool: Tool? = null

	/**
	 * Created after physicsGraph and timer because its initGui adds both labels to the toolbar;
	 * created earlier, those fields would still be null.
	 */
	val modelPanel: DirectModelDrawingPanel = DirectModelDrawingPanel()

	/**
	 * Passed to the palette on the next line, so it must be created first; it resolves the model
	 * through activeDocument on every call.
	 */
	private var physicsSource = ViewerPhysicsSource()
	val attributePalette: AttributePalette = AttributePalette(physicsSource)

	val viewerHost: ViewerSidePanel = ViewerSidePanel(this)

	val treePanel = ViewerTreePanel(this)
	val physicsPanel = PhysicsPanel(this)
	val physicsSettings: PhysicsSettingsPanel get() = physicsSettingsPanel
	val splitPane = JSplitPane()
	val sceneBlendingPanel = SceneBlendingPanel(this)
	val physicsSettingsPanel = PhysicsSettingsPanel(this)
	val tabbedPane = CTabbedPane()
	/**
	 * Holds the frame-time and render-time histories that render_exe brackets and that the FPS
	 * overlays display.
	 */
	private val sceneContext = ViewDebugState.DebugState()

	init {
		val pane = attributePalette.rootPane
		val cursor: Cursor = CursorKit.Presets.defaultCursor()
		pane.cursor = CCursor(cursor)
		tabbedPane.apply {
			// Keeps the current font family and style and only sets the size to 15.
			jTabbedPane.font = Font(jTabbedPane.font.name, jTabbedPane.font.style, 15)
			addTab(physicsSettingsPanel.getRootPane(), CubismMessages.get("CUB3-0823"), toolTip = CubismMessages.get("CUB3-1514"))
			addTab(sceneBlendingPanel.tabContent, CubismMessages.get("CUB3-1605"), toolTip = CubismMessages.get("CUB3-3623"))
			// A missing animation content counts as zero scenes.
			val sceneCount = activeDocument.animationContent?.sceneDocs?.size ?: 0
			// シーンが無いときはシーンブレンドのタブを無効にする
			jTabbedPane.setEnabledAt(1, sceneCount >= 1)
		}
		// The palette fills the box vertically, with a fixed 32-pixel gap below it.
		val box = CVBox().apply {
			+attributePalette.rootPane
			+CSpacer(0, 32)
			setVgrow(attributePalette.rootPane, FillPolicy.ALWAYS)
		}
		// On small screens the tabs are wrapped in a scroll pane sized from stored values;
		// otherwise this pane stays empty and is not placed in the split pane.
		val scrollPane = JScrollPane().apply {
			if (ResourceUtils.isSmallScreen()) {
				// Reads the same key that bindSplitPane uses below, defaulting to PANEL_WIDTH;
				// with the default 650 the tabs get a preferred width of 644.
				val panelWidth = PropertyStore.loadValue("ViewerPhysicsUI", "Panel_mainPanel", PANEL_WIDTH)!! as Int
				// The dialog is created only so its restored size can supply the height: the tabs
				// get that height minus 150.
				val dialog = CDialog()
				UUConfig.restoreWindow("ViewerPhysicsUI_Main_Dialog", dialog, 0, 0)
				tabbedPane.prefSize = CSize(panelWidth - 6, dialog.size.height - 150)
				setViewportView(tabbedPane.jComponent)
			}
		}
		splitPane.apply {
			if (ResourceUtils.isSmallScreen()) {
				leftComponent = scrollPane
			} else {
				leftComponent = tabbedPane.jComponent
			}
			rightComponent = box.swingComponent
			// Small minimum sizes let the divider be dragged almost to either edge.
			leftComponent.minimumSize = Dimension(10, 10)
			rightComponent.minimumSize = Dimension(10, 10)
		}
		// Stores and restores the divider under the key also read for the small-screen width, with
		// PANEL_WIDTH as the default.
		PropertyStore.bindSplitPane("ViewerPhysicsUI", "Panel_mainPanel", splitPane, PANEL_WIDTH)
	}

	/** The root component of the panel (tabs and attribute palette). */
	val rootComponent: JComponent
		get() = splitPane

	/** Shows [viewerData] in the panel. */
	fun setup(viewerData: ViewerData) = setDocumentAndSelectParams(viewerData)

	/**
	 * Same object as previewPanel.
	 */
	fun viewPanel(): DirectModelDrawingPanel = modelPanel

	/** The side of the viewer beside the model: the tabs and the attribute palette. */
	fun sidePanel(): JComponent = splitPane

	/**
	 * Both tabs live here, physics settings at index 0 and scene blending at index 1.
	 */
	fun tabPane(): CTabbedPane = tabbedPane

	fun sceneBlendingPanel(): SceneBlendingPanel = sceneBlendingPanel

	fun physicsEditPanel(): PhysicsSettingsPanel = physicsSettingsPanel

	fun physicsGraphPanel(): PhysicsGraphPanel = physicsGraph

	fun timerPanel(): TimerPanel = timer

	/**
	 * Same object as the parameterPanel property below.
	 */
	fun parameterPanel(): ParameterValues = parameterValues

	val parameterPanel: ParameterValues
		get() = parameterValues

	/** The view of the model. */
	val previewPanel: DirectModelDrawingPanel
		get() = modelPanel

	/**
	 * Declared after the getters that return it; they read it only when called, after
	 * construction.
	 */
	private val parameterValues = ParameterValues()

	/** The parameter values of the attribute palette, brought up to date as the viewer moves them. */
	inner class ParameterValues {
		/** The parameters in [values] changed in the viewer's model: the palette shows them. */
		fun updateValues(values: Map<CParameterId, Float>) {
			// The values themselves are not stored; a non-empty map only triggers a repaint, and
			// the palette reads the values back through ViewerPhysicsSource.getValue.
			if (values.isNotEmpty()) attributePalette.rootPane.repaint()
		}

		/** [values] holds parameter values by [CParameterId]. */
		@Suppress("UNCHECKED_CAST")
		fun setValues(values: Map<*, *>) = updateValues(values as Map<CParameterId, Float>)
	}

	/** Shows the outputs of the physics that went beyond the range of their parameter. */
	inner class PhysicsGraphPanel : CLabel() {
		/** [output] is the guid of an output whose out-of-range record grew, or null to clear. */
		fun update(output: Any?) {
			// Counts outputs, summed over all physics sources, that recorded any value below the
			// minimum or above the maximum; for example one such output in one source and two in
			// another give 3.
			val count = activeDocument.modelSource.physicsSettingsSourceSet.sources
				.sumOf { source -> source.outputs.count { it.valueBelowMinimum > 0f || it.valueExceededMaximum > 0f } }
			// Text is cleared when output is null or no output went out of range, whatever the
			// other argument.
			text = if (output == null || count == 0) "" else "${CubismMessages.get("CUB3-1463")} / ${CubismMessages.get("CUB3-1464")} : $count"
		}
	}

	/** Shows the time of the physics simulation. */
	inner class TimerPanel : CLabel() {
		/** [time] is the simulation time in seconds. */
		fun update(time: Any?) {
			// A Number is shown with two decimals, so 1.234 becomes "1.23 s"; null or a non-number
			// clears the label. The format uses the default locale, so the decimal mark can
			// differ.
			text = (time as? Number)?.let { String.format("%.2f s", it.toFloat()) } ?: ""
		}
	}

	/**
	 * マウス位置を-1〜1に正規化してドラッグ入力へ渡す。
	 * イベントが無いときはtrueを返す。
	 */
	private fun moveCameraByMouse(event: MouseEvent?): Boolean {
		if (event == null) return true

		// Maps the pointer so the panel's left edge is -1 and right edge 1: on a panel 400 wide, x
		// = 100 gives 2 * 0.25 - 1 = -0.5.
		val size: CSize = modelPanel.size
		val x = 2f * (event.x.toFloat() / size.width) - 1f
		// The y value is negated before use, so the top edge becomes +1 and the bottom -1.
		val y = 2f * (event.y.toFloat() / size.height) - 1f
		if ((event.modifiersEx and InputEvent.BUTTON1_DOWN_MASK) != 0) {
			// Values are clamped because a drag can leave the panel; left button drives the
			// primary input, right button the secondary, and both can update in one event.
			mainUI.dragState.primary.update(MathUtil.clamp(x, -1f, 1f), MathUtil.clamp(-y, -1f, 1f))
		}
		if ((event.modifiersEx and InputEvent.BUTTON3_DOWN_MASK) != 0) {
			mainUI.dragState.secondary.update(MathUtil.clamp(x, -1f, 1f), MathUtil.clamp(-y, -1f, 1f))
		}

		// False tells the callers to carry on with their drag handling; only a null event makes
		// them stop.
		return false
	}

	/**
	 * ドキュメントを設定し、属性パレットをパラメータ選択状態にする。
	 * @param doc
	 */
	fun setDocumentAndSelectParams(doc: ViewerData) {
		// Only the reference changes: the hit-area boxes built at construction are not rebuilt for
		// the new document.
		activeDocument = doc
		attributePalette.changeEditState(AttributePalette.ParamEditState.ParamSelctor)
	}

	fun updateCursor(toolEvent: ToolEvent) {
		// Stored so the hover choice is kept apart from activeTool, which only a press sets.
		hoverTool = chooseToolFor(toolEvent)
		var cursor: Cursor? = null
		if (hoverTool != null) {
			cursor = hoverTool!!.cursor
		}
		// Falls back to the default cursor when no tool is chosen or the tool has none.
		if (cursor == null) {
			cursor = CursorKit.Presets.defaultCursor()
		}
		if (cursor != null) {
			modelPanel.viewPanel.jComponent.cursor = cursor
		}
		// The active window gets the same cursor as the drawing panel.
		val window = GuiUtils.getActiveWindow()
		if (window != null) {
			window.cursor = cursor
		}
	}

	/**
	 * コンテキストによって使用するツールを選択する。
	 */
	fun chooseToolFor(toolEvent: ToolEvent): Tool? {
		// A popup-trigger press chooses no tool, so the cursor falls back to the default and the
		// press starts nothing.
		if (toolEvent.source.mouseEvent.isPopupTrigger) {
			return null
		}
		val mode = PanelMode.MODE_LAYOUT
		var tool: Tool? = null
		// Both this branch and the fallback below produce a ViewerDefaultTool, so any non-popup
		// event gets that tool.
		if (toolEvent.source.button == 2 || GuiUtils.isKeyPressed(CKeyCode.VK_SPACE.vkCode)) {
			tool = ViewerDefaultTool()
		}
		if (tool == null) {
			tool = ViewerDefaultTool()
		}
		return tool
	}

	enum class PanelMode {
		MODE_LAYOUT
	}

	/**
	 * 直描きパネル
	 */
	inner class DirectModelDrawingPanel : CBorderPane() {
		/**
		 * Requests a GL3 context with no multisampling and a non-opaque background.
		 */
		val cap: GLCapabilities = GLCapabilities(GLProfile.get(GLProfile.GL3)).apply {
			sampleBuffers = false
			numSamples = 1
			alphaBits = 1
			isBackgroundOpaque = false
		}
		val viewPanel: GLJPanelWrapper = GLJPanelWrapper(cap, glContext = BufferHelper.createGLContext(cap))
		val sceneGraph: CESceneGraphEx = CESceneGraphEx("preview scenegraph")
		val renderSystem: RenderSystem = RenderSystem(sceneGraph)
		val viewArea: OWPreviewWidget.ViewAreaModel = OWPreviewWidget.ViewAreaModel()
		val cameraManager: GCameraManager = GCameraManager(viewArea, sceneGraph)
		/**
		 * The initializer stores the loaded colour without running the setter, so the material is
		 * only coloured when initGui assigns the property again.
		 */
		var sceneBackgroundColor: CColor = loadBackgroundColor()
			set(value) {
				field = value
				// Pushes the colour to the canvas plane's material and saves it, so the choice
				// survives a restart.
				sceneGraph.canvasEntity.canvasPlane.meshRenderer.curMaterial.setColor("baseColor", value)
				UUConfig.putValue(backgroundColorKey, value.xmlString)
			}
		private val uiPanel: CSimplePane = CSimplePane().apply {
			jPanel.layout = FlowLayout(FlowLayout.LEFT)
		}
		val btnBackgroundColor: CColorChooserButton = CColorChooserButton().apply {
			color = sceneBackgroundColor
			toolTipText = CubismMessages.get("CUB3-2496")
			setOnColorChanged { adj: AdjustableValue<CColor> ->
				val newColor: CColor = adj.minValue
				this@DirectModelDrawingPanel.sceneBackgroundColor = newColor
				color = newColor
			}
		}
		/** プレビュー倍率を表示するラベル */
		private var scalePanel: CLabel = CLabel().apply {
			font = FontFactory.createFont(12)
		}
		private val btnScaleUp: CIconButton = CIconButton().apply {
			icon = zoomInIcon
			toolTipText = Messages.translate("CORE-0146") // zoom in
			addOnAction { ev: ActionEventWrapper ->
				val newValue: Float? = GCameraManager.zoomInStep(scaleTextValue)

				if (newValue == null) {
					return@addOnAction
				}
				_setAndAdjustScaling(newValue)
			}
		}
		private val btnScaleDown: CIconButton = CIconButton().apply {
			icon = zoomOutIcon
			toolTipText = Messages.translate("CORE-0147") // zoom out
			addOnAction { ev: ActionEventWrapper ->
				val newValue: Float? = GCameraManager.zoomOutStep(scaleTextValue)

				if (newValue == null) {
					return@addOnAction
				}
				_setAndAdjustScaling(newValue)
			}
		}
		private val btnShowAll: CIconButton = CIconButton().apply {
			icon = fitIcon
			toolTipText = Messages.translate("CORE-0154") // fit to screen
			addOnAction { ev: ActionEventWrapper ->
				cameraManager.cameraWrapper.reset()
				updateScaleText()
			}
		}
		private val btnShowCenter: CIconButton = CIconButton().apply {
			icon = centerIcon
			toolTipText = Messages.translate("CORE-0153") // center canvas
			addOnAction { ev: ActionEventWrapper ->
				val scale: Float = cameraManager.cameraWrapper.cameraScale
				cameraManager.cameraWrapper.reset()
				cameraManager.cameraWrapper.cameraScale = scale
				cameraManager.updateCamera()
				updateScaleText()
			}
		}
		private val btnEqualScale: CIconButton = CIconButton().apply {
			icon = oneToOneIcon
			toolTipText = Messages.translate("CORE-0155") // zoom to 100%
			addOnAction { ev: ActionEventWrapper ->
				cameraManager.setEqualizeScale()
				cameraManager.updateCamera()
				updateScaleText()
			}
		}
		val mousePos: CLabel = CLabel().apply {
			font = FontFactory.createFont(12)
		}
		/**
		 * Pairs each hit-area mesh with its box; filled once by addRectHitArea and refitted every
		 * frame by updateAllHitArea.
		 */
		val hitAreaList: MutableList<Pair<CArtMesh, GBoxLineEntity>> = ArrayList()
		var isHitAreaVisible: Boolean = false
		/**
		 * Called at the start of each frame, before the model is drawn.
		 */
		var onRenderingViewPanelEvent: ((GLJPanelWrapper, RenderContext) -> Unit)? = null
		private var lastFpsDisplayType: FpsDisplayType? = null

		init {
			initGui()
		}

		/**
		 * The JVM name differs from the property's generated setter, which would otherwise have
		 * the same signature.
		 */
		@JvmName("setOnRenderingViewPanelEvent_")
		fun setOnRenderingViewPanelEvent(f: ((GLJPanelWrapper, RenderContext) -> Unit)?) {
			onRenderingViewPanelEvent = f
		}

		@JvmName("setHitAreaVisible_")
		fun setHitAreaVisible(visible: Boolean) {
			// Visibility is applied in updateHitArea during the next frame, so the repaint is what
			// makes the change show.
			isHitAreaVisible = visible
			viewPanel.repaint()
		}

		/** 倍率表示の値(%) */
		private var scaleTextValue: Float = 100f

		/**
		 * 倍率を設定して画面中央に表示する
		 * @param newValue 新しい倍率(%)
		 */
		private fun _setAndAdjustScaling(newValue: Float) {
			val scaleComponentToDocument = cameraManager.scaleComponentToDocument
			// At 100% the target is 1 / scaleComponentToDocument, the same value the general
			// formula gives for newValue 100; in both cases the zoom centres on the viewport
			// centre.
			if (newValue / 100 == 1f) {
				cameraManager.setCameraScale(1 / scaleComponentToDocument, viewArea.viewAreaViewport.center)
			} else {
				cameraManager.setCameraScale(100f / (scaleComponentToDocument * newValue), viewArea.viewAreaViewport.center)
			}
			updateScaleText()
		}

		/**
		 * 初期化処理
		 */
		private fun initGui() {
			// The model must be a child of the canvas before the camera and hit areas are set up.
			sceneGraph.canvasEntity.children.add(activeDocument.modelData.model)
			addRectHitArea()
			cameraManager.apply {
				// The camera works from the canvas size, so it is set before updateCamera and
				// reset.
				documentSize = CSize(activeDocument.modelData.canvasWidth, activeDocument.modelData.canvasHeight)
				updateCamera()
				cameraWrapper.reset()
			}

			viewPanel.addGLCallback(object : GLCallback {
				override fun init3d(context: RenderContext) {
				}

				override fun resize3d(context: RenderContext, rect: CRect) {
					val viewportBounds: CRect = context.glView!!.viewportBounds
					// The view area follows the GL viewport so camera changes and render_exe
					// compare against current bounds.
					viewArea.viewAreaViewport.copyFrom(viewportBounds)
					// コンポーネント座標から正規化デバイス座標への変換
					val componentToNormalizedDevice: GMatrix23 = viewArea.componentToNormalizedDevice
					// A point is first shifted by the viewport origin, then scaled by 2/width and
					// -2/height, then moved by (-1, 1): for a 400x300 viewport at the origin,
					// (0,0) becomes (-1,1) and (400,300) becomes (1,-1).
					componentToNormalizedDevice.setIdentity()
					componentToNormalizedDevice.translate(-1f, 1f)
					componentToNormalizedDevice.scale(2f / viewportBounds.width, -2f / viewportBounds.height)
					componentToNormalizedDevice.translate(-viewportBounds.x.toFloat(), -viewportBounds.y.toFloat())
					cameraManager.updateCamera()
				}

				override fun dispose3d(context: RenderContext) {
					// Frees render resources cached for this context when the GL context goes
					// away.
					RenderResourceCache.release(context)
				}

				override fun render3d(context: RenderContext) {
					onRenderingViewPanelEvent?.invoke(viewPanel, context)
					render(context)
				}
			})

			ToolMouseBinder(viewPanel.jComponent, object : ToolMouseListener() {
				private var toolStarted = false

				override fun mousePressed(e: MouseEvent?, toolEvent: ToolEvent) {
					// Focus is taken first so key state such as space is seen by the main UI.
					mainUI.focusComponent.requestFocus()

					// Space held starts a tool; otherwise the press becomes a parameter drag.
					if (GuiUtils.isKeyPressed(CKeyCode.VK_SPACE)) {
						this.toolStarted = true
						activeTool = chooseToolFor(toolEvent)
						if (activeTool != null) {
							activeTool!!.onPress(toolEvent)
						}
					} else {
						// Only a null event returns here; otherwise the pointer has already been
						// written to the drag state.
						if (moveCameraByMouse(e)) return

						// A copy of the current parameters is stored before dragging starts.
						mainUI.dragState.saveParameters(activeDocument.modelData.parameters.copy() as CParameterSet)
						mainUI.dragState.setDragging(true)
					}
				}

				override fun mouseReleased(e: MouseEvent?, toolEvent: ToolEvent) {
					try {
						if (!toolStarted && GuiUtils.isKeyPressed(CKeyCode.VK_SPACE)) {
							// If a release arrives with space held but without a press having
							// started a tool, the press logic is replayed first. That way onRelease and
							// setDragging(false) pair with a matching start.
							mousePressed(e, toolEvent)
						}
						if (e == null) return
						// On release the released button is no longer in modifiersEx, so its drag
						// input is reset to (0,0) while a still-held button keeps its value.
						if ((e.modifiersEx and InputEvent.BUTTON1_DOWN_MASK) == 0) {
							mainUI.dragState.primary.update(0f, 0f)
						}
						if ((e.modifiersEx and InputEvent.BUTTON3_DOWN_MASK) == 0) {
							mainUI.dragState.secondary.update(0f, 0f)
						}
						// Only a left-button release ends the tool and the dragging state; other
						// buttons stop after resetting their input.
						if (e.button != MouseEvent.BUTTON1) return
						if (activeTool != null) {
							activeTool!!.onRelease(toolEvent)
						}
						mainUI.dragState.setDragging(false)
					} finally {
						// Reset even on early return, so the next press or drag starts a tool
						// again.
						toolStarted = false
					}
				}

				override fun mouseDragged(e: MouseEvent?, toolEvent: ToolEvent) {
					// dragイベント
					if (GuiUtils.isKeyPressed(CKeyCode.VK_SPACE)) {
						// A drag that begins before space is pressed starts the tool on its first
						// event with space down.
						if (!toolStarted) {
							mousePressed(e, toolEvent)
						}
						if (activeTool != null) {
							activeTool!!.onDrag(toolEvent)
						}
					} else {
						// Each non-space drag marks dragging and writes the new pointer position
						// to the drag state.
						mainUI.dragState.setDragging(true)
						if (moveCameraByMouse(e)) return
					}
				}

				override fun mouseMoved(e: MouseEvent?, toolEvent: ToolEvent) {
					updateCursor(toolEvent)
				}
			})

			viewPanel.onInputEvent = inputHandler@{ e: CInputEvent ->
				if (e.isPress()) {
					// nop
				} else if (e.isDrag()) { // 移動
					val drag = e as? DragGesture ?: return@inputHandler
					// A middle-button drag, or a left drag with space held, pans the camera; any
					// other drag only updates the coordinate label.
					if (drag.isMiddleButton() || (drag.isLeftButton() //スペースキーを押下中の場合はモデルの移動扱い
							&& GuiUtils.isKeyPressed(CKeyCode.VK_SPACE))) {
						cameraManager.cameraWrapper.cameraWork_Offset(drag)
						updateScaleText()
					} else {
						updateMousePos(drag as WidgetMouseEvent)
					}
				} else if (e.isRelease()) { // アップ
					// nop
				} else if (e.isWheel()) {
					val wheelE = (e as? UiMouseWheelEvent)
						?: return@inputHandler

					// Each wheel notch multiplies the displayed percentage by 1/sqrt(2) downward
					// or sqrt(2) upward: from 100%, one notch of +1 gives about 70.7% and two
					// notches give 50%.
					val rotation: Float = Math.pow(Math.sqrt(2.0), -wheelE.wheelRotation.toDouble()).toFloat()

					//最小倍率2% 最大倍率3200%に制限
					val scale: Float = MathUtil.clamp(scaleTextValue * rotation, 2f, 3200f)
					// The new scale is anchored at the pointer position, so the point under the
					// cursor stays in place.
					cameraManager.setCameraScale(100f / (cameraManager.scaleComponentToDocument * scale), wheelE.point.toVector2())
					updateScaleText()
				} else if (e.isMove()) { // 移動
					val mouseEvent = (e as? WidgetMouseEvent)
						?: return@inputHandler
					updateMousePos(mouseEvent)
				}
			}

			sceneGraph.canvasEntity.setTransparentMode(false)

			// value
			sceneBackgroundColor = loadBackgroundColor()
			btnBackgroundColor.color = sceneBackgroundColor

			// Any camera scale change, including ones made inside the camera manager, refreshes
			// the percentage label.
			cameraManager.onCameraScaleChanged = { updateScaleText() }

			// Starts the coordinate label at the origin.
			updateMousePos(null)

			//レイアウト///////////////////////////////////////
			uiPanel.add(btnBackgroundColor)
			uiPanel.add(scalePanel)
			uiPanel.add(btnScaleDown)
			uiPanel.add(btnScaleUp)
			uiPanel.add(btnShowAll)
			uiPanel.add(btnShowCenter)
			uiPanel.add(btnEqualScale)
			uiPanel.add(mousePos)
			uiPanel.add(timer)
			uiPanel.add(physicsGraph)

			// The GL panel fills the centre and the toolbar sits below it.
			center = CWidget().apply { setJComponent(viewPanel.jComponent) }
			bottom = uiPanel
		}

		/**
		 * 倍率表示を、カレントカメラの値に基づき再構築する
		 */
		private fun updateScaleText() {
			// The displayed percentage is derived from the camera, not from the value last
			// requested.
			scaleTextValue = 100f / cameraManager.scaleComponentToDocument
			// The percentage is rounded to a whole number, so 70.7 is shown as 71.
			scalePanel.text = String.format(Messages.translate("CORE-0165"), scaleTextValue.roundToInt())
			scalePanel.revalidate()
		}

		/** mousePosの更新を行う */
		private fun updateMousePos(event: WidgetMouseEvent?) {
			val vector: GVector2 = event?.point?.toVector2() ?: GVector2()
			// Each coordinate takes 8 characters with two decimals and a space in place of a plus
			// sign.
			mousePos.text = String.format(" [% 8.2f ,% 8.2f ]", vector.x, vector.y)
		}

		private fun render(context: RenderContext) {
			render_exe(context)
		}

		/**
		 * 直描きパネルのrender
		 */
		private fun render_exe(context: RenderContext) {
			val sm: ViewerModelData = activeDocument.modelData
			val camera: GCamera = cameraManager.camera
			// A resize changes either rectangle, and the camera is rebuilt for it before drawing.
			if (cameraManager.viewportRect != viewArea.viewAreaViewport
				|| cameraManager.componentRect != viewPanel.rect
			) {
				cameraManager.viewRectChanged(context, viewArea.viewAreaViewport, viewPanel.rect)
				updateScaleText()
			}
			context.applyCamera(camera)
			sceneContext.renderHistory.markStart()
			val gl: GL3 = context.gl
			// Overlays are laid out before the scene so they are drawn in this frame.
			updateStatistics()

			// glViewport gets the device rectangle from ViewportHelper rather than the component
			// rectangle.
			val viewport: CRect = ViewportHelper.toDeviceViewport(viewPanel, viewArea.viewAreaViewport)
			gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height)
			BufferHelper.clearColor(gl, CColor(FlatLaFCommon.theme.viewportBackground))
			gl.glClear(GL.GL_COLOR_BUFFER_BIT or GL.GL_DEPTH_BUFFER_BIT)

			val docRect = GRectF(0f, 0f, sm.canvasWidth.toFloat(), sm.canvasHeight.toFloat())

			// モデルとヒットエリアの更新
			sceneContext.frameTimeHistory.markStart()
			// Updates the model with an empty selection, then refits the hit boxes to the new mesh
			// positions, timed together as frame time.
			ModelUpdater.update(sm.model, ModelingSelectionState(null), null)
			updateAllHitArea()
			sceneContext.frameTimeHistory.markEnd()

			// Clip planes and camera depth are scaled from docRect.longer: if it is 2000, near is
			// -10000, far 10000 and z 2000; the camera is applied again so these values take
			// effect.
			camera.nearClip = docRect.longer * -5f
			camera.farClip = docRect.longer * 5f
			camera.transform.position.z = docRect.longer
			context.applyCamera(camera)

			renderSystem.renderScene(context, cameraManager.viewportRectOnComponent, false)

			gl.glDisable(GL.GL_BLEND)
			sceneContext.renderHistory.markEnd()
		}

		private fun updateStatistics() {
			val fpsDisplayType = if (AppSetting.gui.isFPSDisplay) AppSetting.gui.fpsDisplayType else null
			// When the display type changes, including being turned off (null), both overlays are
			// cleared once before the new one is laid out.
			if (fpsDisplayType != lastFpsDisplayType) {
				ViewOverlays.clearPerformanceText(sceneContext, sceneGraph)
				ViewOverlays.hideFpsGraph(sceneContext, sceneGraph)
				lastFpsDisplayType = fpsDisplayType
			}
			when (fpsDisplayType) {
				FpsDisplayType.NUMERIC -> ViewOverlays.layoutPerformanceText(sceneContext, sceneGraph, cameraManager.viewportRectOnComponent)
				FpsDisplayType.GRAPH -> ViewOverlays.layoutFpsGraph(sceneContext, sceneGraph, cameraManager.viewportRectOnComponent)
				else -> {}
			}
		}

		/** IDに"HitArea"を含むアートメッシュの外接矩形を表示する枠を作る */
		private fun addRectHitArea() {
			// The match on "HitArea" is case-sensitive and can occur anywhere in the id string.
			val parts: List<CArtMesh> = activeDocument.modelData.model.allArtMeshes
				.filter { it.id.idString.indexOf("HitArea") != -1 }

			for (artMesh in parts) {
				val collisionBox = GBoxLineEntity()
				// Each box is drawn on the overlay layer with the line shader, a 0.7 line width
				// and the highlight colour, so it sits above the model.
				val material: GMaterial = collisionBox.lineRenderer.material!!
				material.shader = BlendCompatibility.lineShader
				collisionBox.lineRenderer.sortingLayer = SortingLayer.Overlay
				collisionBox.lineRenderer.orderInLayer = 0
				collisionBox.transform.setAffine(CAffine(), 0f)
				collisionBox.lineRenderer.lineWidth = 0.7f
				material.setColor("baseColor", CColor.highlightColor().toPremultiplied())

				sceneGraph.canvasEntity.children.add(collisionBox)
				hitAreaList.add(Pair(artMesh, collisionBox))

				// Fitted once right away so the box has bounds before the first frame.
				updateHitArea(artMesh, collisionBox)
			}
		}

		private fun updateAllHitArea() {
			for ((artMesh, collisionBox) in hitAreaList) {
				updateHitArea(artMesh, collisionBox)
			}
		}

		private fun updateHitArea(artMesh: CArtMesh, hitArea: GBoxLineEntity) {
			val model: CModel = activeDocument.modelData.model
			val points = CArrayList<WeightedPoint>()

			//現在のキーフォームを取得
			val keyform: CArtMeshForm? = artMesh.currentKeyform as? CArtMeshForm

			if (keyform != null) {
				for (pointRef in keyform.getAllPointRefEx(model)) {
					val point = WeightedPoint(pointRef, 1f)
					points.add(point)
				}
			}

			val locationList: List<GVector2> = points
				.mapNotNull { (it.pointRef as? IPointRefEx)?.getPosOnCanvas() }

			hitArea.setupBounds(GRectF.boundingRect(locationList), 0f)

			// Applied every frame, so setHitAreaVisible takes effect on the next render.
			hitArea.setEnabled(isHitAreaVisible)
		}
	}

	/**
	 * 何もしないデフォルトツール
	 */
	inner class ViewerDefaultTool : Tool() {
		override fun isSameTool(tool: Tool?): Boolean {
			run {
				// tool must not be null; two tools match when they have the same runtime class.
				if (javaClass != tool!!.javaClass) {
					return false
				}
				return true
			}
		}

		override fun onPress(event: ToolEvent?) {
			return
		}

		override fun onDrag(event: ToolEvent?) {
			return
		}
	}

	/**
	 * 属性パレットにビューアのモデルのパラメータを提供する。
	 */
	inner class ViewerPhysicsSource : ParamAttributeSource() {
		/**
		 * Resolved through activeDocument on every access, so it follows document changes.
		 */
		val model: CModel
			get() = activeDocument.modelData.model

		override fun getName(): String = "ViewerPhysics"

		override fun isVisible(): Boolean = true

		override fun isFolded(): Boolean = false

		override fun getState(): ViewerAttributeSection = activeDocument.section

		override fun getValue(pid: CParameterId): Float? {
			// Returns null for a parameter that is not in the model's set.
			val param: CParameter? = model.parameterSet[pid]
			return param?.value
		}

		/** The parameters changed: the view is drawn again. */
		override fun reset() {
			// The palette calls this after parameters change, so the main UI redraws the view.
			mainUI.refreshView()
		}

		override fun getParameterSet(): CParameterSet = model.parameterSet

		/**
		 * The key-value map comes from the model source's handler.
		 */
		override fun getValueMap(): Map<CParameterId, List<Float>> = model.source.handler.keyValueMap

		override fun getParameterGroup(): CParameterGroup = model.source.rootParameterGroup
	}

	companion object {
		private val PREFERRED_WIDTH = 800.0
		private val PREFERRED_HEIGHT = 300
		/**
		 * Default for the stored left-panel width and the split-pane divider.
		 */
		private val PANEL_WIDTH = 650

		/** 背景色を保存するときに使うキー  */
		private val backgroundColorKey: String = "ViewerUI_Main.preview.backgroundColor"

		/** アイコンを定数として読み込む */
		val zoomInIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ZoomPlus_24x24_Default.png"))
		val zoomOutIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ZoomMinus_24x24_Default.png"))
		val fitIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FitToScreen_24x24_Default.png"))
		val centerIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CenterCanvas_24x24_Default.png"))
		val oneToOneIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/OneByOneScreen_24x24_Default.png"))

		/** 保存された背景色を読み込む。読めないときは既定色 */
		private fun loadBackgroundColor(): CColor {
			// Missing or unreadable stored text falls back to the default colour, both when the
			// key is absent and when parsing returns null.
			val colorString = UUConfig.getValue(backgroundColorKey, CColor.defaultColor().xmlString) as String?
			val color: CColor? = CColor.fromXmlString(colorString)
			return color ?: CColor.defaultColor()
		}
	}
}
