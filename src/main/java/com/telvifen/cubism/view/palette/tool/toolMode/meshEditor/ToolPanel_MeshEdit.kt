/*
 * A tool-options panel for manual mesh editing. It builds a scrollable column of sub-tool icon
 * buttons, mesh generation and bind buttons, a point-range slider, a mirror-editing section, an
 * eraser brush inspector and a line-mesh section. Each sub-tool button asks toolMode.ctrl to
 * switch sub-tool. setupButton then re-syncs the button highlights and which sections are shown
 * from ToolMode_MeshEdit_Manual.currentMeshEditSubTool. Mirror settings are written straight into
 * MeshSymmetry, and each change calls updateUI to repaint and rebuild stroke meshes. Many fields
 * are built in property initializers that refer to earlier ones, so declaration order matters.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.meshEditor

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.action.LineMeshSettingGui
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.cubism.view.palette.PaletteFoldingFactory
import com.telvifen.cubism.view.palette.tool.toolMode.ToolIcons
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual.MeshEditSubTool
import com.telvifen.doc.IEditMode
import com.telvifen.graphics.CImageCanvas
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.InspectorStyle
import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CIcon
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSeparator
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CIconToggleButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.control.CSlider
import com.telvifen.ui.control.CToggleButton
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.menu.CButtonMenu
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.graphics3d.editableMesh.MeshPointRef2
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.container.layout.FillPolicy
import unnamed.StrokeMeshExecutor
import unnamed.RefreshTask

@DontObfuscate
@NotSerializableClass
class ToolPanel_MeshEdit(val toolMode: ToolMode_MeshEdit_Manual) {

    //=========================================================================================================
    // controller
    //=========================================================================================================
    // ボタン群
    fun setup(b: CAbstractButton) : CAbstractButton {
        // This handler is added after the one from getCIconButton, so the sub-tool change request
        // runs first and the highlight is then forced onto the clicked button alone, which makes
        // the group behave as a radio set.
        b.addOnAction {
            // 内部状態 を すべて false に
            initializeSelectedState()

            // 押された ボタン に ついて も選択状態に する
            b.setSelected(true)
        }
        // On release the highlight is rebuilt from currentMeshEditSubTool. If the requested
        // sub-tool did not take effect, the button that was pressed loses its highlight again and
        // the real current sub-tool is shown.
        b.setOnMouseReleased { restoreInternalStateToButton() }
        // Returned so that createPanel can wire and add a button in one expression.
        return b
    }

    // GUI
    val btn_arrow = getCIconButton(ToolIcons.arrow(), MeshEditSubTool.ARROW)
    val btn_lasso = getCIconButton(ToolIcons.lasso(), MeshEditSubTool.LASSO)

    val btn_point_add = getCIconButton(ToolIcons.pointAdd(), MeshEditSubTool.POINT_ADD).also {
        // add ボタンを 初期選択状態に する。
        it.setSelected(true)
    }
    val btn_point_remove = getCIconButton(ToolIcons.pointRemove(), MeshEditSubTool.POINT_REMOVE)
    val btn_eraser = getCIconButton(ToolIcons.eraser(), MeshEditSubTool.ERASER)
    val btn_subdivide_mesh = getCIconButton(ToolIcons.subdivideMesh(), MeshEditSubTool.SUBDIVIDE_MESH)
    val btn_stroke_mesh = getCIconButton(ToolIcons.strokeMesh(), MeshEditSubTool.STROKE_MESH)

    /**
     * A plain icon button outside the sub-tool group: it runs automatic meshing directly and is
     * not given setup, so it never shows a selected state.
     */
    val autoMeshEdit = CIconButton().apply {
        icon = ToolIcons.autoMesh()
        toolTipText = Messages.translate("CUB3-0347")
        addOnAction { toolMode.autoMesh() }
    }

    val btnAutoConnect = CButton(Messages.translate("CUBI-1763")).also {
        it.addOnAction {
            toolMode.autoConnect()
        }
        it.toolTipText = Messages.translate("CUB3-0798")
    }

    val btnDivide4 = CButton(Messages.translate("CUB3-2179")).also {
        it.addOnAction {
            toolMode.meshDivide4()
        }
        it.setPrefHeight(25)
        it.toolTipText = Messages.translate("CUB3-2180")
    }

    /**
     * Sits beside btnGeneratePolygonSettings in the panel; its options live in the popup menu
     * below and persist through UUConfig.
     */
    val btnGeneratePolygon = CButton(Messages.translate("CUB3-0800")).also {
        it.setPrefWidth(110)
        it.setPrefHeight(25)
        it.toolTipText = Messages.translate("CUB3-1197")
        it.addOnAction {
            toolMode.autoConnect()
        }
    }

    /**
     * The choice is read from UUConfig under this key when the panel is built (default off) and
     * written back on every toggle, so it survives restarts.
     */
    val checkboxRebuildMesh = CCheckBox(Messages.translate("CUB3-0801")).also {
        val key = "com.telvifen.cubism.view.pttm.meshEitor.ToolPanel_MeshEdit_chk_rebuildMesh"
        it.setSelected(UUConfig.get(key, false))
        it.setPrefWidth(150)
        it.setPrefHeight(25)
        it.addOnAction { _ ->
            UUConfig.set(key, it.isSelected())
        }
    }

    /**
     * The same persistence pattern as checkboxRebuildMesh, but this option defaults to on when no
     * value is stored.
     */
    val checkboxSaveBorderOfEdge = CCheckBox(Messages.translate("CUB3-0802")).also {
        val key = "com.telvifen.cubism.view.pttm.meshEitor.ToolPanel_MeshEdit_chk_saveBorderOfEdge"
        it.setSelected(UUConfig.get(key, true))
        it.setPrefWidth(170)
        it.setPrefHeight(25)
        it.addOnAction { _ ->
            UUConfig.set(key, it.isSelected())
        }
    }

    /**
     * The two option checkboxes are only reachable through this menu, which opens at the mouse
     * event of the settings button.
     */
    val popupMenu = ContextMenu().also {
        it.addItem(checkboxRebuildMesh)
        it.addItem(checkboxSaveBorderOfEdge)
    }

    val btnGeneratePolygonSettings = CButton().also {
        it.icon = ToolIcons.settings()
        it.toolTipText = Messages.translate("CUB3-1198")
        it.setOnMouseClicked { event -> popupMenu.show(event) }
    }
    // bind
    val btnBindIt = CButton(Messages.translate("CUB3-1199")).also {
        it.setPrefWidth(90)
        it.setPrefHeight(25)
        it.addOnAction {
            toolMode.ctrl.actionPerformed(ActionIds.bindIt())
        }
    }
    val btnUnBindIt = CButton(Messages.translate("CUB3-1200")).also {
        it.setPrefWidth(90)
        it.setPrefHeight(25)
        it.addOnAction {
            toolMode.ctrl.actionPerformed(ActionIds.unbindIt())
        }
    }

    val sliderLabel = CLabel()
    /**
     * The range is 10 to 60 px. The start value comes from UUConfig, falling back to the default
     * in AppSetting, and is cut to Int, so a stored 24.7 shows as 24.
     */
    val slider = CSlider(10, 60)
            .also {
                val key = AppSetting.ToolSetting.MeshEditorDefaults.pointEditRangePxKey
                val value = AppSetting.ToolSetting.MeshEditorDefaults.defaultPointEditRangePx
                it.setValue(UUConfig.get<Number>(key, value).toInt())
                sliderLabel.setText(Messages.translate("CUB3-1674") + it.getValue() + " px")
                // Each change does three things: it updates the live editor setting as a Float,
                // persists the Int, and rewrites the label. For example, moving to 35 stores 35,
                // sets 35.0f and shows the prefix followed by "35 px".
                it.setOnChanged { _ ->
                    AppSetting.tool.pointEditRangePx_forMeshEditor = it.getValue().toFloat()
                    UUConfig.set(key, it.getValue())
                    sliderLabel.setText(Messages.translate("CUB3-1674") + it.getValue() + " px")
                }
            }

    val toggle_glueBind = CToggleButton("Bind")
    val toggle_glueUnbind = CToggleButton("UnBi")

    //mirror
    var axisSlidable: CSlidableFloat? = null

    private val checkMirrorEditing = CCheckBox()
    /**
     * The checkbox is created first and shared with the content builder, so the folding pane
     * header and the handlers that enable the mirror controls drive the same box.
     */
    private val mirrorEditFoldingPane
            = PaletteFoldingFactory.createFoldingPaneWithCheckBox(
            checkMirrorEditing,
            Messages.translate("CUB3-3294"),
            createWidgetMirrorEditForMeshEdit(checkMirrorEditing))

    // Brush Setting
    private val brushSettingInspector =
            CInspector_Object(Inspector_MeshEdit_Eraser::class.java, showHeader = false, indent = 0)
    /**
     * The eraser inspector edits AppSetting.tool.meshEditorEraserSetting, and every edit repaints
     * the canvas through the callback. Inspectors are registered between begin and end, and the
     * value list must be set before updateInspector can show anything.
     */
    private val brushSettingInspectorPanel = InspectorPanel().also {
        val eraser = Inspector_MeshEdit_Eraser(AppSetting.tool.meshEditorEraserSetting) {
            toolMode.ctrl.completePack.repaintCanvas()
        }
        it.begin()
        it.addInspector(brushSettingInspector)
        it.end()
        brushSettingInspector.setValueList(listOf(eraser))
        brushSettingInspector.updateInspector()
    }
    /**
     * Hidden at first in createPanel; setupButton shows it only for the ERASER sub-tool.
     */
    private val brushSettingExpandPanel = PaletteFoldingFactory.createFoldingPane(
            Messages.translate("CUBI-0435"),
            brushSettingInspectorPanel.getWidget())

    //=============================
    // ライン変形に関するGUI
    //=============================
    private val lineMeshSettingGui = LineMeshSettingGui()
    /**
     * Hidden at first; setupButton shows it together with lineMeshSettingGui's widget, only for
     * STROKE_MESH.
     */
    private val lineMeshSettingFoldingPane = PaletteFoldingFactory
            .createFoldingPane(
                    Messages.translate("CUB3-2904"),
                    lineMeshSettingGui.getWidget())
    //=============================
    // パネル
    //=============================
    val mainWidget: CWidget
        get() = scroll

    /**
     * Built from every widget declared above, so any new widget used in createPanel has to be
     * declared before this line, or it is still null during construction.
     */
    val panel: CVBox = createPanel()

    /**
     * The scroll pane wraps panel, which is why panel must be initialized first; mainWidget
     * returns this scroll pane.
     */
    val scroll: CScrollPane = CScrollPane(panel).also {
        it.setBorder(null)
    }

    private fun createPanel() : CVBox {
        // The rows are, top to bottom: sub-tool buttons, auto-mesh, generate/settings/divide,
        // bind/unbind, point range slider, mirror section, eraser brush section and line-mesh
        // section.
        return CVBox().apply {
            +CHBox().apply {
                +setup(btn_arrow)
                +setup(btn_lasso)
                +CSeparator()
                +setup(btn_point_add)
                +setup(btn_point_remove)
                +setup(btn_eraser)
                +setup(btn_subdivide_mesh)
                +setup(btn_stroke_mesh)
            }
            +CHBox().also {
                it.unaryPlus(autoMeshEdit)
            }
            +CSpacer()
            +CHBox().also {
                it.unaryPlus(btnGeneratePolygon)
                it.unaryPlus(btnGeneratePolygonSettings)
                it.unaryPlus(CSeparator())
                it.unaryPlus(btnDivide4)
            }
            +CSpacer()
            +CHBox().also {
                it.unaryPlus(CLabel(Messages.translate("CUB3-1201")))
                it.unaryPlus(btnBindIt)
                it.unaryPlus(btnUnBindIt)
            }
            +CSpacer()
            +CVBox().also {
                it.unaryPlus(sliderLabel)
                it.unaryPlus(slider)
            }
            +CSpacer()
            +mirrorEditFoldingPane
            +brushSettingExpandPanel
            +CSpacer()
            +lineMeshSettingFoldingPane
        }.also {
            // The sections that depend on the sub-tool start hidden. The deferred
            // restoreInternalStateToButton then reveals whichever the current sub-tool needs.
            lineMeshSettingFoldingPane.setVisible(false)
            // 詳細パネルは初期状態では非表示
            brushSettingExpandPanel.setVisible(false)

            // ボタン初期化用
            UiThreads.invokeLater { restoreInternalStateToButton() }
        }
    }

    fun restoreInternalStateToButton() {
        // The single source of truth is the shared currentMeshEditSubTool, not any button's own
        // selected flag.
        setupButton(ToolMode_MeshEdit_Manual.currentMeshEditSubTool)
    }

    // ツール変更のキャンセル判定
    fun checkToolChangeCancelByStrokeMeshEdit(subTool: MeshEditSubTool) : Boolean {
        // ストロークメッシュ編集への変更は常に許可
        if (subTool == MeshEditSubTool.STROKE_MESH) {
            // Returns true only when the switch should be cancelled, which means leaving
            // STROKE_MESH while stroke data exists and the user picks Cancel. In every other case
            // it returns false and the switch goes ahead.
            return false
        }

        // ストロークメッシュ編集から別ツールへの変更時
        if (ToolMode_MeshEdit_Manual.currentMeshEditSubTool == MeshEditSubTool.STROKE_MESH) {
            // ストロークデータがある場合は確認
            val viewContext = toolMode.ctrl.completePack.currentViewContext
            // Stroke data is only checked in a modeling view context; any other context counts as
            // having no data, so no prompt is shown.
            val hasStrokeData = (viewContext is CEViewContext_ModelingView
                    && viewContext.strokeDataManager.hasStrokeData())

            if (hasStrokeData) {
                val message = Messages.translate("CUB3-3042")
                // confirmYesCancel gives a three-way answer. True refreshes the stroke edit, false
                // ends it, and null returns true, which vetoes the tool change. After refresh or
                // end the method still returns false.
                when (val result = UUOption.confirmYesCancel(
                    message,
                    yesButtonTitle = Messages.translate("CUB3-3043"),
                    cancelButtonTitle = Messages.translate("CUB3-3044"),
                    noButtonTitle = Messages.translate("CUBI-1386")
                )) {
                    true -> StrokeMeshExecutor.refreshStrokeEdit(toolMode.ctrl.completePack)
                    false -> StrokeMeshExecutor.endStrokeEdit(toolMode.ctrl.completePack)
                    null -> return true  // Cancel - 変更をキャンセル
                }
            }
        }

        return false
    }

    /**
     * Tooltip text and action ids are reapplied to all seven buttons on every call, and then
     * exactly one button, the one for subTool, is left selected.
     */
    fun setupButton(subTool: MeshEditSubTool) {
        // 選択状態とは別に 各ボタンの property の 設定を行う。
        toolMode.ctrl.completePack.setupToolTipTextCButton(
            btn_arrow,
            Messages.translate("CUB3-1190"),
            Messages.translate("CUB3-1191") + Messages.translate("CUB3-1192"),
            ActionIds.Tool.Modeling.MeshEdit.arrow())
        toolMode.ctrl.completePack.setupToolTipTextCButton(
            btn_lasso,
            Messages.translate("CUBI-0430"),
            actionId = ActionIds.Tool.Modeling.MeshEdit.lasso())
        toolMode.ctrl.completePack.setupToolTipTextCButton(
            btn_point_add,
            Messages.translate("CUB3-1193"),
            actionId = ActionIds.Tool.Modeling.MeshEdit.pointAdd())
        // This selection is cleared again by initializeSelectedState below, so point-add stays
        // selected only when subTool is POINT_ADD.
        btn_point_add.setSelected(true)
        toolMode.ctrl.completePack.setupToolTipTextCButton(
            btn_point_remove,
            Messages.translate("CUB3-1194"),
            actionId = ActionIds.Tool.Modeling.MeshEdit.pointRemove())
        toolMode.ctrl.completePack.setupToolTipTextCButton(
            btn_eraser,
            Messages.translate("CUB3-1195"),
            Messages.translate("CUB3-1196"),
            ActionIds.Tool.Modeling.MeshEdit.eraser())
        toolMode.ctrl.completePack.setupToolTipTextCButton(
            btn_subdivide_mesh,
            Messages.translate("CUBI-1630"),
            Messages.translate("CUB3-2181"),
            ActionIds.Tool.Modeling.MeshEdit.subdivideMesh())
        toolMode.ctrl.completePack.setupToolTipTextCButton(
            btn_stroke_mesh,
            Messages.translate("CUB3-2973"),
            Messages.translate("CUB3-2974"),
            ActionIds.Tool.Modeling.MeshEdit.strokeMesh()
        )

        initializeSelectedState()

        // Any sub-tool not listed here throws UnsupportedOperationException. A new MeshEditSubTool
        // value therefore needs a button and a branch here before it can be selected.
        when (subTool) {
            MeshEditSubTool.POINT_ADD -> setTrue(btn_point_add)

            MeshEditSubTool.POINT_REMOVE -> setTrue(btn_point_remove)

            // -----------------------------------------------------
            // 矢印
            // -----------------------------------------------------
            MeshEditSubTool.ARROW -> setTrue(btn_arrow)

            // -----------------------------------------------------
            // 消しゴム
            // -----------------------------------------------------
            MeshEditSubTool.ERASER -> setTrue(btn_eraser)

            MeshEditSubTool.SUBDIVIDE_MESH -> setTrue(btn_subdivide_mesh)

            MeshEditSubTool.STROKE_MESH -> setTrue(btn_stroke_mesh)

            MeshEditSubTool.LASSO -> setTrue(btn_lasso)

            else -> throw UnsupportedOperationException("not implemented : $subTool")
        }

        // ミラー のGUI 表示/非表示 を切り替え
        mirrorEditFoldingPane.setVisible(MeshSymmetry.isSymmetricSubTool(subTool))

        // ライン変形に関するGUI
        if (subTool == MeshEditSubTool.STROKE_MESH) {
            // The line-mesh GUI is refreshed from the complete pack before it is shown, so it
            // reflects the current data each time STROKE_MESH is chosen.
            lineMeshSettingGui.update(toolMode.ctrl.completePack)
            lineMeshSettingGui.getWidget().setVisible(true)
        } else {
            lineMeshSettingGui.getWidget().setVisible(false)
        }
        // The folding pane follows the inner widget's visibility, so the header and content are
        // shown or hidden together.
        lineMeshSettingFoldingPane.setVisible(lineMeshSettingGui.getWidget().isVisible)

        // --------------------------------
        // Brush_Setting GUI
        // --------------------------------
        // 以上の条件で 詳細パネル の 表示/非表示 を切り替え
        brushSettingExpandPanel.setVisible(subTool == MeshEditSubTool.ERASER)
    }

    // 内部状態 を すべて false に 初期化。
    fun initializeSelectedState() {
        // Covers all seven sub-tool buttons; a new sub-tool button must be added here too, or it
        // could stay highlighted next to another one.
        btn_arrow.setSelected(false)
        btn_lasso.setSelected(false)

        btn_point_add.setSelected(false)
        btn_point_remove.setSelected(false)
        btn_eraser.setSelected(false)
        btn_subdivide_mesh.setSelected(false)
        btn_stroke_mesh.setSelected(false)
    }

    /**
     * Skips setSelected when the button is already on, so an already selected button is not set
     * again.
     */
    fun setTrue(btn: CAbstractButton) {
        if (!btn.isSelected()) {
            btn.setSelected(true)
        }
    }


    companion object {
        /**
         * Shared by all panels and loaded once; these are the icons of the two mirror-axis toggle
         * buttons.
         */
        private val icon_axis_vertical_default =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/VerticalAxis_24x24_Default.png"))
        private val icon_axis_horizontal_default =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/HorizontalAxis_24x24_Default.png"))
    }

    private fun getCIconButton(icon: CIcon, subTool: MeshEditSubTool) : CIconButton {
        return CIconButton().also {
            it.icon = icon
            // Only requests the change through the controller; the visual state is handled by the
            // handlers added in setup.
            it.addOnAction { toolMode.ctrl.changeMeshEditSubTool(subTool) }
        }
    }

    /**
     * Only the ERASER sub-tool needs work here: its inspector is re-read so it shows the current
     * eraser setting values.
     */
    fun setupTool(pack: CECompletePack, subTool: MeshEditSubTool) {
        // ブラシの inspector を 更新する
        if (subTool == MeshEditSubTool.ERASER) {
            brushSettingInspector.updateInspector()
        }
    }

    // 再描画し、ストロークデータがあればストロークメッシュを作り直す
    fun updateUI() {
        val completePack = toolMode.ctrl.completePack
        completePack.repaintCanvas()
        // The !! turns a missing selection group into a NullPointerException, so callers need a
        // selection group to exist.
        val selectionGroup: SelectionGroupAction = RefreshTask.getSelectionGroup(completePack)!!

        // Stroke meshes are rebuilt only when stroke data exists, so that mirror changes also show
        // in the generated stroke meshes.
        if (selectionGroup.getViewContext().strokeDataManager.hasStrokeData()) {
            val list = selectionGroup.getStrokeTargets()
            StrokeMeshExecutor.generateStrokeMeshes(selectionGroup, list)
        }
    }

    /**
     * Builds the mirror section and wires every control to MeshSymmetry. Every control starts
     * disabled and is enabled only by checking checkMirrorEditing.
     */
    private fun createWidgetMirrorEditForMeshEdit(checkMirrorEditing: CCheckBox) : CVBox {

        val label_checkMirrorEditing = CLabel(Messages.translate("CUB3-3295"))

        val label_axisSelection = CLabel(Messages.translate("MOVI-0022"))
        val buttonGroup_axis: CButtonGroup = CButtonGroup()

        val toggleButton_vertical: CIconToggleButton = CIconToggleButton(icon_axis_vertical_default)
        val toggleButton_horizontal: CIconToggleButton = CIconToggleButton(icon_axis_horizontal_default)

        axisSlidable = CSlidableFloat()

        val axisSelectMenu = CButtonMenu("")

        axisSelectMenu.getButton().setIcon(ToolIcons.settings())
        axisSelectMenu.getButton().setToolTipText(Messages.translate("CUB3-3297"))
        // The two menu items set the axis position either from the canvas center or from the
        // center of the selected vertices.
        axisSelectMenu.add(CMenuItem(Messages.translate("CUB3-3298")).also {
            it.addOnAction {
                setCenterByCanvas()
            }
        })
        axisSelectMenu.add(CMenuItem(Messages.translate("CUB3-3299")).also {
            it.addOnAction {
                setCenterBySelectedVertex()
            }
        })

        // Toggling writes symmetryEnabled, enables or disables all mirror controls with
        // changeEnabledUI, and then refreshes through updateUI.
        checkMirrorEditing.also {
            it.addOnAction { _ ->
                MeshSymmetry.symmetryEnabled = it.isSelected()

                // 無効化/有効化 に 応じて それぞれの UI を変更
                changeEnabledUI(
                    label_checkMirrorEditing,
                    label_axisSelection,
                    toggleButton_vertical,
                    toggleButton_horizontal, this, axisSelectMenu,
                    it.isSelected()
                )

                updateUI()
            }

            // The box starts unchecked, which matches the controls below being created disabled.
            it.setSelected(false)
        }
        label_checkMirrorEditing.setEnabled(false)

        // The vertical-axis icon sets SymmetryAxis.HORIZONTAL. The centering methods treat
        // HORIZONTAL as an x position (canvas width, vertex x), so the axis is a vertical line
        // across x.
        toggleButton_vertical.also {
            it.addOnAction {
                MeshSymmetry.axis = MeshSymmetry.SymmetryAxis.HORIZONTAL
                updateUI()
            }

            // Starts selected as the default choice; both toggles share buttonGroup_axis.
            it.setSelected(true)
            it.setEnabled(false)
            it.setButtonGroup(buttonGroup_axis)
        }

        toggleButton_horizontal.also {
            it.addOnAction {
                // The horizontal-axis icon sets SymmetryAxis.VERTICAL, whose position the
                // centering methods treat as a y value (canvas height, vertex y).
                MeshSymmetry.axis = MeshSymmetry.SymmetryAxis.VERTICAL
                updateUI()
            }

            it.setEnabled(false)
            it.setButtonGroup(buttonGroup_axis)
        }
        label_axisSelection.setEnabled(false)
        // Manual edits of the position number go straight into MeshSymmetry.axisPosition and
        // refresh the view. The field stays read-only until mirror editing is enabled.
        axisSlidable?.also {
            it.setOnChanged { v ->
                val newValue: Float = v.getDefaultValue()
                MeshSymmetry.axisPosition = newValue
                updateUI()
            }

            it.setEditable(false)
        }
        axisSelectMenu.setEnabled(false)
        axisSelectMenu.getButton().setEnabled(false)

        // There are two label-and-control rows: the axis toggles, and the position with its unit
        // and the centering menu.
        return CVBox().apply {
            +createWidgetMirrorEditForMeshEdit_createComp(
                label_checkMirrorEditing,
                CHBox().also {
                    it.unaryPlus(toggleButton_vertical)
                    it.unaryPlus(CSpacer(2))
                    it.unaryPlus(toggleButton_horizontal)
                }
            )
            +createWidgetMirrorEditForMeshEdit_createComp(
                label_axisSelection,
                CHBox().also {
                    // Assigned earlier in this method, so the !! holds here.
                    it.unaryPlus(axisSlidable!!)
                    it.unaryPlus(CSpacer(2))
                    it.unaryPlus(CLabel("px"))
                    it.unaryPlus(CSpacer(2))
                    it.unaryPlus(axisSelectMenu)
                })
        }
    }

    /**
     * The owner is passed in so that the nullable axisSlidable can be reached. The menu and its
     * button are enabled separately, because disabling the menu alone is not relied on to disable
     * its button.
     */
    private fun changeEnabledUI(
        label_checkMirrorEditing: CLabel,
        label_axisSelection: CLabel,
        toggleButton_vertical: CIconToggleButton,
        toggleButton_horizontal: CIconToggleButton,
        owner: ToolPanel_MeshEdit,
        menu: CButtonMenu,
        enabled: Boolean
    ) {
        label_checkMirrorEditing.setEnabled(enabled)
        label_axisSelection.setEnabled(enabled)
        toggleButton_vertical.setEnabled(enabled)
        toggleButton_horizontal.setEnabled(enabled)
        owner.axisSlidable?.setEditable(enabled)
        menu.setEnabled(enabled)
        menu.getButton().setEnabled(enabled)
    }

    /**
     * The label is right-aligned to the inspector label width so the mirror rows line up with
     * inspector rows. The outer box lets the row grow to the full width.
     */
    private fun createWidgetMirrorEditForMeshEdit_createComp(label: CLabel, box: CHBox) : CHBox {
        val row = CHBox().apply {
            +label.also {
                it.setHorizontalAlignment(HorizontalAlignment.TRAILING)
                it.setPrefWidth(InspectorStyle.getLabelWidth())
            }
            +CSpacer(5)
            +box
        }
        return CHBox().also {
            it.add(row)
            it.setHgrow(row, FillPolicy.ALWAYS)
        }
    }

    /**
     * This works only when the current edit mode is the mesh editor; otherwise it shows an
     * information message and changes nothing.
     */
    fun setCenterByCanvas() {
        val completePack = toolMode.ctrl.completePack
        val currentViewContext: CEViewContext? = completePack.currentViewContext
        val mode: IEditMode? = currentViewContext?.currentEditMode
        val editor: CModelingEditMode_MeshEditor? = if (mode is CModelingEditMode_MeshEditor) mode else null
        if (editor == null) {
            UUOption.showInformation(Messages.translate("CUB3-1702"))
            return
        }

        // A mesh editor without a current model canvas is treated as an impossible state and
        // throws.
        val canvas: CImageCanvas = editor.currentModel?.source?.canvas
            ?: throw IllegalStateException("illegal_state : ")

        // The position is half of the canvas extent along the axis's coordinate: a 1000×600 canvas
        // gives 500 for HORIZONTAL and 300 for VERTICAL.
        val newValue: Float = when (MeshSymmetry.axis) {
            MeshSymmetry.SymmetryAxis.HORIZONTAL -> canvas.pixelWidth / 2f
            MeshSymmetry.SymmetryAxis.VERTICAL -> canvas.pixelHeight / 2f
        }
        // Both the field and MeshSymmetry are set, so the shown value and the value in use match.
        axisSlidable?.setValue(newValue)
        MeshSymmetry.axisPosition = newValue

        updateUI()
    }

    /**
     * Centers the axis between the outermost selected vertices. It needs the mesh editor mode,
     * edit data and at least one selected point, and otherwise returns without any change.
     */
    fun setCenterBySelectedVertex() {
        val completePack = toolMode.ctrl.completePack
        val currentViewContext: CEViewContext? = completePack.currentViewContext
        val mode: IEditMode? = currentViewContext?.currentEditMode
        val editor: CModelingEditMode_MeshEditor? = if (mode is CModelingEditMode_MeshEditor) mode else null
        if (editor == null) {
            UUOption.showInformation(Messages.translate("CUB3-1702"))
            return
        }
        // 対称軸設定の対象は頂点選択にする
        val editDataList = editor.editDataList ?: return

        // Selected points are collected across every edited mesh, so a selection spanning several
        // meshes gives one common center.
        val selectedPoints: List<MeshPointRef2> = editDataList.flatMap { data ->
            data.getEditableMesh().selection.pointSelector.filterIsInstance<MeshPointRef2>()
        }
        if (selectedPoints.isEmpty()) {
            return
        }

        val selectionGroup: SelectionGroupAction? = RefreshTask.getSelectionGroup(completePack)

        // A return inside map leaves the whole method: if any selected point has no entry or
        // recorded state in the selection group, the axis is left unchanged.
        val undoStates: List<SelectionGroupAction.UndoState> = selectedPoints.map { p ->
            val entry = selectionGroup?.findEntry(p.getMeshId()) ?: return
            entry.findPoint(p) ?: return
        }

        // The maximum of x (HORIZONTAL) or y (VERTICAL) is taken from the recorded point
        // positions. The list cannot be empty here, so -Float.MAX_VALUE never remains as the
        // result.
        val newValue: Float = when (MeshSymmetry.axis) {
            MeshSymmetry.SymmetryAxis.HORIZONTAL -> {
                var max = -Float.MAX_VALUE
                undoStates.forEach { state ->
                    val x1 = state.getPosition().x
                    if (x1 > max) {
                        max = x1
                    }
                }
                max
            }
            MeshSymmetry.SymmetryAxis.VERTICAL -> {
                var max = -Float.MAX_VALUE
                undoStates.forEach { state ->
                    val y1 = state.getPosition().y
                    if (y1 > max) {
                        max = y1
                    }
                }
                max
            }
        }
        // The minimum is found the same way. With x values 100, 140 and 300, the max is 300 and
        // the min is 100.
        val newValue2 = when (MeshSymmetry.axis) {
            MeshSymmetry.SymmetryAxis.HORIZONTAL -> {
                var min = Float.MAX_VALUE
                undoStates.forEach { state ->
                    val x1 = state.getPosition().x
                    if (x1 < min) {
                        min = x1
                    }
                }
                min
            }
            MeshSymmetry.SymmetryAxis.VERTICAL -> {
                var min = Float.MAX_VALUE
                undoStates.forEach { state ->
                    val y1 = state.getPosition().y
                    if (y1 < min) {
                        min = y1
                    }
                }
                min
            }
        }
        // This is the midpoint of the selection's extent, not the mean of the points: for the
        // values above it is (300 + 100) / 2 = 200, not 180.
        val newValueCenter = (newValue+newValue2) / 2f

        axisSlidable?.setValue(newValueCenter)
        MeshSymmetry.axisPosition = newValueCenter

        updateUI()
    }

}
