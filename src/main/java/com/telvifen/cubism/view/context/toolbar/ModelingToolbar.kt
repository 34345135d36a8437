/*
 * Builds two rows of icon buttons drawn over the top and bottom of a modeling view's viewport and
 * runs the commands behind them. The constructor creates the buttons, sorts them into left- and
 * right-aligned row lists, adds them and two background panes to the scene graph, binds handlers
 * and fills two popup menus. Handlers change view state or dispatch actions through the complete
 * pack, then refreshView reads that state back into the button selection. handleAction lays the
 * rows out from the viewport on each view event and disables them in the mesh editor. Keyform
 * commands wrap their changes in one undoable edit on the main edit mode.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandlerType
import com.telvifen.cubism.view.palette.parameter.editor.ParameterEditor
import com.telvifen.graphics3d.type.GVector2
import jp.lanlanex.util.InputDialogs
import javax.swing.JOptionPane
import com.telvifen.cubism.CECubismEditorApp
import com.telvifen.cubism.doc.animation.formAnimation.FormAnimationViewSetting
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.drawable.artMesh.ArtMeshImageFactory
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.actionManager.ViewActionEvent
import com.telvifen.cubism.view.context.guiEntity.AGSimpleIconButtonEntity
import com.telvifen.cubism.view.context.guiEntity.GIconButtonEntity
import com.telvifen.cubism.view.context.guiEntity.GIconSet
import com.telvifen.cubism.view.context.guiEntity.GSimplePaneEntity
import com.telvifen.cubism.view.context.guiEntity.GToggleIconButtonEntity
import com.telvifen.cubism.view.palette.parameter.dialog.RandomPoseDialog
import com.telvifen.cubism.view.restriction.FeatureRestriction
import com.telvifen.doc.selection.ISelection
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.geometry.LineEntityFactory
import com.telvifen.graphics3d.sceneGraph.GSceneGraph
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CRect
import com.telvifen.type.cArrayListOf
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CSeparatorMenuItem
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CDialogWindow
import com.telvifen.ui.window.CWindowBase
import com.telvifen.ui.window.WindowPlacement
import com.telvifen.util.FontUtil
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import com.telvifen.util.WindowUtil
import res.Cubism3_Res
import app.text.Messages

import java.awt.Dimension

import javax.swing.BorderFactory

/**
 * The toolbar is tied to one view for its whole life, and every property getter below reads
 * through that view on each access, so later changes to the view's model or camera are seen
 * without rebuilding the toolbar.
 */
class ModelingToolbar(override val modelingView: CEViewContext_ModelingView) : ViewToolbarBase(modelingView) {

    /**
     * Labels of the two solo options. refreshSoloOptionMenu finds menu items by comparing their
     * text to these labels, so the check marks rely on the two labels being distinct.
     */
    enum class SoloOption(private val label: String) {
        ENABLE_APPLY_OPACITY(Messages.translate("CUB3-2568")),
        ENABLE_APPLY_COLOR(Messages.translate("CUB3-4210"));

        fun getLabel(): String {
            return label
        }
    }

    /**
     * Random-pose modes offered in the play-list menu. The chosen mode is remembered by its label
     * in selectedRandomPose, not by the enum value.
     */
    enum class RandomPoseMode(private val label: String) {
        RANDOM_A(Messages.translate("CUB3-3620")),
        RANDOM_B(Messages.translate("CUB3-3621")),
        RANDOM_POSES(Messages.translate("CUB3-3622"));

        fun getLabel(): String {
            return label
        }
    }

    /**
     * Origin of the bounds templates below. These values are read only while those rectangles are
     * built, so changing them later moves nothing.
     */
    private var originX: Float = 0f
    private var originY: Float = 0f
    /**
     * padding is the horizontal gap between the viewport edge and the outermost button, margin the
     * vertical inset of the rows, and panelPadding the extra height of each background pane.
     * handleAction uses all three.
     */
    private val padding: Float = 2f
    private val margin: Float = 1f
    val panelPadding: Float = 4f

    /**
     * Default size of toggle and icon buttons, 40 by 24. handleAction advances each row by the
     * width a button reports, so a button of this size takes 40 units.
     */
    private val wideButtonBounds: GRectF = GRectF(originX, originY, 40f, 24f)
    private val iconBounds: GRectF = GRectF(originX, originY, 24f, 24f)

    private val viewDeformerButton: GToggleIconButtonEntity =
        createToggleButton("btnViewDeformer", icon = ToolbarIcons.deformerIcon)
    private val viewDrawableButton: GToggleIconButtonEntity =
        createToggleButton("btnViewDrawable", icon = ToolbarIcons.drawableIcon)
    private val viewVertexButton: GToggleIconButtonEntity =
        createToggleButton("btnViewVertex", icon = ToolbarIcons.vertexIcon)
    private val formAnimationTabButton: GToggleIconButtonEntity =
        createToggleButton("btnViewFormAnimationTab", icon = ToolbarIcons.formAnimationTabIcon)
    private val formAnimationSceneButton: GToggleIconButtonEntity =
        createToggleButton("btnViewFormAnimationScene", icon = ToolbarIcons.formAnimationSceneIcon)
    val glueButton: GToggleIconButtonEntity =
        createToggleButton("btnChangeGlue", icon = ToolbarIcons.glueIcon)
    /**
     * Read from the user config once, at construction. A missing or null setting counts as false.
     */
    private val gridVisibleOnStart: Boolean =
        (UUConfig.get("view_context_setting_grid_visible") as Boolean?) ?: false
    /**
     * The stored grid setting goes to the button's enabled flag. Its selected state is set
     * separately, to false by initButtonStates and to the view's grid visibility by
     * syncButtonStatesWith.
     */
    private val gridButton: GToggleIconButtonEntity =
        createToggleButton("btnChangeGrid", enabled = gridVisibleOnStart, icon = ToolbarIcons.gridIcon)
    private val soloButton: GToggleIconButtonEntity =
        createToggleButton("btnChangeSolo", icon = ToolbarIcons.soloIcon)

    /**
     * Background pane behind the top row, assigned in init. handleAction sizes it to the viewport
     * width and to the row height plus panelPadding.
     */
    val topPanel: GSimplePaneEntity
    private val topPanelBar: GSimpleLinesEntity

    /**
     * The 24-unit square bounds serve the play, record and screenshot buttons. The 16-unit narrow
     * bounds serve the caret buttons that open menus or dialogs.
     */
    private val squareIconBounds: GRectF = GRectF(originX, originY, 24f, 24f)
    private val narrowIconBounds: GRectF = GRectF(originX, originY, 16f, 24f)

    /**
     * Play/stop button. It is selected while random pose animation is off (see
     * setRandomPoseAnimation and syncMotionButtons).
     */
    private val motionStartButton: GToggleIconButtonEntity =
        createToggleButton("btnStartMotion", bounds = squareIconBounds, icon = ToolbarIcons.motionStartIcon)
    private val motionRecordButton: GToggleIconButtonEntity =
        createToggleButton("btnRecordMotion", bounds = squareIconBounds, icon = ToolbarIcons.motionRecordIcon)
    private val recordSettingsButton: GIconButtonEntity =
        createIconButton("btnRecordSettings", bounds = narrowIconBounds, icon = ToolbarIcons.recordSettingsIcon)
    private val playListButton: GIconButtonEntity =
        createIconButton("btnPlayList", bounds = narrowIconBounds, icon = ToolbarIcons.playListIcon)
    private val screenShotButton: GIconButtonEntity =
        createIconButton("btnScreenShot", bounds = squareIconBounds, icon = ToolbarIcons.screenShotIcon)
    private val screenShotViewButton: GToggleIconButtonEntity =
        createToggleButton("btnScreenShotView", bounds = squareIconBounds, icon = ToolbarIcons.screenShotViewIcon)
    private val screenShotPartsButton: GIconButtonEntity =
        createIconButton("btnScreenShotToPartsView", bounds = squareIconBounds, icon = ToolbarIcons.screenShotPartsIcon)

