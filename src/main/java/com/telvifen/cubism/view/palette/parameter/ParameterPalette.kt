package com.telvifen.cubism.view.palette.parameter

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.param.group.ICParameterGroupEntry
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.parameter.ui.ColorChoice
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.cubism.view.palette.parameter.ui.ParameterIcons
import com.telvifen.cubism.view.palette.parameter.ui.ParameterItem
import com.telvifen.cubism.view.palette.parameter.ui.ParameterItemView
import com.telvifen.cubism.view.palette.parameter.ui.ParameterDividerHost
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.palette.parameter.ui.RowLayoutVBox
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.cubism.doc.model.CLabelColorType
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CBlocker
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.JScrollPane

/**
 * パラメータパレット: the parameters of the model of the current modeling view, in the tree of
 * their groups. Each parameter row has a bar (the range, the keys of the selected objects and the
 * current value) and a value field; dragging on the bar or typing a value sets the parameter of the
 * model. Rows are selected by clicking (ctrl adds, shift extends); a double click selects the
 * objects that have keys on the parameter.
 */
class ParameterPalette(val pack: CECompletePack) : ParameterSelectionListener {

    val completePack: CECompletePack
        get() = pack

    fun completePack(): CECompletePack = pack

    /** The model shown, null without a modeling view. */
    private var shownModel: CModel? = null

    /** The model of the current modeling view (null without one). */
    fun currentModelOrNull(): CModel? = (pack.currentViewContext as? CEViewContext_ModelingView)?.model

    /** The model shown; only to be read while the palette shows one. */
    fun model(): CModel = shownModel ?: currentModelOrNull() ?: throw IllegalStateException("no model in the parameter palette")

    val currentModel: CModel
        get() = model()

    /** The model shown (its source is the model being edited). */
    val modelDocument: CModel
        get() = model()

    //------------------------------------------------------------------ widgets

    /** The rows. */
    val panel: RowLayoutVBox = RowLayoutVBox()

    private val blocker = CBlocker()
    private val scroll = CScrollPane(panel)
    private val keyDisplayItem = CCheckMenuItem(Messages.identity("Show keys")).also {
        it.isSelected = true
        it.addOnAction { refreshItems(true) }
    }

    /** The widget of the palette: a tool bar above the scrolled rows. */
    val paramUi: CWidget = CVBox().also { box ->
        val menu = ContextMenu().also {
            it.addItem(keyDisplayItem)
            it.addItem(CMenuItem(Messages.identity("Reset parameters")) { reset() })
            it.addItem(CMenuItem(Messages.identity("Open all groups")) { showAllParameters() })
        }
        val menuButton = CIconButton(ParameterIcons.folderClosedIcon())
        menuButton.icon = com.telvifen.graphics.HiDPIUtils.createIcon(com.telvifen.graphics.ResolutionImageSet("image/icons/Menu_24x24_Default.png"))
        menuButton.addOnAction { menu.show(menuButton, 0, menuButton.height) }
        val bar = CHBox().also { b ->
            b.padding = CInsets(2, 4, 2, 4)
            val spacer = CLabel("")
            b.add(spacer)
            b.setHgrow(spacer, FillPolicy.ALWAYS)
            b.add(menuButton)
        }
        box.add(bar)
        val content = blocker.createBlockableWrapperPane(scroll) as CWidget
        box.add(content)
        box.setVgrow(content, FillPolicy.ALWAYS)
    }

    /** The widget scrolled (the rows). */
    fun scrollContainer(): CWidget = panel

    //------------------------------------------------------------------ rows

    private val rows = ArrayList<PaletteColors>()

    /** All rows shown, top to bottom. */
    fun allRows(): List<PaletteColors> = rows

    private val registeredRows = CArrayList<ParameterItemView>()

    /** The rows of other kinds that registered themselves with the palette. */
    fun rowWidgets(): CArrayList<ParameterItemView> = registeredRows

    private val labels = LinkedHashMap<String, CLabel>()

    /** Registers the name label of a row (the names are laid out at one width). */
    fun registerLabel(text: String, label: CLabel) {
        labels[text] = label
    }

