/*
 * Builds a modeless paste settings dialog with one tab per reflect target. Each tab lists
 * checkable settings, and position-type settings get a ReflectPositionSubPanel that edits the
 * shared ReflectSettings.setting() values for direction, axis center and axis value. The dialog
 * collects the sub-panels of every tab and fills in their callback fields, so a change made in one
 * panel is copied to the same control in all the others. updateAxisValue works out the reflection
 * axis from the canvas, the selected objects, their parent deformers or the manual value, stores
 * it in the setting and pushes it to every slider while updatingAxis is raised. While the dialog
 * is shown, key events typed in it are re-sent to the main frame, and selection, view context and
 * edit mode changes either refresh the axis or hide the dialog.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CTabbedPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CIconToggleButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.control.CTextArea
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.CDialog
import app.text.Messages

import java.awt.Dialog
import java.awt.Dimension
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

import javax.swing.JComponent
import javax.swing.JScrollPane

class PasteSettingDialog(
    internal val completePack: CECompletePack,
    viewEnv: CWindow?,
    title: String
) : CDialog(viewEnv, title) {

    /**
     * One slider per ReflectPositionSubPanel across all tabs, filled in init; updateAxisValue and
     * the slider callback walk it so every slider shows the same axis value.
     */
    private val axisSliders = mutableListOf<CSlidableFloat>()
    /**
     * True only while updateAxisValue is pushing a value into the sliders; ReflectPositionSubPanel
     * reads it to ignore the change events this produces.
     */
    private var updatingAxis = false

    init {
        // Modeless, so other windows stay usable while the dialog is open; since it is not
        // resizable, its size stays at the 530 x 410 minimum.
        jDialog.modalityType = Dialog.ModalityType.MODELESS
        jDialog.minimumSize = Dimension(530, 410)
        jDialog.isResizable = false

        // 貼り付け対象ごとにタブを作る
        val targetMap = mutableMapOf<String, TargetPropertyPanel>()
        // Tabs are keyed by target label in an insertion-ordered map, so they appear in targets()
        // order; a later target with a duplicate label replaces the earlier panel but keeps the
        // first one's slot.
        for (tag in ReflectSettings.targets()) {
            targetMap[tag.label] = TargetPropertyPanel(
                this,
                completePack,
                tag.settings
            )
        }
        contentPane = CVBox().apply {
            val tabbedPane = CTabbedPane()
            setVgrow(tabbedPane, FillPolicy.ALWAYS)
            run {
                for ((key, value) in targetMap) {
                    tabbedPane.addTab(value, key)
                }
            }
            +tabbedPane

            +CTextArea(
                Messages.translate("CUB3-3231") + Messages.translate("CUB3-3232")
            ).also {
                // Read-only, transparent and borderless with no scroll bars, so the two translated
                // messages read as a plain note below the tabs.
                it.isEditable = false
                it.isOpaque = false
                it.setLineWrap(false)
                it.setBorder(CEmptyBorder())
                it.horizontalScrollBarPolicy = CTextArea.ScrollBarPolicy.Never
                it.verticalScrollBarPolicy = CTextArea.ScrollBarPolicy.Never
            }
        }
        var checkboxes = mutableListOf<CCheckBox>()
        var hButtons = mutableListOf<CIconToggleButton>()
        var vButtons = mutableListOf<CIconToggleButton>()
        var axisAutos = mutableListOf<CRadioButton>()
        var axisManuals = mutableListOf<CRadioButton>()
        var centeringBoxes = mutableListOf<CComboBox<String>>()
        // Gathers the position sub-panels of every tab into one list so each control type stays in
        // step across tabs; each callback copies the new state to the matching control of all
        // panels, including the one that fired.
        targetMap.values.flatMap { it.reflectPositionSubPanels }.let { panels ->
            for (panel in panels) {
                checkboxes.add(panel.reflectPositionCheckbox)
                // The sub-panel writes isReflectPosition before calling this, so updateEnabled on
                // each panel already sees the new value and enables or disables its controls to
                // match.
                panel.reflectPositionCheckboxChangedFunc = { checked ->
                    checkboxes.forEach { it.isSelected = checked }
                    panels.forEach { it.updateEnabled() }
                }
                hButtons.add(panel.reflectDirectionHorizontalButton)
                panel.reflectDirectionHorizontalButtonActionFunc = {
                    hButtons.forEach { it.isSelected = true }
                }
                vButtons.add(panel.reflectDirectionVerticalButton)
                panel.reflectDirectionVerticalButtonActionFunc = {
                    vButtons.forEach { it.isSelected = true }
                }
                axisAutos.add(panel.axisAutoRadioButton)
                // Both radio callbacks refresh the axis widgets in every panel, because the source
                // panel has already stored the new AxisCenter in the shared setting before calling
                // them.
                panel.axisAutoRadioButtonActionFunc = {
                    axisAutos.forEach { it.isSelected = true }
                    panels.forEach { it.updateEnabledAxisSetting() }
                }
                axisManuals.add(panel.axisManualRadioButton)
                panel.axisManualRadioButtonActionFunc = {
                    axisManuals.forEach { it.isSelected = true }
                    panels.forEach { it.updateEnabledAxisSetting() }
                }
                centeringBoxes.add(panel.centeringComboBox)
                // All panels build the combo list the same way, so the same index selects the same
                // center in every tab.
                panel.centeringComboBoxSelectedFunc = { index ->
                    centeringBoxes.forEach { it.selectedIndex = index }
                }
                axisSliders.add(panel.axisSlidable)
                // Reached only from user edits, because the slider's onChanged handler skips the
                // callback while updatingAxis is set.
                panel.axisSlidableChangedFunc = { value ->
                    for (slidable in axisSliders) {
                        slidable.setValue(value)
                    }
                }
            }
        }
        // Runs after all sliders are registered; force1 makes every slider show the starting axis,
        // and in Manual mode it resets that axis to the canvas center.
        updateAxisValue(true)
        // ダイアログ上のキー入力をメインフレームへ転送する
        val dispatcher = KeyEventDispatcher {
            // Only events whose source component sits in this dialog's root pane are forwarded; a
            // source that is not a JComponent gives null and is left alone.
            val component = it.source as? JComponent
            if (component?.rootPane == jDialog.rootPane) {
                val jFrame = completePack.mainFrameCtrl.mainFrame.jFrame
                // A copy is sent with the main frame as its source so the frame's key handling
                // sees it; if the frame consumes the copy, the original is consumed too.
                val forwarded = KeyEvent(jFrame, it.id, System.currentTimeMillis(), it.modifiers, it.keyCode, it.keyChar)
                jFrame.dispatchEvent(forwarded)
                if (forwarded.isConsumed) {
                    it.consume()
                }
            }
            // Returning true tells the KeyboardFocusManager the event is fully handled, so the
            // dialog's own components do not receive it.
            it.isConsumed
        }
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        // The dispatcher is global to the focus manager, so it is added only while the dialog is
        // shown and removed again when it is hidden.
        setOnComponentShown {
            kfm.addKeyEventDispatcher(dispatcher)
        }
        setOnComponentHidden {
            kfm.removeKeyEventDispatcher(dispatcher)
        }
        completePack.mainFrameCtrl.selectedObjectSyncManager.addSelectionListener({_,_,_-> 
            val setting = ReflectSettings.setting()
            // Canvas-center and manual axes do not depend on the selection, so only object and
            // parent-deformer modes recompute here.
            if (setting.axisCenter() == ReflectSettings.AxisCenter.ObjectCenter || setting.axisCenter() == ReflectSettings.AxisCenter.ParentDeformerCenter) {
                updateAxisValue()
            }
        })
        completePack.addCurrentViewContextChanged { oldViewContext, newViewContext ->
            val viewContext = getCompletePack().currentViewContext
            if (viewContext is CEViewContext_ModelingView && viewContext !is CEViewContext_FormAnimationView) {
                updateAxisValue()
            }
            // Leaving the modeling view, or entering form animation, closes the dialog.
            if (newViewContext !is CEViewContext_ModelingView || newViewContext is CEViewContext_FormAnimationView) {
                hide()
            }
        }
        completePack.addCurrentEditModeChanged {
            // Switching to the mesh editor closes the dialog as well.
            if (it is CModelingEditMode_MeshEditor) {
                hide()
            }
        }
    }

    fun getCompletePack(): CECompletePack {
        return completePack
    }

    /**
     * While true, updateAxisValue returns at once; set by suspendUpdates and cleared by
     * resumeUpdates.
     */
    private var suspended = false

    /**
     * Pairs with resumeUpdates; between the two calls every updateAxisValue, including those fired
     * by listeners and controls, does nothing.
     */
    fun suspendUpdates() {
        suspended = true
    }

    fun resumeUpdates() {
        // The flag is cleared first, or the recompute below would return at once; without force1
        // the sliders change only if the axis moved, and the canvas is repainted in that case.
        suspended = false
        updateAxisValue()
    }

    /**
     * force1 resets a Manual axis to the canvas center and rewrites the sliders even when the
     * value is unchanged; force2 decides whether the canvas is repainted after such a rewrite.
     * Example: canvas-center mode, horizontal direction, 1000-pixel-wide canvas yields 500, which
     * is stored and shown.
     */
    fun updateAxisValue(force1: Boolean = false, force2: Boolean = true) {
        if (suspended) return
        val setting = ReflectSettings.setting()
        val axisValue = when (setting.axisCenter()) {
            ReflectSettings.AxisCenter.CanvasCenter -> getCanvasCenterAxis()
            ReflectSettings.AxisCenter.ObjectCenter -> getObjectCenterAxis()
            ReflectSettings.AxisCenter.ParentDeformerCenter -> getParentDeformerCenterAxis()
            // In Manual mode without force1 the stored value is kept, so oldAxisValue equals
            // axisValue and the block below is skipped.
            ReflectSettings.AxisCenter.Manual -> if(force1) getCanvasCenterAxis() else ReflectSettings.setting().axisValue
        }
        val oldAxisValue = setting.axisValue
        setting.axisValue = axisValue
        // Sliders and repaint only run on a real change or when force1 is set. updatingAxis is
        // raised so each slider's onChanged handler skips writing the setting back and
        // re-broadcasting to the other sliders.
        if (oldAxisValue != axisValue || force1) {
            updatingAxis = true
            for (slidable in axisSliders) {
                slidable.setValue(axisValue)
            }
            updatingAxis = false
            // Init and the direction buttons rely on the default true here, so they always repaint
            // after rewriting the sliders.
            if (force2) {
                completePack.repaintCanvas()
            }
        }
    }

    /**
     * Half the canvas width for horizontal reflection and half the height for vertical; a 1200 x
     * 800 canvas gives 600 or 400. Throws IllegalStateException when the current view is not a
     * modeling view or has no canvas.
     */
    private fun getCanvasCenterAxis(): Float {
        val viewContext = completePack.currentViewContext as? CEViewContext_ModelingView
        val canvasPixelSize = viewContext?.doc?.modelSource?.canvas ?: throw IllegalStateException("illegal_state : ")
        return when (ReflectSettings.setting().direction()) {
            ReflectSettings.ReflectDirection.Horizontal -> {
                canvasPixelSize.pixelWidth / 2f
            }
            ReflectSettings.ReflectDirection.Vertical -> {
                canvasPixelSize.pixelHeight / 2f
            }
        }
    }

    /**
     * Averages the center of each selected object along the reflect direction, counting objects
     * without points as the canvas center. Falls back to the plain canvas center when the edit
     * mode is not the main mode, nothing is selected, or no selected object has points.
     */
    private fun getObjectCenterAxis(): Float {
        val view = (completePack.currentViewContext as? CEViewContext_ModelingView) ?: throw IllegalStateException("illegal_state : ")
        val model = view.model
        val selected = (view.currentEditMode as? CModelingEditMode_Main)?.selector?.getAllSelectedObjects(model)
        val targetObjects = selected?.filter { it.calculatedForm.allPointRef.isNotEmpty() }
        if (targetObjects.isNullOrEmpty()) {
            return getCanvasCenterAxis()
        }
        // 各オブジェクトの点の範囲の中心
        val objectCenters = targetObjects.map { obj ->
            val positions = obj.calculatedForm.getAllPointRefEx(model).map { p -> p.pos }
            // The center is the midpoint of the minimum and maximum coordinate, not the mean of
            // all points; points at x = 100, 120 and 300 give 200.
            when (ReflectSettings.setting().direction()) {
                ReflectSettings.ReflectDirection.Horizontal -> (positions.maxOf { it.x } + positions.minOf { it.x }) / 2f
                ReflectSettings.ReflectDirection.Vertical -> (positions.maxOf { it.y } + positions.minOf { it.y }) / 2f
            }
        }.toMutableList()
        // 点を持たないオブジェクトはキャンバス中心として数える
        val emptyCanvasCenters = (0 until selected!!.size - targetObjects.size).map {
            getCanvasCenterAxis()
        }
        // Example: object centers 200 and 300 plus one object without points on a canvas centered
        // at 500 give (200 + 300 + 500) / 3 = 333.33.
        objectCenters.addAll(emptyCanvasCenters)
        return objectCenters.sum() / objectCenters.size
    }

    /**
     * Same averaging as getObjectCenterAxis, but over each selected object's parent deformer,
     * found by targetDeformerGuid; objects whose deformer is not found count as the canvas center.
     * Selected objects are not filtered by point count here.
     */
    private fun getParentDeformerCenterAxis(): Float {
        val view = (completePack.currentViewContext as? CEViewContext_ModelingView) ?: throw IllegalStateException("illegal_state : ")
        val model = view.model
        val selected = (view.currentEditMode as? CModelingEditMode_Main)?.selector?.getAllSelectedObjects(model)
        if (selected.isNullOrEmpty()) {
            return getCanvasCenterAxis()
        }
        // Two objects under the same deformer produce two entries, so that deformer's center is
        // weighted twice in the average.
        val parentDeformers = selected.mapNotNull { obj ->
            model.getDeformer(obj.source.targetDeformerGuid)
        }
        // 各親デフォーマの点の範囲の中心
        val parentDeformerCenters = parentDeformers.map { deformer ->
            val positions = deformer.calculatedForm.getAllPointRefEx(model).map { p -> p.pos }
            when (ReflectSettings.setting().direction()) {
                ReflectSettings.ReflectDirection.Horizontal -> (positions.maxOf { it.x } + positions.minOf { it.x }) / 2f
                ReflectSettings.ReflectDirection.Vertical -> (positions.maxOf { it.y } + positions.minOf { it.y }) / 2f
            }
        }.toMutableList()
        // 親デフォーマがないオブジェクトはキャンバス中心として数える
        val emptyCanvasCenters = (0 until selected.size - parentDeformers.size).map {
            getCanvasCenterAxis()
        }
        parentDeformerCenters.addAll(emptyCanvasCenters)
        return parentDeformerCenters.sum() / parentDeformerCenters.size
    }

    /**
     * One tab: a checkbox per setting, with checkbox i bound to settings[i], plus an extra row or
     * sub-panel for angle and position types.
     */
    class TargetPropertyPanel(
        internal val dialog: PasteSettingDialog,
        internal val completePack: CECompletePack,
        private val settings: List<ReflectSettings.ReflectSetting>
    ) : CSimplePane() {
        /**
         * Filled while position rows are built; the dialog reads it after construction to link the
         * sub-panels across tabs.
         */
        internal val reflectPositionSubPanels = mutableListOf<ReflectPositionSubPanel>()
        /**
         * Built in settings order, so checkBoxes[i] and settings[i] always describe the same
         * setting.
         */
        private val checkBoxes = settings.map { CCheckBox(it.label) }

        init {
            center = CScrollPane().also { scrollPane ->
                scrollPane.border = CEmptyBorder()
                scrollPane.jScrollPane.verticalScrollBarPolicy =
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED // 必要なときだけ表示
                scrollPane.jScrollPane.horizontalScrollBarPolicy =
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER // 非表示

                with(scrollPane) {
                    +CVBox().apply {
                        setVgrow(this, FillPolicy.ALWAYS)
                        +CHBox().apply {
                            +CButton(Messages.translate("CUBI-0368")).also {
                                // Select all checks every box, stores the check in each setting,
                                // and shows every position sub-panel of this tab only; the
                                // deselect button below does the reverse.
                                it.addOnAction {
                                    for (i in checkBoxes.indices) {
                                        checkBoxes[i].isSelected = true
                                        settings[i].setChecked(true)
                                    }
                                    for (p in reflectPositionSubPanels) {
                                        p.isVisible = true
                                    }
                                }
                            }
                            +CSpacer(10)
                            +CButton(Messages.translate("CUB3-3233")).also {
                                it.addOnAction {
                                    for (i in checkBoxes.indices) {
                                        checkBoxes[i].isSelected = false
                                        settings[i].setChecked(false)
                                    }
                                    for (p in reflectPositionSubPanels) {
                                        p.isVisible = false
                                    }
                                }
                            }
                        }
                        for ((i, checkBox) in checkBoxes.withIndex()) {
                            +CHBox().apply {
                                // Every box starts checked when built; later clicks write its
                                // state to settings[i].
                                checkBox.isSelected = true
                                checkBox.addOnAction {
                                    settings[i].setChecked(checkBox.isSelected)
                                }
                                +checkBox
                            }
                            when (settings[i].type()) {
                                ReflectSettings.ReflectSettingType.Angle -> {
                                    +CHBox().apply {
                                        // The angle row holds the angle-reflect checkbox; the row
                                        // as a whole is shown or hidden with the setting's
                                        // checkbox, because isVisible inside this apply block
                                        // refers to the CHBox.
                                        setHgrow(this, FillPolicy.NEVER)
                                        padding = PasteSettingDialog.padding
                                        +CCheckBox(Messages.translate("CUB3-4080")).also { angleCheckBox ->
                                            angleCheckBox.isChecked = ReflectSettings.setting().isAngleReflect
                                            angleCheckBox.addOnAction {
                                                ReflectSettings.setting().isAngleReflect = angleCheckBox.isChecked == true
                                            }
                                        }
                                        checkBox.addOnAction {
                                            isVisible = checkBox.isSelected
                                        }
                                    }
                                }
                                ReflectSettings.ReflectSettingType.Position -> {
                                    // Position rows get a sub-panel without the reflect-point
                                    // option; PositionAndPoint below passes true to add it.
                                    val p = ReflectPositionSubPanel(dialog, completePack).also {
                                        reflectPositionSubPanels.add(it)
                                    }
                                    checkBox.addOnAction {
                                        p.isVisible = checkBox.isSelected
                                    }
                                    +p
                                }
                                ReflectSettings.ReflectSettingType.PositionAndPoint -> {
                                    val p = ReflectPositionSubPanel(dialog, completePack, true).also {
                                        reflectPositionSubPanels.add(it)
                                    }
                                    checkBox.addOnAction {
                                        p.isVisible = checkBox.isSelected
                                    }
                                    +p
                                }
                                else -> {
                                    // nop
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Edits the shared reflect-position settings. Each control writes ReflectSettings.setting()
     * directly and then calls its callback field, which the dialog replaces so the change is
     * copied to the same control in the other panels; the default callbacks do nothing.
     */
    class ReflectPositionSubPanel(
        internal val dialog: PasteSettingDialog,
        internal val completePack: CECompletePack,
        val showReflectPoint: Boolean = false
    ) : CVBox() {
        val reflectPositionCheckbox = CCheckBox(Messages.translate("CUB3-4081"))
        val reflectDirectionHorizontalButton = CIconToggleButton(icon_axis_vertical_default).also {  // 水平反転のボタンには垂直軸のアイコンを使う
            it.disabledIcon = icon_axis_vertical_disabled
        }
        val reflectDirectionVerticalButton = CIconToggleButton(icon_axis_horizontal_default).also {
            it.disabledIcon = icon_axis_horizontal_disabled
        }
        val axisAutoRadioButton = CRadioButton(Messages.translate("CUB3-4082"))
        /**
         * Lists every AxisCenter except Manual in declaration order; the handlers use the selected
         * index directly as an index into AxisCenter.values(), so the two line up only while
         * Manual is declared after the listed centers.
         */
        val centeringComboBox = CComboBox(ReflectSettings.AxisCenter.values().filter { it != ReflectSettings.AxisCenter.Manual }.map { it.label() })
        val axisManualRadioButton = CRadioButton(Messages.translate("CUB3-4083"))
        val axisSlidable = CSlidableFloat()

        var reflectPositionCheckboxChangedFunc: (Boolean) -> Unit = {}
        var reflectDirectionHorizontalButtonActionFunc: () -> Unit = {}
        var reflectDirectionVerticalButtonActionFunc: () -> Unit = {}
        var axisAutoRadioButtonActionFunc: () -> Unit = {}
        var axisManualRadioButtonActionFunc: () -> Unit = {}
        var centeringComboBoxSelectedFunc: (Int) -> Unit = {}
        var axisSlidableChangedFunc: (Float) -> Unit = {}

        /**
         * Every control below the reflect-position checkbox; the checkbox itself is left out so it
         * stays usable for turning the group back on.
         */
        private val lockTargetWidgets = mutableListOf<CWidget>()

        init {
            padding = PasteSettingDialog.padding

            +CVBox().apply {
                border = CLineBorder(CColor(FlatLaFCommon.theme.borderColor()))
                padding = CInsets(5)
                +CHBox().apply {
                    reflectPositionCheckbox.let { checkBox ->
                        checkBox.isSelected = ReflectSettings.setting().isReflectPosition
                        checkBox.toolTipText = Messages.translate("CUB3-4084")
                        // Stores the setting before calling the callback, which the dialog's
                        // handler relies on when it runs updateEnabled on every panel.
                        checkBox.addOnAction {
                            ReflectSettings.setting().isReflectPosition = checkBox.isSelected
                            reflectPositionCheckboxChangedFunc(checkBox.isSelected)
                        }
                        +checkBox
                    }
                }
                +CHBox().apply {
                    padding = PasteSettingDialog.padding
                    // Groups the two direction buttons so only one stays selected.
                    val buttonGroup = CButtonGroup()
                    +CLabel("${Messages.translate("CUB3-3295")}: ").also {
                        lockTargetWidgets += it
                    }
                    +reflectDirectionHorizontalButton.also {
                        lockTargetWidgets += it
                        it.isSelected = ReflectSettings.setting().direction() == ReflectSettings.ReflectDirection.Horizontal
                        buttonGroup.add(it)
                        // Changing direction calls updateAxisValue with force1, so a Manual axis
                        // is reset to the canvas center along the new direction and every slider
                        // is rewritten.
                        it.addOnAction {
                            ReflectSettings.setting().direction(ReflectSettings.ReflectDirection.Horizontal)
                            reflectDirectionHorizontalButtonActionFunc()
                            dialog.updateAxisValue(true)
                        }
                    }
                    +reflectDirectionVerticalButton.also {
                        lockTargetWidgets += it
                        it.isSelected = ReflectSettings.setting().direction() == ReflectSettings.ReflectDirection.Vertical
                        buttonGroup.add(it)
                        it.addOnAction {
                            ReflectSettings.setting().direction(ReflectSettings.ReflectDirection.Vertical)
                            reflectDirectionVerticalButtonActionFunc()
                            dialog.updateAxisValue(true)
                        }
                    }
                }
                +CHBox().apply {
                    padding = PasteSettingDialog.padding
                    +CLabel("${Messages.translate("MOVI-0022")}: ").also {
                        lockTargetWidgets += it
                    }
                    +CVBox().apply {
                        val radioButtonGroup = CButtonGroup()
                        +CHBox().apply {
                            +axisAutoRadioButton.also {
                                it.padding = CInsets(0,0,0,10)
                                radioButtonGroup.add(it)
                                lockTargetWidgets.add(it)
                                // Selected at start only when the setting is CanvasCenter, while
                                // the combo always starts on the canvas-center label.
                                it.isSelected = ReflectSettings.setting().axisCenter() == ReflectSettings.AxisCenter.CanvasCenter
                                it.addOnAction {
                                    // Auto mode takes the center currently picked in the combo,
                                    // mapped by its index.
                                    ReflectSettings.setting().axisCenter(ReflectSettings.AxisCenter.values()[centeringComboBox.selectedIndex])
                                    axisAutoRadioButtonActionFunc()
                                    updateEnabledAxisSetting()
                                    dialog.updateAxisValue()
                                }
                            }
                            +centeringComboBox.also { comboBox ->
                                lockTargetWidgets.add(comboBox)
                                comboBox.selectedItem = ReflectSettings.AxisCenter.CanvasCenter.label()
                                comboBox.setOnSelected {
                                    ReflectSettings.setting().axisCenter(ReflectSettings.AxisCenter.values()[comboBox.selectedIndex])
                                    centeringComboBoxSelectedFunc(comboBox.selectedIndex)
                                    dialog.updateAxisValue()
                                }
                            }
                        }
                        +CHBox().apply {
                            +axisManualRadioButton.also {
                                it.padding = CInsets(0,0,0,10)
                                radioButtonGroup.add(it)
                                lockTargetWidgets.add(it)
                                // Switching to Manual does not recompute; updateAxisValue without
                                // force1 would keep the stored value anyway, so the slider starts
                                // from the last automatic axis.
                                it.addOnAction {
                                    ReflectSettings.setting().axisCenter(ReflectSettings.AxisCenter.Manual)
                                    axisManualRadioButtonActionFunc()
                                    updateEnabledAxisSetting()
                                }
                            }
                            +axisSlidable.also {
                                lockTargetWidgets.add(it)
                                // Ignored while updatingAxis is set, so values pushed by
                                // updateAxisValue are not written back; a user change is stored,
                                // copied to all sliders through the callback, and the canvas is
                                // repainted.
                                it.setOnChanged {
                                    if (!dialog.updatingAxis) {
                                        ReflectSettings.setting().axisValue = it.value()
                                        axisSlidableChangedFunc(it.value())
                                        completePack.repaintCanvas()
                                    }
                                }
                            }
                        }
                    }
                }
                // The reflect-point checkbox exists only when showReflectPoint is true, which the
                // PositionAndPoint setting type passes.
                if (showReflectPoint) {
                    +CHBox().apply {
                        padding = PasteSettingDialog.padding
                        +CCheckBox(Messages.translate("CUB3-4085")).also { reflectPointCheckBox ->
                            lockTargetWidgets += reflectPointCheckBox
                            reflectPointCheckBox.toolTipText = Messages.translate("CUB3-4086")
                            reflectPointCheckBox.isSelected = ReflectSettings.setting().isReflectPoint
                            reflectPointCheckBox.addOnAction {
                                ReflectSettings.setting().isReflectPoint = reflectPointCheckBox.isSelected
                            }
                        }
                    }
                }
            }
            // Applies the stored isReflectPosition to the new controls right away.
            updateEnabled()
        }

        /**
         * Enables or disables every lock target from isReflectPosition and makes sliders read-only
         * when disabled. updateEnabledAxisSetting must run afterwards, because the blanket enable
         * would otherwise leave the slider editable and the combo enabled in every mode; when
         * disabled, it is skipped so all controls stay off.
         */
        fun updateEnabled() {
            val enabled = ReflectSettings.setting().isReflectPosition
            lockTargetWidgets.forEach {
                it.isEnabled = enabled
                if (it is CSlidableFloat) {
                    it.isEditable = enabled
                }
            }
            if (enabled) {
                updateEnabledAxisSetting()
            }
        }

        /**
         * Manual mode disables the combo and makes the slider editable; any automatic mode enables
         * the combo and makes the slider read-only, since its value is computed.
         */
        fun updateEnabledAxisSetting() {
            if (ReflectSettings.setting().axisCenter() == ReflectSettings.AxisCenter.Manual) {
                centeringComboBox.isEnabled = false
                axisSlidable.isEditable = true
            } else {
                centeringComboBox.isEnabled = true
                axisSlidable.isEditable = false
            }
        }

        /**
         * Created once and shared by all sub-panels; the disabledIcon variants are assigned to the
         * direction buttons.
         */
        companion object {
            private val icon_axis_vertical_default = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/VerticalAxis_24x24_Default.png")
            )
            private val icon_axis_vertical_disabled = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/VerticalAxis_24x24_Disabled.png")
            )
            private val icon_axis_horizontal_default = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/HorizontalAxis_24x24_Default.png")
            )
            private val icon_axis_horizontal_disabled = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/HorizontalAxis_24x24_Disabled.png")
            )
        }
    }

    companion object {
        /**
         * A fresh CInsets is built on every read, so no two widgets share one instance.
         */
        private val padding: CInsets
            get() = CInsets(0, 20, 0, 20)
    }
}