    val bottomPanel: GSimplePaneEntity
    private val bottomPanelBar: GSimpleLinesEntity

    private val soloOptionButton: GIconButtonEntity =
        createIconButton("btnSoloOption", bounds = narrowIconBounds, icon = ToolbarIcons.soloOptionIcon)
    /**
     * Popup with one check item per SoloOption. The items flip flags on the view, and
     * refreshSoloOptionMenu sets their checks from the view before the popup is shown.
     */
    private val soloOptionMenu: ContextMenu

    /**
     * The four row lists drive placement. Primary lists are laid out left to right from the left
     * edge, and secondary lists right to left from the right edge, so the first secondary button
     * sits rightmost.
     */
    private val topRowButtons: ArrayList<AGSimpleIconButtonEntity>
    private val topRowSecondaryButtons: ArrayList<AGSimpleIconButtonEntity>
    private val bottomRowButtons: ArrayList<AGSimpleIconButtonEntity>
    private val bottomRowSecondaryButtons: ArrayList<AGSimpleIconButtonEntity>

    /**
     * viewButtons and recordButtons serve only rollover handling in handleAction. They hold every
     * button of each group, including ones left out of the rows in the current kind of view.
     */
    private val viewButtons: ArrayList<AGSimpleIconButtonEntity>
    private val recordButtons: ArrayList<AGSimpleIconButtonEntity>

    private val randomPoseModes: CArrayList<RandomPoseMode>
    /**
     * Label of the random-pose mode ticked in randomPoseMenu. It is set in init to the
     * RANDOM_POSES label and changed afterwards only through setSelectedRandomPose.
     */
    private lateinit var selectedRandomPose: String
    private val randomPoseMenu: ContextMenu

    /**
     * Stays false until the constructor finishes. handleAction compares it with the edit mode, so
     * setControlsEnabled runs only when the toolbar has to switch between enabled and disabled.
     */
    private var controlsEnabled: Boolean = false

    /**
     * Recomputed from the camera manager on every read, so handleAction always lays out against
     * the viewport as it is at that event.
     */
    val viewportRect: CRect
        get() = modelingView.getCameraManager().getViewportRectOnComponent()

    val completePack: CECompletePack
        get() = modelingView.getCompletePack()

    val sceneGraph: GSceneGraph
        get() = modelingView.getSceneGraph() as GSceneGraph

    /**
     * Decides the row contents at construction. The form animation view gains the tab and scene
     * buttons and loses the parts screenshot, play-list and recording controls.
     */
    val isFormAnimationView: Boolean
        get() = modelingView is CEViewContext_FormAnimationView

    val glueButtonEntity: GToggleIconButtonEntity
        get() = glueButton

    val topPanelEntity: GSimplePaneEntity
        get() = topPanel

    val bottomPanelEntity: GSimplePaneEntity
        get() = bottomPanel

    /**
     * Read fresh from the model each time. setAllDeformersEnabled and setAllDrawablesEnabled walk
     * these lists.
     */
    val allDeformers: List<ACParameterControllable>
        get() = modelingView.getModel().getAllDeformers() as List<ACParameterControllable>

    val allDrawables: List<ACParameterControllable>
        get() = modelingView.getModel().getAllDrawables() as List<ACParameterControllable>