    private var nameWidth = 94

    fun sliderFieldWidth(): Int = 54

    fun isKeyDisplayEnabled(): Boolean = keyDisplayItem.isSelected

    /** The value marked on the bar of a parameter: its default value. */
    fun highlightedValue(guid: CParameterGuid): Float? =
        currentModelOrNull()?.source?.parameterSourceSet?.get(guid)?.defaultValue

    //------------------------------------------------------------------ selection

    private val selected = LinkedHashSet<PaletteColors>()
    private var anchor: PaletteColors? = null

    fun isSelected(row: PaletteColors): Boolean = row in selected

    fun setSelected(row: PaletteColors, b: Boolean) {
        if (b) {
            selected.add(row)
            anchor = row
        } else {
            selected.remove(row)
        }
        row.updateSelection(b)
    }

    /** Selects the rows from the last selected one to [row]. */
    fun selectRange(row: PaletteColors) {
        val from = anchor?.let { rows.indexOf(it) }?.takeIf { it >= 0 } ?: rows.indexOf(row)
        val to = rows.indexOf(row)
        if (to < 0) return
        for (i in minOf(from, to)..maxOf(from, to)) {
            selected.add(rows[i])
            rows[i].updateSelection(true)
        }
    }

    fun clearSelection() {
        selected.forEach { it.updateSelection(false) }
        selected.clear()
    }

    /** The parameters of the selected rows. */
    fun selectedParameters(): List<CParameterSource> = selected.flatMap { it.getParameters() }

    /** The parameter of the first selected row (null when no parameter row is selected). */
    fun selectedParameter(): CParameterSource? = selectedParameters().firstOrNull()

    /** The palette itself, as the controller of its rows. */
    fun getCtrl(): ParameterPalette = this

    fun getRowWidgets(): CArrayList<ParameterItemView> = registeredRows

    fun getParameterGuids(): List<CParameterGuid> = parameterGuids()

    fun resetParameters() = reset()

    /** The objects selected in the modeling view (null when its edit mode is not the main one). */
    fun selectedControllables(): List<ACParameterControllableSource>? =
        ((pack.currentDoc as? CModelingDocument)?.currentEditMode as? CModelingEditMode_Main)?.selector?.selectedObjects

    /** Selects the objects that have keys on the selected parameters (one undoable selection edit). */
    fun handleDoubleClick() {
        val mode = (pack.currentDoc as? CModelingDocument)?.currentEditMode as? CModelingEditMode_Main ?: return
        val guids = selectedParameters().map { it.guid }
        if (guids.isEmpty()) return
        val objects = model().source.allObjects.filter { o -> guids.any { o.keyformGridSource.findKeyformBinding(it) != null } }
        mode.beginEdit(Messages.translate("CUB3-0540")).addSelectionEdit()
        mode.selector.clearSelection()
        objects.forEach { mode.selector.addSelected(it) }
        mode.endEditDefault()
        pack.updateManager.updateSelectionBySelectorSelected(this, updatePalette = true)
        pack.repaintCanvas()
        refreshItems(true)
    }

    //------------------------------------------------------------------ values

    /**
     * Sets [parameter] of the model to [value] (kept in its range; a repeating parameter wraps
     * round) and redraws the canvas and the row.
     */
    fun setParameterValue(parameter: CParameterSource, value: Float) {
        val model = currentModelOrNull() ?: return
        val v = if (parameter.isRepeat) parameter.clampValue(value) else value.coerceIn(parameter.minValue, parameter.maxValue)
        model.parameterSet.setValue(parameter.guid, v)
        model.parameterSet.setUpdated()
        rows.forEach { (it as? ParameterRow)?.takeIf { r -> r.parameter === parameter }?.showValue() }
        pack.repaintCanvas()
    }

    /** Sets every parameter of the model to its default value. */
    fun reset() {
        val model = currentModelOrNull() ?: return
        model.parameterSet.setDefaultValues()
        model.parameterSet.setUpdated()
        refreshItems(true)
        pack.repaintCanvas()
    }

    /** The guids of the parameters of the model, in the order of the rows. */
    fun parameterGuids(): List<CParameterGuid> {
        val root = currentModelOrNull()?.source?.rootParameterGroup ?: return emptyList()
        return root.getDescendant(false).filterIsInstance<CParameterSource>().map { it.guid }
    }

    //------------------------------------------------------------------ refresh

    /** Lets the rows take input or not. */
    fun setActive(active: Boolean) {
        if (active) blocker.unBlock() else blocker.block()
    }

    /** Lays the rows out again. */
    fun relayout() {
        val widest = labels.values.maxOfOrNull { it.jComponent.getFontMetrics(it.jComponent.font).stringWidth(it.text) + 8 } ?: 94
        nameWidth = widest.coerceIn(60, 200)
        rows.forEach { (it as? ParameterRow)?.setNameLabelSize(nameWidth) }
        panel.revalidate()
        panel.repaint()
    }

    /** Shows the current values on the rows (and repaints them). */
    fun refreshItems(repaint: Boolean) {
        rows.forEach { (it as? ParameterRow)?.showValue() }
        if (repaint) panel.repaint()
    }

    /** Builds the rows again from the model. */
    fun refreshRows() {
        val model = currentModelOrNull()
        shownModel = model
        val keep = selected.flatMap { it.getTargetGuids() }.toSet()
        rows.clear()
        selected.clear()
        labels.clear()
        panel.removeAll()
        if (model != null) {
            for (entry in model.source.rootParameterGroup.children) addRows(entry, 0)
        }
        rows.filter { r -> r.getTargetGuids().any { it in keep } }.forEach { setSelected(it, true) }
        relayout()
    }

    private fun addRows(entry: ICParameterGroupEntry, depth: Int) {
        when (entry) {
            is CParameterSource -> {
                val row = ParameterRow(entry, depth)
                rows.add(row)
                panel.add(row.mainWidget)
            }
            is CParameterGroup -> {
                val row = GroupRow(entry, depth)
                rows.add(row)
                panel.add(row.mainWidget)
                if (entry.isFolderIsOpened) entry.children.forEach { addRows(it, depth + 1) }
            }
        }
    }

    /** Rows built again. */
    fun refreshUi() = refreshRows()

    /** Builds the rows again from the model's parameters. */
    fun resetRows() = refreshRows()

    /** The guids of the selected parameters. */
    fun getSelectedGuids(): List<CParameterGuid> = selectedParameters().map { it.guid }

    /** Shows the model: with [structureChanged] (or another model) the rows are built again, else the values are shown. */
    fun updateList(structureChanged: Boolean) = refresh(structureChanged)

    fun refresh(structureChanged: Boolean) {
        if (structureChanged || currentModelOrNull() !== shownModel) refreshRows() else refreshItems(true)
    }

    fun refreshAll() = refresh(true)

    /** After an automatic animation of the model's parameters: the values are shown. */
    @Suppress("UNUSED_PARAMETER")
    fun refreshAutoAnimation(doc: CModelingDocument, model: CModel) {
        if (model === shownModel) refreshItems(true)
    }

    /** Opens every group. */
    fun showAllParameters() {
        currentModelOrNull()?.source?.rootParameterGroup?.traverseByPostOrder { it.isFolderIsOpened = true }
        refreshRows()
    }

    /** Takes the rows out of the palette (to be shown elsewhere); the palette shows them again on the next build. */
    fun extractPanel(): RowLayoutVBox? {
        if (shownModel == null) return null
        scroll.content = CLabel("")
        UiThreads.invokeLater { scroll.content = panel }
        return panel
    }

    fun updateDebugInfo() {
        AppLogger.debug("parameter palette : ${rows.size} rows, ${selected.size} selected, model=${shownModel?.source?.name}")
    }

    //------------------------------------------------------------------ row kinds

    /** Row selection by the mouse, shared by the row kinds. */
    private fun onRowPressed(row: PaletteColors, e: MouseEvent) {
        when {
            e.isShiftDown -> selectRange(row)
            e.isControlDown || e.isMetaDown -> setSelected(row, !isSelected(row))
            !isSelected(row) || selected.size > 1 -> {
                clearSelection()
                setSelected(row, true)
            }
        }
    }