    /**
     * The property initializers above have already created every button, so tool tips can be
     * attached here before the panes, menus and row lists are built.
     */
    init {
        completePack.setupToolTipTextGToggleButton(
            viewDeformerButton,
            Messages.translate("CUB3-1249"),
            Messages.translate("CUB3-1911"),
            ActionIds.viewDeformer()
        )
        completePack.setupToolTipTextGToggleButton(
            viewDrawableButton,
            Messages.translate("CUB3-2354"),
            Messages.translate("CUB3-2355"),
            ActionIds.viewDrawable()
        )
        completePack.setupToolTipTextGToggleButton(
            viewVertexButton,
            Messages.translate("CUB3-2356"),
            Messages.translate("CUB3-2355"),
            ActionIds.viewVertex()
        )
        completePack.setupToolTipTextGButton(
            formAnimationTabButton,
            Messages.translate("CUB3-2357")
        )
        completePack.setupToolTipTextGButton(
            formAnimationSceneButton,
            Messages.translate("CUB3-2526")
        )
        completePack.setupToolTipTextGButton(
            glueButton,
            Messages.translate("CUB3-1054"),
            actionId = ActionIds.glue()
        )
        completePack.setupToolTipTextGButton(
            gridButton,
            Messages.translate("CUB3-1055"),
            actionId = ActionIds.Grid.toggle()
        )
        completePack.setupToolTipTextGButton(
            soloButton,
            Messages.translate("CUB3-1056"),
            actionId = ActionIds.solo()
        )

        // Pane and line colours are taken from the current theme once, at construction.
        topPanel = GSimplePaneEntity("topBackgroundPanel", sortingLayer = SortingLayer.Gui)
        topPanel.setNormalColor(CColor(FlatLaFCommon.getTheme().getPanelBackground()))

        topPanelBar = LineEntityFactory.createLines("topBackgroundPanelBar")
        topPanelBar.getLineRenderer().setLineColor(CColor(FlatLaFCommon.getTheme().getSeparatorColor()))

        completePack.setupToolTipTextGButton(
            motionStartButton,
            Messages.translate("CUB3-1057")
        )
        completePack.setupToolTipTextGButton(
            motionRecordButton,
            Messages.translate("CUB3-2026")
        )
        completePack.setupToolTipTextGButton(
            recordSettingsButton,
            Messages.translate("CUB3-2027")
        )
        completePack.setupToolTipTextGButton(
            playListButton,
            Messages.translate("CUB3-1058")
        )
        completePack.setupToolTipTextGButton(
            screenShotButton,
            Messages.translate("CUBI-0958"),
            Messages.translate("CUB3-1059"),
            ActionIds.screenShot()
        )
        completePack.setupToolTipTextGButton(
            screenShotViewButton,
            Messages.translate("CUB3-1060"),
            actionId = ActionIds.screenShotView()
        )
        completePack.setupToolTipTextGButton(
            screenShotPartsButton,
            Messages.translate("CUB3-1913"),
            Messages.translate("CUB3-1061"),
            ActionIds.screenShotToParts()
        )

        bottomPanel = GSimplePaneEntity("bottomBackgroundPanel", sortingLayer = SortingLayer.Gui)
        bottomPanel.setNormalColor(CColor(FlatLaFCommon.getTheme().getPanelBackground()))

        bottomPanelBar = LineEntityFactory.createLines("bottomBackgroundPanelBar")
        bottomPanelBar.getLineRenderer().setLineColor(CColor(FlatLaFCommon.getTheme().getSeparatorColor()))

        // Each check item's action flips a flag on the view directly. The item's own check state
        // is overwritten from the view by refreshSoloOptionMenu each time the menu opens.
        soloOptionMenu = ContextMenu()
        soloOptionMenu.addMenuItem(CCheckMenuItem(SoloOption.ENABLE_APPLY_OPACITY.getLabel()) {
            toggleOpacityForSolo()
        })
        soloOptionMenu.addMenuItem(CCheckMenuItem(SoloOption.ENABLE_APPLY_COLOR.getLabel()) {
            toggleColorForSolo()
        })

        // The top row starts with the 4-unit narrow separator, then alternates buttons with 8-unit
        // separators. In the form animation view, the tab and scene buttons are inserted before
        // solo.
        topRowButtons = ArrayList<AGSimpleIconButtonEntity>().also {
            it.add(createNarrowSeparatorButton())
            it.add(viewVertexButton)
            it.add(createSeparatorButton())
            it.add(viewDeformerButton)
            it.add(createSeparatorButton())
            it.add(viewDrawableButton)
            it.add(createSeparatorButton())
            it.add(gridButton)
            it.add(createSeparatorButton())
            if (isFormAnimationView) {
                it.add(formAnimationTabButton)
                it.add(createSeparatorButton())
                it.add(formAnimationSceneButton)
                it.add(createSeparatorButton())
            }
            it.add(soloButton)
            it.add(soloOptionButton)
        }

        topRowSecondaryButtons = arrayListOf<AGSimpleIconButtonEntity>(glueButton)

        // The parts screenshot button joins the bottom row only outside the form animation view.
        bottomRowButtons = arrayListOf<AGSimpleIconButtonEntity>(screenShotButton, screenShotViewButton).let { list ->
            if (!isFormAnimationView) {
                list.add(screenShotPartsButton)
            }
            list
        }

        // This list is laid out right to left: play list ends up at the right edge, followed by
        // play/stop, a separator, record settings and record.
        bottomRowSecondaryButtons = ArrayList<AGSimpleIconButtonEntity>().let {
            if (!isFormAnimationView) {
                it.add(playListButton)
                it.add(motionStartButton)
                it.add(createSeparatorButton())
                it.add(recordSettingsButton)
                it.add(motionRecordButton)
            }
            it
        }

        viewButtons = arrayListOf(
            viewVertexButton,
            viewDeformerButton,
            viewDrawableButton,
            gridButton,
            formAnimationTabButton,
            formAnimationSceneButton,
            glueButton,
            soloButton,
            soloOptionButton
        )

        recordButtons = arrayListOf(
            screenShotButton,
            screenShotViewButton,
            screenShotPartsButton,
            playListButton,
            motionStartButton,
            recordSettingsButton,
            motionRecordButton
        )

        // These calls add children to the scene graph in this order: top pane and bar, top row
        // buttons, bottom pane and bar, bottom row buttons. The row lists must be filled first,
        // because the bind methods iterate over them.
        addTopPanels()
        bindViewButtonActions()
        addBottomPanels()
        bindRowActions()

        // Initial selections are provisional: each of the ten selections set here is set again
        // from the view by the next syncButtonStates.
        initButtonStates()

        randomPoseModes = cArrayListOf(
            RandomPoseMode.RANDOM_A,
            RandomPoseMode.RANDOM_B,
            RandomPoseMode.RANDOM_POSES
        )

        selectedRandomPose = RandomPoseMode.RANDOM_POSES.getLabel()

        randomPoseMenu = ContextMenu()

        // Each mode gets a check item whose action records its label as selected and hands the
        // mode to the view. These items are added straight to the underlying popup.
        for (mode in randomPoseModes) {
            val popupMenu = randomPoseMenu.getPopup()
            val menuItem = CCheckMenuItem(mode.getLabel())

            menuItem.addOnAction {
                setSelectedRandomPose(mode.getLabel())
                modelingView.setSampleAnimationName_testImpl(mode)
            }

            completePack.getUpdateManager().repaintCanvas()
            randomPoseMenu.getPopup().setVisible(false)

            popupMenu.add(menuItem.getJMenuItem())
        }

        // After the modes come a separator and an item that opens the random pose dialog over the
        // main frame.
        randomPoseMenu.appendItem(CSeparatorMenuItem())
        val menuItem = CDlgMenuItem(Messages.translate("CUBI-0839"))
        menuItem.addOnAction {
            RandomPoseDialog.show(completePack, completePack.getMainFrameCtrl().getMainFrame() as CWindowBase, true)
        }
        randomPoseMenu.appendItem(menuItem)

        // From this point on, handleAction treats the controls as enabled.
        controlsEnabled = true
    }

    /**
     * Toggle buttons default to the 40 by 24 bounds, enabled and unlocked, on the GUI sorting
     * layer.
     */
    private fun createToggleButton(
        name: String,
        font: CFont = FontUtil.createFont(),
        bounds: GRectF = wideButtonBounds,
        enabled: Boolean = true,
        locked: Boolean = false,
        icon: GIconSet
    ): GToggleIconButtonEntity {
        return GToggleIconButtonEntity(
            name,
            font,
            bounds,
            enabled = enabled,
            locked = locked,
            icon = icon,
            sortingLayer = SortingLayer.Gui
        )
    }

    /**
     * Unlike toggle buttons, plain icon buttons default to disabled. No call in this class passes
     * enabled, so every plain icon button starts with enabled false.
     */
    private fun createIconButton(
        name: String,
        font: CFont = FontUtil.createFont(),
        bounds: GRectF = wideButtonBounds,
        enabled: Boolean = false,
        icon: GIconSet
    ): GIconButtonEntity {
        return GIconButtonEntity(
            name,
            font,
            bounds,
            enabled = enabled,
            icon = icon,
            sortingLayer = SortingLayer.Gui
        )
    }

    /**
     * Separators are disabled icon buttons 8 units wide, so the layout code advances past them
     * like any other button.
     */
    private fun createSeparatorButton(): GIconButtonEntity {
        return GIconButtonEntity(
            "Separator",
            FontUtil.createFont(),
            GRectF(0f, 0f, 8f, 24f),
            enabled = false,
            icon = ToolbarIcons.separatorIcon,
            sortingLayer = SortingLayer.Gui
        ).apply {
            setButtonEnabled(false)
        }
    }

    /**
     * Narrow 4-unit separator with no icon, used only as the top row's left inset.
     */
    private fun createNarrowSeparatorButton(): GIconButtonEntity {
        return GIconButtonEntity(
            "Separator",
            FontUtil.createFont(),
            GRectF(0f, 0f, 4f, 24f),
            enabled = false,
            sortingLayer = SortingLayer.Gui
        ).apply {
            setButtonEnabled(false)
        }
    }

    /**
     * Makes this view the pack's current context before syncing the buttons and repainting. Most
     * button handlers end here.
     */
    fun refreshView() {
        completePack.setCurrentViewContext(modelingView)
        syncButtonStates()
        completePack.repaintCanvas()
    }

    /** Brings the buttons in line with the view's current state (grid, modes). */
    fun refresh() {
        syncButtonStates()
    }

    /**
     * Keeps only the selected items the view still lets the user edit, reselects them and marks
     * the selection's bounding box dirty. It is called after visibility or lock changes, so hidden
     * or locked items drop out of the selection.
     */
    private fun refreshSelection() {
        val validSelection = ArrayList<ISelection>()
        for (selection in modelingView.doc.getSelector().getSelected()) {
            if (modelingView.isEditableInView(selection)) {
                validSelection.add(selection)
            }
        }
        modelingView.doc.getSelector().select(validSelection)
        modelingView.doc.getSelector().getBoundingBox().setDirty()
    }

    /**
     * The solo-option button is a plain button, so its handler gets no on/off flag. The toggle
     * buttons pass their new selection as on.
     */
    private fun bindViewButtonActions() {
        viewVertexButton.setOnAction { sender, entity, on ->
            setVertexEditMode(on)
        }
        viewDeformerButton.setOnAction { sender, entity, on ->
            setDeformersVisible(on)
        }
        viewDrawableButton.setOnAction { sender, entity, on ->
            setDrawablesVisible(on)
        }
        glueButton.setOnAction { sender, entity, on ->
            onChangeGlue()
        }
        // Grid toggling goes through the shared action with this view as its context. refreshView
        // then reads the grid state back into the button.
        gridButton.setOnAction { sender, entity, on ->
            completePack.actionPerformed(
                ActionIds.Grid.toggle(),
                mapOf(ActionIds.Grid.viewContextKey() to modelingView)
            )
            refreshView()
        }
        soloButton.setOnAction { sender, entity, on ->
            applyViewContextMenu(on)
        }
        formAnimationTabButton.setOnAction { sender, entity, on ->
            setFormAnimationTab(on)
        }
        formAnimationSceneButton.setOnAction { sender, entity, on ->
            setFormAnimationScene(on)
        }
        soloOptionButton.setOnAction { sender, entity ->
            refreshSoloOptionMenu(sender)
        }

        // The top row buttons join the scene graph here, after the top pane. Later adds place the
        // bottom row after them.
        for (entity in topRowButtons) {
            sceneGraph.getObjectsOnComponent().getChildren().add(entity)
        }
        for (entity in topRowSecondaryButtons) {
            sceneGraph.getObjectsOnComponent().getChildren().add(entity)
        }
    }

    /**
     * Flips the solo button and applies the new state as a click would. Under the view-tools
     * restriction nothing changes.
     */
    fun toggleSolo() {
        if (FeatureRestriction.isRestricted(FeatureRestriction.viewTools())) {
            return
        }
        val shouldBeSolo = !soloButton.isButtonSelected()
        soloButton.setButtonSelected(shouldBeSolo)
        applyViewContextMenu(shouldBeSolo)
    }

    /**
     * The button selection flips first, and its new value is what gets applied, so the button and
     * the view stay in step.
     */
    fun toggleDrawableVisibility() {
        viewDrawableButton.setButtonSelected(!viewDrawableButton.isButtonSelected())
        setDrawablesVisible(viewDrawableButton.isButtonSelected())
    }

    fun toggleDeformerVisibility() {
        viewDeformerButton.setButtonSelected(!viewDeformerButton.isButtonSelected())
        setDeformersVisible(viewDeformerButton.isButtonSelected())
    }

    fun toggleVertexDisplay() {
        viewVertexButton.setButtonSelected(!viewVertexButton.isButtonSelected())
        setVertexEditMode(viewVertexButton.isButtonSelected())
    }

    override fun showVertexView() = toggleVertexDisplay()

    /**
     * Returns null when the current document is not a modeling document or its edit mode is not
     * the main one. Each command that calls it then returns silently.
     */
    private fun mainEditMode(): CModelingEditMode_Main? =
        (completePack.currentDoc as? CModelingDocument)?.currentEditMode as? CModelingEditMode_Main

    override fun resizeToFitContent() = fitWarpDeformersToContent(false)

    override fun resizeToFitContentAllParameters() = fitWarpDeformersToContent(true)