    /** A parameter: colour mark, name, bar and value field. */
    private inner class ParameterRow(val parameter: CParameterSource, depth: Int) : PaletteColors {
        private val box = CHBox()
        private val nameLabel = CLabel(parameter.name.ifEmpty { parameter.id.idString })
        private val bar = CCustomPaintComponent()
        private val field = CSlidableFloat()
        private var updating = false

        override val mainWidget: CWidget = box

        init {
            box.padding = CInsets(1, 4 + depth * 12, 1, 4)
            box.setPrefHeight(24)
            box.backgroundColor = ParameterItem.uiColor(parameter.visibilityColorAlpha20)
            nameLabel.setPrefWidth(nameWidth)
            nameLabel.toolTipText = parameter.id.idString
            registerLabel(nameLabel.text, nameLabel)
            field.min = parameter.minValue
            field.max = parameter.maxValue
            field.keta = if (parameter.maxValue - parameter.minValue <= 4f) 2 else 1
            field.setPrefSize(CSize(sliderFieldWidth(), 20))
            field.setOnChanged { v -> if (!updating) setParameterValue(parameter, v.value) }
            bar.setOnRepaint { p -> paintBar(p) }
            box.add(nameLabel)
            box.add(bar)
            box.setHgrow(bar, FillPolicy.ALWAYS)
            box.add(field)
            val mouse = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    onRowPressed(this@ParameterRow, e)
                    if (e.clickCount == 2) handleDoubleClick()
                    if (e.component === bar.jComponent && SwingUtilities.isLeftMouseButton(e)) setFromX(e.x)
                }

                override fun mouseDragged(e: MouseEvent) {
                    if (e.component === bar.jComponent && SwingUtilities.isLeftMouseButton(e)) setFromX(e.x)
                }

                override fun mouseReleased(e: MouseEvent) {
                    if (e.component === bar.jComponent) pack.updatePartPalette(true)
                }
            }
            for (c in listOf<JComponent>(box.jComponent, nameLabel.jComponent, bar.jComponent)) {
                c.addMouseListener(mouse)
                c.addMouseMotionListener(mouse)
            }
            showValue()
        }

        private val left = 6
        private val barWidth: Int get() = maxOf(bar.width - 2 * left, 1)
        private val range: Float get() = (parameter.maxValue - parameter.minValue).takeIf { it != 0f } ?: 1f

        private fun xOf(value: Float): Int = left + ((value - parameter.minValue) * barWidth / range).toInt()

        private fun setFromX(x: Int) {
            setParameterValue(parameter, reformatDigits(parameter.minValue + (x - left) * range / barWidth, parameter))
        }

        fun value(): Float = currentModelOrNull()?.parameterSet?.get(parameter.guid)?.value ?: parameter.defaultValue

        fun showValue() {
            updating = true
            try {
                field.value = value()
            } finally {
                updating = false
            }
            bar.repaint()
        }

        private fun paintBar(p: com.telvifen.ui.CPainter) {
            val cy = bar.height / 2
            p.setAntialias(true)
            p.setColor(ParameterItem.lineColor())
            p.drawLine(left, cy, left + barWidth, cy)
            p.drawLine(left, cy - 3, left, cy + 3)
            p.drawLine(left + barWidth, cy - 3, left + barWidth, cy + 3)
            if (isKeyDisplayEnabled()) {
                val objects = selectedControllables() ?: emptyList()
                val keys = objects.flatMap { it.keyformGridSource.findKeyformBinding(parameter.guid)?.keys ?: emptyList() }.toSet()
                p.setColor(CColor(ColorChoice.gridLine()))
                for (k in keys) p.fillRect(xOf(k) - 2, cy - 4, 4, 8)
            }
            p.setColor(CColor(com.telvifen.ui.FlatLaF.FlatLaFCommon.theme.accent()))
            val x = xOf(value())
            p.fillOval(x - 5, cy - 5, 10, 10)
        }

        fun setNameLabelSize(width: Int) {
            nameLabel.setPrefWidth(width)
            box.revalidate()
        }

        override fun getParameters(): List<CParameterSource> = listOf(parameter)
        override fun getTargetGuids(): List<CParameterGroupEntryGuid> = listOf(parameter.guid)
        override fun isTarget(guid: CParameterGroupEntryGuid): Boolean = parameter.guid == guid
        override fun isTarget(entry: ICParameterGroupEntry): Boolean = parameter === entry
        override fun getParameterName(): String? = parameter.name

        override fun updateSelection(selected: Boolean) {
            box.backgroundColor = if (selected) ParameterItem.selectedBackground()
            else ParameterItem.uiColor(parameter.visibilityColorAlpha20)
            box.repaint()
        }
    }

    /** A group: folder (click to open or close it) and name. */
    private inner class GroupRow(val group: CParameterGroup, depth: Int) : PaletteColors {
        private val box = CHBox()
        override val mainWidget: CWidget = box

        init {
            box.padding = CInsets(1, 4 + depth * 12, 1, 4)
            box.setPrefHeight(22)
            box.backgroundColor = ParameterItem.uiColor(group.visibilityColorAlpha20)
            val folder = CLabel(group.name.ifEmpty { group.id.toString() },
                if (group.isFolderIsOpened) ParameterIcons.folderOpenedIcon() else ParameterIcons.folderClosedIcon())
            box.add(folder)
            val mouse = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    onRowPressed(this@GroupRow, e)
                    if (e.clickCount == 2 || e.component === folder.jComponent && e.x < 20) {
                        group.isFolderIsOpened = !group.isFolderIsOpened
                        UiThreads.invokeLater { refreshRows() }
                    }
                }
            }
            box.jComponent.addMouseListener(mouse)
            folder.jComponent.addMouseListener(mouse)
        }

        override fun getParameters(): List<CParameterSource> = emptyList()
        override fun getTargetGuids(): List<CParameterGroupEntryGuid> = listOf(group.guid)
        override fun isTarget(guid: CParameterGroupEntryGuid): Boolean = group.guid == guid
        override fun isTarget(entry: ICParameterGroupEntry): Boolean = group === entry
        override fun getParameterName(): String? = group.name

        override fun updateSelection(selected: Boolean) {
            box.backgroundColor = if (selected) ParameterItem.selectedBackground()
            else ParameterItem.uiColor(group.visibilityColorAlpha20)
            box.repaint()
        }
    }

    /** The x of the rows in the palette (negative while scrolled to the right). */
    val offsetX: Int
        get() = panel.jComponent.x

    /** The width of the name column of the parameter rows. */
    fun nameLabelWidth(): Int = nameWidth

    /** The name column width, which the dividers of the rows drag from. */
    override val selectedIndex: Int
        get() = nameWidth

    /** A divider drag sets the name column width to [kind]. */
    override fun notifySelection(kind: Int, notify: Boolean) {
        nameWidth = kind.coerceIn(60, 200)
        rows.forEach { (it as? ParameterRow)?.setNameLabelSize(nameWidth) }
        registeredRows.forEach { (it as? ParameterDividerHost)?.setNameLabelSize(nameWidth) }
        panel.revalidate()
        panel.repaint()
    }

    /**
     * Gives the groups of the selected rows (for a parameter row, its group) the label colour
     * [type]; [color] is the colour of a CUSTOM type.
     */
    fun applyLabelColor(type: CLabelColorType, color: CColor?) {
        val groups = selected.mapNotNull { row ->
            when (row) {
                is GroupRow -> row.group
                is ParameterRow -> row.parameter.parentGroup
                else -> null
            }
        }.distinct()
        if (groups.isEmpty()) return
        for (g in groups) g.labelColor.setColor(type, color)
        pack.currentDoc?.updateLastModifiedTime()
        refreshRows()
    }

    companion object {
        /** Where the row widget [component] lies in the rows scrolled by [scrollPane]. */
        fun rowLocation(palette: ParameterPalette, scrollPane: JScrollPane, component: JComponent): Point =
            SwingUtilities.convertPoint(component, Point(0, 0), palette.panel.jComponent)
    }
}