    /**
     * Fits the grids of the selected warp deformers to the bounds (on the canvas) of the objects under
     * them: the current form, or with [allKeyforms] every keyform, each by the same change relative to
     * its own bounds. One edit.
     */
    private fun fitWarpDeformersToContent(allKeyforms: Boolean) {
        val mode = mainEditMode() ?: return
        val model = modelingView.getModel()
        // Only warp deformers in the selection are fitted, and any other selected deformers are
        // ignored. When no warp is selected, a message is shown instead.
        val warps = mode.selector.selectedDeformers.filterIsInstance<CWarpDeformerSource>()
        if (warps.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.identity("Select the warp deformers to fit."))
            return
        }
        val name = Messages.identity("Resize to Fit Content")
        // One edit covers all warps. Each warp that changes adds its keyform undo to it before its
        // points move.
        val undo = mode.beginEdit(name)
        for (warp in warps) {
            // The content is every point, in canvas coordinates, of the objects whose target
            // deformer is this warp. Objects with no instance in the model add nothing.
            val content = model.source.allObjects.filter { it.targetDeformerGuid == warp.guid }
                .flatMap { model.getObject(it.guid)?.allPointRefEx ?: emptyList() }.map { it.getPosOnCanvas() }
            // A warp with no instance, no points of its own or no content is left alone. So is one
            // whose current grid has zero width or height, which would otherwise divide by zero
            // below.
            val own = model.getObject(warp.guid)?.allPointRefEx ?: continue
            if (content.isEmpty() || own.isEmpty()) continue
            val from = GRectF(own.map { it.getPosOnCanvas() })
            val to = GRectF(content)
            if (from.width <= 0f || from.height <= 0f) continue
            undo += warp.handler.createUndo_forKeyformEdit(name)
            // For the current form, each grid point maps linearly from the grid's canvas bounds to
            // the content bounds. With grid x 0..100 and content x 10..60, a point at 100 goes to
            // 10 + 100 * 50 / 100 = 60.
            if (!allKeyforms) {
                for (p in own) {
                    val q = p.getPosOnCanvas()
                    p.moveToOnCanvas(GVector2(to.x + (q.x - from.x) * to.width / from.width, to.y + (q.y - from.y) * to.height / from.height))
                }
            } else for (form in warp.keyforms) {
                // Every keyform gets the same offset and scale, relative to its own local bounds,
                // that the current grid needs on the canvas. Keyforms with no points or with flat
                // bounds are skipped.
                val points = form.allPointRef
                if (points.isEmpty()) continue
                val b = GRectF(points.map { it.pos })
                if (b.width <= 0f || b.height <= 0f) continue
                // The offset is the canvas shift as a fraction of the grid width, applied to this
                // keyform's width. With grid 0..100, content 10..60 and keyform bounds 200..240:
                // x0 = 200 + 10 / 100 * 40 = 204, sx = 0.5, and the point at 240 moves to 224.
                val x0 = b.x + (to.x - from.x) / from.width * b.width
                val y0 = b.y + (to.y - from.y) / from.height * b.height
                val sx = to.width / from.width
                val sy = to.height / from.height
                for (p in points) p.moveToOnLocal(GVector2(x0 + (p.pos.x - b.x) * sx, y0 + (p.pos.y - b.y) * sy))
            }
        }
        // The closing block refreshes the model instances from the edited sources, then repaints.
        mode.endEdit {
            model.source.updateModelInstances()
            completePack.repaintCanvas()
        }
    }

    override fun choosePartFromList() {
        val mode = mainEditMode() ?: return
        // Parts are listed by name or id in model order, with the first one preselected in the
        // dialog.
        val parts = modelingView.getModel().source.allParts
        if (parts.isEmpty()) return
        val names = parts.map { it.nameOrIdString }.toTypedArray()
        // A cancelled dialog returns null and ends the command. Otherwise the choice is mapped
        // back by indexOf, so with duplicate names the first part carrying that name is selected.
        val chosen = JOptionPane.showInputDialog(
            null, Messages.identity("Part"), Messages.identity("Choose Part"), JOptionPane.PLAIN_MESSAGE, null, names, names[0]
        ) ?: return
        mode.selector.select(listOf(parts[names.indexOf(chosen)]))
        completePack.updateInspector()
        completePack.repaintCanvas()
    }

    override fun bindKeyform() {
        val mode = mainEditMode() ?: return
        // Binding needs both a parameter selected in the parameter palette and at least one
        // selected object. If either is missing, a message is shown and nothing changes.
        val parameter = completePack.mainFrameCtrl.paletteCtrl_param.parameterPalette().selectedParameter()
        val targets = mode.selector.selectedObjects
        if (parameter == null || targets.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.identity("Select a parameter and the objects to bind."))
            return
        }
        val undo = mode.beginEdit(Messages.identity("Bind Keyform"))
        // The parameter editor receives the open undo. The closing block then refreshes the
        // instances, the parameter view and the canvas.
        ParameterEditor(completePack).bindKeyforms(parameter, false, targets, undo)
        mode.endEdit {
            modelingView.getModel().source.updateModelInstances()
            completePack.updateParameter()
            completePack.repaintCanvas()
        }
    }

    override fun multiplyOpacity() {
        val mode = mainEditMode() ?: return
        val drawables = selectedDrawables(mode) ?: return
        // The dialog starts at 100, and its text is read as a percentage. Cancelling returns null
        // and ends the command.
        val text = InputDialogs.showNumberInputDialog(
            null, Messages.identity("Multiply Opacity (%)"), true, JOptionPane.QUESTION_MESSAGE, "100", 0, 1000
        ) ?: return
        // For example, 50 gives a factor of 0.5, so opacity 0.8 becomes 0.4. A value of 150 on 0.8
        // gives 1.2, which is clamped to 1.
        val factor = text.toFloat() / 100f
        editKeyforms(mode, drawables, Messages.identity("Multiply Opacity")) { _, form ->
            form.opacity = (form.opacity * factor).coerceIn(0f, 1f)
        }
    }

    /** The selected drawables are given consecutive draw orders in their order in the model, the first frontmost. */
    override fun applyZDepth() {
        val mode = mainEditMode() ?: return
        val selected = selectedDrawables(mode) ?: return
        // Filtering the model's drawable list keeps model order, not selection order, and that
        // order decides which drawable is frontmost.
        val drawables = modelingView.getModel().source.allDrawables.filter { it in selected }
        // The base is the lowest draw order across all keyforms of the selected drawables. A
        // drawable without keyforms contributes the default draw order.
        val base = drawables.minOf { d -> d.keyforms.minOfOrNull { it.drawOrder } ?: ACForm.DEFAULT_DRAW_ORDER }
        // Index 0 gets the highest order. Three drawables with base 500 get 502, 501 and 500 on
        // all of their keyforms.
        editKeyforms(mode, drawables, Messages.identity("Apply Z Depth")) { index, form ->
            form.drawOrder = base + drawables.size - 1 - index
        }
    }

    override fun applyDrawOrder() {
        val mode = mainEditMode() ?: return
        val drawables = selectedDrawables(mode) ?: return
        // The dialog is preset from the first keyform of the first selected drawable. The chosen
        // order is then written to every keyform of every selected drawable.
        val initial = drawables.first().keyforms.firstOrNull()?.drawOrder ?: ACForm.DEFAULT_DRAW_ORDER
        val text = InputDialogs.showNumberInputDialog(
            null, Messages.identity("Draw Order"), false, JOptionPane.QUESTION_MESSAGE, initial.toString(), 0, 1000
        ) ?: return
        val order = text.toInt()
        editKeyforms(mode, drawables, Messages.identity("Apply Draw Order")) { _, form -> form.drawOrder = order }
    }

    override fun applyQuadTransform() {
        // Starts the free-deform temporary handler with the view's last action pack. No edit is
        // opened here.
        modelingView.temporaryHandlerManager.start(TemporaryHandlerType.FREE_DEFORM, modelingView.lastActionPack)
    }

    /**
     * Shows a message and returns null when no drawable is selected. Callers return on null.
     */
    private fun selectedDrawables(mode: CModelingEditMode_Main): List<ACDrawableSource>? =
        mode.selector.selectedObjects.filterIsInstance<ACDrawableSource>().ifEmpty {
            UUOption.showInformationOnFrame(Messages.identity("Select the drawables."))
            null
        }

    /** Applies [edit] to every keyform of [sources] (with the index of the source) as one edit. */
    private fun editKeyforms(
        mode: CModelingEditMode_Main, sources: List<ACDrawableSource>, name: String, edit: (Int, ACForm) -> Unit
    ) {
        // Each source's undo entry is created before its keyforms are edited, all under one edit
        // named after the command. The edit callback also receives the source's index in sources.
        val undo = mode.beginEdit(name)
        sources.forEachIndexed { index, source ->
            undo += source.handler.createUndo_forKeyformEdit(name)
            source.keyforms.forEach { edit(index, it) }
        }
        mode.endEdit {
            modelingView.getModel().source.updateModelInstances()
            completePack.updateInspector()
            completePack.repaintCanvas()
        }
    }

    /**
     * The solo state is passed to the view's context menu object, and refreshView then resyncs the
     * buttons.
     */
    private fun applyViewContextMenu(shouldBeSolo: Boolean) {
        (modelingView as? CEViewContext_ModelingView)?.let { view ->
            view.getViewContextMenu().setDrawableVisibility(shouldBeSolo)
        }
        refreshView()
    }

    /**
     * Flips the flag on the view and closes the popup if it is still open.
     */
    fun toggleOpacityForSolo() {
        (modelingView as? CEViewContext_ModelingView)?.let { view ->
            view.setEnableApplyOpacityForSolo(!view.getEnableApplyOpacityForSolo())
            if (soloOptionMenu.getPopup().isVisible()) {
                soloOptionMenu.getPopup().setVisible(false)
            }
        }
    }

    fun toggleColorForSolo() {
        (modelingView as? CEViewContext_ModelingView)?.let { view ->
            view.setEnableApplyColorForSolo(!view.getEnableApplyColorForSolo())
            if (soloOptionMenu.getPopup().isVisible()) {
                soloOptionMenu.getPopup().setVisible(false)
            }
        }
    }

    /**
     * Glue is toggled through the shared action. The button's selection is then rebuilt from the
     * view's glue opacity.
     */
    private fun onChangeGlue() {
        completePack.actionPerformed(ActionIds.glue())
        refreshView()
    }

    /**
     * On makes all drawables enabled, visible and unlocked. Off makes them disabled, hidden and
     * locked, which also deselects the vertex button on the next sync, because that button mirrors
     * the lock.
     */
    private fun setDrawablesVisible(on: Boolean) {
        setAllDrawablesEnabled(on)
        modelingView.setDrawableVisible(on)
        modelingView.setDrawableLocked(on.not())
        refreshSelection()
        refreshView()
    }

    /**
     * Tab and scene visibility for form animation are kept in a shared setting, not on this view.
     */
    private fun setFormAnimationTab(on: Boolean) {
        FormAnimationViewSetting.setTabVisible(on)
        refreshView()
    }

    private fun setFormAnimationScene(on: Boolean) {
        FormAnimationViewSetting.setSceneVisible(on)
        refreshView()
    }

    /**
     * Unlike drawables, deformers get no lock change here, only their enabled and visible state.
     */
    private fun setDeformersVisible(on: Boolean) {
        setAllDeformersEnabled(on)
        modelingView.setDeformerVisible(on)
        refreshSelection()
        refreshView()
    }

    /**
     * Turning vertex editing on also enables and shows all drawables. Turning it off only locks
     * them and leaves their visibility as it was.
     */
    private fun setVertexEditMode(on: Boolean) {
        if (on) {
            setAllDrawablesEnabled(true)
            modelingView.setDrawableVisible(true)
        }
        modelingView.setDrawableLocked(on.not())
        refreshSelection()
        refreshView()
    }

    /**
     * Under the view-tools restriction, or when enabling with nothing selected, the button is
     * deselected and the view is left untouched; the empty-selection case also shows a message.
     * The method returns silently when the edit mode is not the main one.
     */
    fun setSoloMode(enabled: Boolean) {
        if (FeatureRestriction.isRestricted(FeatureRestriction.viewTools())) {
            soloButton.setButtonSelected(false)
            return
        }

        // With no current document, the !! throws. A document that is not a modeling document
        // fails the cast and throws as well.
        val currentEditMode =
            (completePack.getCurrentDoc()!! as CModelingDocument).getCurrentEditMode() as? CModelingEditMode_Main
                ?: return
        val selectedObjects = currentEditMode.selector.getSelectedObjects()

        if (enabled && selectedObjects.isEmpty()) {
            UUOption.showInformationOnFrame(
                Messages.translate("CUB3-1268"),
                "Solo"
            )
            soloButton.setButtonSelected(false)
            return
        }

        // The target list is rebuilt from scratch on each call. Selected sources without an object
        // in the model are skipped.
        modelingView.setSolo(enabled)
        modelingView.getSoloTargetObjects().clear()

        if (enabled) {
            for (objectSource in selectedObjects) {
                modelingView.getModel().getObject(objectSource.guid)?.let {
                    modelingView.getSoloTargetObjects().add(it)
                }
            }
        } else {
            // Leaving solo clears each object's temporary solo lock, then rebuilds the visibility
            // and lock hierarchy.
            for (acParameterControllable in modelingView.getModel().getAllObjects()) {
                acParameterControllable.source.setTemporaryLockForSolo(false)
            }
            modelingView.getModel().getSource().updateVisibleAndLockHierarchy()
        }

        // After the view recomputes its solo state, the buttons and the part and deformer palettes
        // are refreshed. syncButtonStates runs twice here, once inside refreshView.
        modelingView.updateSoloState()
        refreshView()
        syncButtonStates()
        completePack.updatePartPalette(true)
        completePack.updateDeformerPalette(true)
    }

    /**
     * Each pane and its bar are added before any button of their row.
     */
    private fun addTopPanels() {
        sceneGraph.getObjectsOnComponent().getChildren().add(topPanel)
        sceneGraph.getObjectsOnComponent().getChildren().add(topPanelBar)
    }

    private fun addBottomPanels() {
        sceneGraph.getObjectsOnComponent().getChildren().add(bottomPanel)
        sceneGraph.getObjectsOnComponent().getChildren().add(bottomPanelBar)
    }

    private fun bindRowActions() {
        // Record settings, screenshot, parts screenshot and play list are plain buttons with no
        // on/off flag. The toggle buttons pass their new selection.
        recordSettingsButton.setOnAction { sender, entity ->
            showRecordSettingsDialog()
        }
        motionRecordButton.setOnAction { sender, entity, on ->
            setRecording(on)
        }
        motionStartButton.setOnAction { sender, entity, on ->
            setRandomPoseAnimation(on)
        }
        screenShotButton.setOnAction { sender, entity ->
            takeSnapshot()
        }
        screenShotViewButton.setOnAction { sender, entity, on ->
            toggleImageEntity()
        }
        screenShotPartsButton.setOnAction { sender, entity ->
            createSketchFromTexture()
        }
        playListButton.setOnAction { sender, entity ->
            refreshRandomPoseMenu(sender)
        }

        for (entity in bottomRowButtons) {
            sceneGraph.getObjectsOnComponent().getChildren().add(entity)
        }
        for (entity in bottomRowSecondaryButtons) {
            sceneGraph.getObjectsOnComponent().getChildren().add(entity)
        }
    }

    private fun createSketchFromTexture() {
        if (FeatureRestriction.isRestricted(FeatureRestriction.viewTools())) {
            return
        }

        // The snapshot must already exist as a texture with a source image. Otherwise a message is
        // shown and nothing is created.
        val texture = modelingView.getUiImpl().getSnapshotTexture() as? GTexture2D
        val image = texture?.getSrcImageResource()

        if (image == null) {
            UUOption.showInformationOnFrame(Messages.translate("CUB3-1062"))
            return
        }

        val editMode =
            modelingView.doc.getCurrentEditMode() as? CModelingEditMode_Main
        if (editMode == null) {
            UUOption.showInformationOnFrame(Messages.translate("CUB3-0931"))
            return
        }

        // A unique name is derived from the base "* Snapshot" by the model's handler. The art mesh
        // is then built from the snapshot image in the main edit mode.
        val name = modelingView.getModel().getSource().getHandler().createUniqueName("* Snapshot")
        ArtMeshImageFactory.createFromImage(
            CECubismEditorApp.getAppCtrl()!!,
            modelingView.doc.getModelSource(),
            CImageResource(image.getImage().copyAs()),
            null,
            name,
            "Sketches",
            true,
            editMode
        )

        // Once the snapshot has been converted, the snapshot overlay is hidden.
        setSnapshotVisibility(false)
        refreshView()
    }

    /**
     * Public entry points that route to the same private handlers as the bottom row buttons.
     */
    fun screenShot() {
        takeSnapshot()
    }

    fun toggleScreenShotView() {
        toggleImageEntity()
    }

    fun screenShotToParts() {
        createSketchFromTexture()
    }

    private fun takeSnapshot() {
        captureSnapshot()
        refreshView()
    }

    /**
     * When there is no snapshot image entity, nothing is toggled and the view is only refreshed.
     */
    private fun toggleImageEntity() {
        val entity = modelingView.getUiImpl().getSnapshotImage()
        val visible = entity?.getEnabled()

        if (visible != null) {
            setSnapshotVisibility(!visible)
        }

        refreshView()
    }

    /**
     * Ticks the item whose text equals the remembered label and unticks the rest, then shows the
     * menu at the triggering event.
     */
    private fun refreshRandomPoseMenu(event: ViewActionEvent) {
        for (entity in randomPoseMenu.getMenuItems()) {
            if (entity.getText() == selectedRandomPose) {
                entity.setSelected(true)
            } else {
                entity.setSelected(false)
            }
        }

        randomPoseMenu.showAtEvent(event.getTriggerEvent())
        refreshView()
    }

    fun setSelectedRandomPose(str: String) {
        selectedRandomPose = str
    }

    private fun captureSnapshot() {
        modelingView.snapshot()
    }

    private fun setSnapshotVisibility(en: Boolean) {
        modelingView.setSnapShotVisibility(en)
    }

    /**
     * The play/stop button is selected while random pose animation is off, so on maps to off, and
     * syncMotionButtons uses the same inversion. Both the view's flag and its develop setting are
     * set.
     */
    private fun setRandomPoseAnimation(on: Boolean) {
        modelingView.setRandomPoseAnimation(!on)
        modelingView.getDevelopSetting().setRandomPoseEnabled(!on)
        refreshView()
    }

    /**
     * Record settings stay disabled while recording, and showRecordSettingsDialog also returns
     * early then. Stopping creates the animation and enables the settings button again.
     */
    private fun setRecording(b: Boolean) {
        if (b) {
            recordSettingsButton.setButtonEnabled(false)
            modelingView.startRecording()
        } else {
            modelingView.stopRecordingAndCreateAnimation()
            recordSettingsButton.setButtonEnabled(true)
        }
        refreshView()
    }

    private fun showRecordSettingsDialog() {
        if (modelingView.isRecording()) {
            return
        }

        // A modal dialog with two radio buttons in one group, preset from the view's create-new
        // flag. Only confirming writes the flag back, as whether the create-new option is
        // selected.
        val window = CDialogWindow(Messages.translate("CUB3-2027"))
        val jDialog = window.getJDialog()
        jDialog.setModal(true)
        jDialog.setSize(Dimension(200, 300))

        val group = CButtonGroup()
        val createNewAnimationButton = CRadioButton(Messages.translate("CUB3-2028"))
        createNewAnimationButton.setButtonGroup(group)
        createNewAnimationButton.setSelected(modelingView.isCreateNewAnimation())
        createNewAnimationButton.getJRadioButton().setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 20))

        val addToCurrentAnimationButton = CRadioButton(Messages.translate("CUB3-2029"))
        addToCurrentAnimationButton.setButtonGroup(group)
        addToCurrentAnimationButton.setSelected(!modelingView.isCreateNewAnimation())
        addToCurrentAnimationButton.getJRadioButton().setBorder(BorderFactory.createEmptyBorder(10, 20, 15, 20))

        val vBox = CVBox()
        vBox.unaryPlus(createNewAnimationButton)
        vBox.unaryPlus(addToCurrentAnimationButton)
        window.setContent(vBox)

        window.setOnConfirm {
            modelingView.setCreateNewAnimation(createNewAnimationButton.isSelected())
        }
        window.pack()
        WindowUtil.requestWindowFocus(window)
        WindowPlacement.showAtBounds(
            window,
            BoundsKeyManager.BoundsKey.CEViewMenu_Model
        )
    }

    /**
     * Items are matched by their label. Any other item in the menu keeps its check state.
     */
    private fun refreshSoloOptionMenu(event: ViewActionEvent) {
        for (entity in soloOptionMenu.getMenuItems()) {
            if (entity.getText() == SoloOption.ENABLE_APPLY_OPACITY.getLabel()) {
                entity.setSelected(modelingView.getEnableApplyOpacityForSolo())
            } else if (entity.getText() == SoloOption.ENABLE_APPLY_COLOR.getLabel()) {
                entity.setSelected(modelingView.getEnableApplyColorForSolo())
            }
        }
        soloOptionMenu.showAtEvent(event.getTriggerEvent())
    }

    /**
     * Sets button selection and lock state from the view and touches nothing else, so it can be
     * called repeatedly.
     */
    fun syncButtonStates() {
        val view = modelingView
        syncButtonStatesWith(view)
        syncMotionButtons(view)
    }

    /**
     * Starting selections before the first sync.
     */
    private fun initButtonStates() {
        viewVertexButton.setButtonSelected(true)
        viewDeformerButton.setButtonSelected(true)
        viewDrawableButton.setButtonSelected(true)
        formAnimationTabButton.setButtonSelected(FormAnimationViewSetting.isTabVisible())
        formAnimationSceneButton.setButtonSelected(FormAnimationViewSetting.isSceneVisible())
        glueButton.setButtonSelected(false)
        gridButton.setButtonSelected(false)
        screenShotViewButton.setButtonSelected(false)
        motionStartButton.setButtonSelected(true)
        motionRecordButton.setButtonSelected(false)
    }

    /**
     * The vertex and deformer buttons are locked when the view reports everything locked. The
     * vertex button mirrors the drawable lock, glue counts as on when the glue opacity is above
     * zero, and screenshot view only when a snapshot image exists and is enabled.
     */
    private fun syncButtonStatesWith(view: CEViewContext_ModelingView) {
        viewVertexButton.setLock(view.isAllLock())
        viewDeformerButton.setLock(view.isAllLock())
        viewVertexButton.setButtonSelected(!view.isDrawableLocked())
        viewDeformerButton.setButtonSelected(view.isDeformerVisible())
        viewDrawableButton.setButtonSelected(view.isDrawableVisible())
        formAnimationTabButton.setButtonSelected(FormAnimationViewSetting.isTabVisible())
        formAnimationSceneButton.setButtonSelected(FormAnimationViewSetting.isSceneVisible())
        glueButton.setButtonSelected(view.getAppearanceSetting().getGlueOpacity() > 0.0f)
        gridButton.setButtonSelected(view.isGridVisible())

        val entity = view.getUiImpl().getSnapshotImage()
        screenShotViewButton.setButtonSelected(entity?.getEnabled() == true)
    }

    /**
     * Play/stop is inverted against the view's random pose flag, while record follows the
     * recording state directly.
     */
    private fun syncMotionButtons(view: CEViewContext_ModelingView) {
        motionStartButton.setButtonSelected(!view.isRandomPoseAnimation())
        motionRecordButton.setButtonSelected(view.isRecording())
    }

    /**
     * Sets the enabled flag on both panes, both bars and every row button, and records the value
     * in controlsEnabled.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        topPanel.setEnabled(enabled)
        topPanelBar.setEnabled(enabled)

        for (button in topRowButtons) {
            button.setEnabled(enabled)
        }
        for (button in topRowSecondaryButtons) {
            button.setEnabled(enabled)
        }

        bottomPanel.setEnabled(enabled)
        bottomPanelBar.setEnabled(enabled)

        for (button in bottomRowButtons) {
            button.setEnabled(enabled)
        }
        for (button in bottomRowSecondaryButtons) {
            button.setEnabled(enabled)
        }

        controlsEnabled = enabled
    }

    /**
     * Sets enabled on every deformer the model returns.
     */
    private fun setAllDeformersEnabled(enabled: Boolean) {
        for (deformer in allDeformers) {
            deformer.setEnabled(enabled)
        }
    }

    private fun setAllDrawablesEnabled(enabled: Boolean) {
        for (drawable in allDrawables) {
            drawable.setEnabled(enabled)
        }
    }

    /**
     * Runs on view action events. It first resolves duplicate rollover states, then either
     * disables the toolbar in the mesh editor or lays both rows out against the viewport.
     */
    override fun handleAction(event: ViewActionEvent, entity: GEntity) {
        // Shared by both list passes, so a rollover found in viewButtons also resets every
        // rolled-over button in recordButtons.
        var rolloverFound = false

        // After the first button in rollover state, any further rolled-over button is reset to its plain state.
        fun updateRolloverState(buttons: ArrayList<AGSimpleIconButtonEntity>) {
            for (button in buttons) {
                if (rolloverFound) {
                    if (button.getSelected() == AGSimpleIconButtonEntity.ButtonState.ROLLOVER) {
                        button.setSelected(button.getIcon().getNormalState())
                    }
                    if (button.getSelected() == AGSimpleIconButtonEntity.ButtonState.SELECTEDROLLOVER) {
                        button.setSelected(button.getIcon().getSelectedState())
                    }
                } else if (button.getSelected() == AGSimpleIconButtonEntity.ButtonState.ROLLOVER || button.getSelected() == AGSimpleIconButtonEntity.ButtonState.SELECTEDROLLOVER) {
                    rolloverFound = true
                }
            }
        }

        updateRolloverState(viewButtons)
        updateRolloverState(recordButtons)

        // setControlsEnabled is called only on a transition between edit modes, not on every
        // event.
        if (completePack.getCurrentEditMode() is CModelingEditMode_MeshEditor) {
            if (controlsEnabled) {
                setControlsEnabled(false)
            }
        } else {
            if (!controlsEnabled) {
                setControlsEnabled(true)
            }

            // When the viewport is narrower than 100 units, layout is skipped and every entity
            // keeps its last bounds.
            if (100 <= viewportRect.width) {
                // With viewport x 0, y 0 and width 800, the top pane spans y -3 to 25 (y + margin
                // - panelPadding, height 28), and the separator line runs at y 25.
                topPanel.setBoundsOnComponent(
                    GRectF(
                        viewportRect.x.toFloat(),
                        viewportRect.y + margin - panelPadding,
                        viewportRect.width.toFloat(),
                        24f + panelPadding
                    ), 1.0f
                )

                val topSeparatorY = viewportRect.y + margin + 24f
                topPanelBar.getLineRenderer().setPositions(
                    floatArrayOf(
                        viewportRect.x.toFloat(),
                        topSeparatorY,
                        0f,
                        viewportRect.x.toFloat() + viewportRect.width,
                        topSeparatorY,
                        0f
                    )
                )
                topPanelBar.getLineRenderer().updateMeshData()

                // In the left row, each button keeps its own current size, starting 2 units in.
                // The narrow separator sits at x 2, the 40-wide vertex button at 6, and the next
                // separator at 46.
                var offset = 0f
                for (button in topRowButtons) {
                    button.setBoundsOnComponent(
                        GRectF(
                            viewportRect.x + padding + offset,
                            viewportRect.y + margin,
                            button.getRectOnComponent().width,
                            button.getRectOnComponent().height
                        ), 1.0f
                    )
                    offset += button.getRectOnComponent().width
                }

                // The right row grows leftward. With width 800, the 40-wide glue button lands at
                // 800 - 40 - 2 = 758.
                var rightOffset = 0f
                for (button in topRowSecondaryButtons) {
                    button.setBoundsOnComponent(
                        GRectF(
                            viewportRect.maxX - rightOffset - button.getRectOnComponent().width - padding,
                            viewportRect.y + margin,
                            button.getRectOnComponent().width,
                            button.getRectOnComponent().height
                        ), 1.0f
                    )
                    rightOffset += button.getRectOnComponent().width
                }

                // With height 600, the bottom pane starts at 600 - 1 - 24 = 575 and is 28 high.
                // Its separator line is at the same y.
                bottomPanel.setBoundsOnComponent(
                    GRectF(
                        viewportRect.x.toFloat(),
                        viewportRect.y - margin + viewportRect.height - 24f,
                        viewportRect.width.toFloat(),
                        24f + panelPadding
                    ), 1.0f
                )

                val bottomSeparatorY = viewportRect.y - margin + viewportRect.height - 24f
                bottomPanelBar.getLineRenderer().setPositions(
                    floatArrayOf(
                        viewportRect.x.toFloat(),
                        bottomSeparatorY,
                        0f,
                        viewportRect.x.toFloat() + viewportRect.width,
                        bottomSeparatorY,
                        0f
                    )
                )
                bottomPanelBar.getLineRenderer().updateMeshData()

                var leftOffset = 0f
                // Bottom buttons are aligned to the bottom by their own height, so a 24-high
                // button sits at y 575.
                for (button in bottomRowButtons) {
                    button.setBoundsOnComponent(
                        GRectF(
                            viewportRect.x + padding + leftOffset,
                            viewportRect.y - margin + viewportRect.height - button.getRectOnComponent().height,
                            button.getRectOnComponent().width,
                            button.getRectOnComponent().height
                        ), 1.0f
                    )
                    leftOffset += button.getRectOnComponent().width
                }

                // Placed rightmost first: the 16-wide play-list button at 782, play/stop at 758,
                // the separator at 750, record settings at 734 and record at 710.
                var secondaryRightOffset = 0f
                for (button in bottomRowSecondaryButtons) {
                    button.setBoundsOnComponent(
                        GRectF(
                            viewportRect.maxX - secondaryRightOffset - button.getRectOnComponent().width - padding,
                            viewportRect.y - margin + viewportRect.height - button.getRectOnComponent().height,
                            button.getRectOnComponent().width,
                            button.getRectOnComponent().height
                        ), 1.0f
                    )
                    secondaryRightOffset += button.getRectOnComponent().width
                }
            }
        }
    }

    /** Pushes the solo state into the view (see [setSoloMode]). */
    fun setDrawableVisibility(solo: Boolean) = setSoloMode(solo)

    /**
     * The icon sets are lazy, so each is built on its first use, during the first toolbar
     * construction, and then shared by every toolbar instance.
     */
    companion object ToolbarIcons {
        // Loads the image at image/icons/<name>.scale-200.png from the application resources.
        fun loadToolbarIcon(name: String): CWritableImage {
            return CWritableImage.fromResource(
                Cubism3_Res.loadResource("image/icons/$name.scale-200.png")
            )
        }

        val deformerIcon: GIconSet by lazy { FilterDeformerIcons.createIcons() }

        val drawableIcon: GIconSet by lazy { FilterArtMeshIcons.createIcons() }

        val vertexIcon: GIconSet by lazy { FilterPolygonIcons.createIcons() }

        val formAnimationTabIcon: GIconSet by lazy { FilterFALabelIcons.createIcons() }

        val formAnimationSceneIcon: GIconSet by lazy { FilterFASceneIcons.createIcons() }

        val glueIcon: GIconSet by lazy { FilterGlueIcons.createIcons() }

        val gridIcon: GIconSet by lazy { FilterGridIcons.createIcons() }

        val soloIcon: GIconSet by lazy { SoloIcons.createIcons() }

        val motionStartIcon: GIconSet by lazy { PlayStopIcons.createIcons() }

        val motionRecordIcon: GIconSet by lazy { RecordIcons.createIcons() }

        val recordSettingsIcon: GIconSet by lazy { CaretDownAltIcons.createIcons() }

        val playListIcon: GIconSet by lazy { CaretDownIcons.createIcons() }

        val screenShotIcon: GIconSet by lazy { ScreenShotIcons.createIcons() }

        val screenShotViewIcon: GIconSet by lazy { ScreenShotViewIcons.createIcons() }

        val screenShotPartsIcon: GIconSet by lazy { ScreenShotToPartsIcons.createIcons() }

        val separatorIcon: GIconSet by lazy { SeparatorIcons.createIcons() }

        val soloOptionIcon: GIconSet by lazy { CaretDownRepeatIcons.createIcons() }
    }
}
