package com.telvifen.cubism.view.palette.parameter

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.param.group.ICParameterGroupEntry
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.parameter.dialog.NewParameterSetting
import com.telvifen.cubism.view.palette.parameter.editor.ParameterEditor
import com.telvifen.cubism.view.palette.parameter.ui.DoubleParameterRowWidget
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.cubism.view.palette.parameter.ui.ParameterIcons
import com.telvifen.cubism.view.palette.parameter.ui.ParameterItem
import com.telvifen.cubism.view.palette.parameter.ui.ParameterItemView
import com.telvifen.cubism.view.palette.parameter.ui.ParameterDividerHost
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.palette.parameter.ui.RowLayoutVBox
import com.telvifen.cubism.view.palette.parameter.ui.SingleParameterRowWidget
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
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.util.UUOption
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
    private var panelExtracted = false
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
            it.addItem(CMenuItem(Messages.identity("New parameter")) { newParameter() })
            it.addItem(CMenuItem(Messages.identity("New group")) { newGroup() })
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

    /**
     * Starts at 94, the same width relayout uses with no labels; relayout and notifySelection keep
     * it within 60..200.
     */
    private var nameWidth = 94

    fun sliderFieldWidth(): Int = 54

    fun isKeyDisplayEnabled(): Boolean = keyDisplayItem.isSelected

    /** The value marked on the bar of a parameter: its default value. */
    fun highlightedValue(guid: CParameterGuid): Float? =
        currentModelOrNull()?.source?.parameterSourceSet?.get(guid)?.defaultValue

    //------------------------------------------------------------------ selection

    private val selected = LinkedHashSet<PaletteColors>()
    /**
     * The last row selected by setSelected; selectRange starts from it and does not move it, and
     * clearSelection keeps it.
     */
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
        // An anchor no longer in the rows makes the range just [row]. Example: anchor at index 2,
        // shift-click on 5 selects rows 2..5.
        val from = anchor?.let { rows.indexOf(it) }?.takeIf { it >= 0 } ?: rows.indexOf(row)
        val to = rows.indexOf(row)
        if (to < 0) return
        // Rows already selected outside the range stay selected.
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
        // An object counts when it has a keyform binding on any one of the selected parameters.
        val objects = model().source.allObjects.filter { o -> guids.any { o.keyformGridSource.findKeyformBinding(it) != null } }
        // The selection change lies between beginEdit and endEditDefault, so one undo restores the
        // former selection.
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
        // Outside the range a plain parameter is held at the nearest end: range -30..30, value 45
        // gives 30.
        val v = if (parameter.isRepeat) parameter.clampValue(value) else value.coerceIn(parameter.minValue, parameter.maxValue)
        model.parameterSet.setValue(parameter.guid, v)
        model.parameterSet.setUpdated()
        // Only the rows showing this parameter take the new value.
        rows.filter { it.isTarget(parameter) }.forEach { showValues(it, model) }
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
        // Widest label text plus 8 px, 94 without labels, then held to 60..200: a 150 px name
        // gives 158, a 230 px name gives 200.
        val widest = labels.values.maxOfOrNull { it.jComponent.getFontMetrics(it.jComponent.font).stringWidth(it.text) + 8 } ?: 94
        nameWidth = widest.coerceIn(60, 200)
        rows.forEach { (it as? ParameterDividerHost)?.setNameLabelSize(nameWidth) }
        panel.revalidate()
        panel.repaint()
    }

    /**
     * Shows the current values on the rows, with the keys of the objects selected now (and
     * repaints them); the rows are built again when the parameters or groups shown have changed
     * (a pair combined or parted, a folder opened or closed).
     */
    fun refreshItems(repaint: Boolean) {
        val model = currentModelOrNull()
        // Rows are rebuilt when the model changed (to or from null too) or its layout of guids
        // differs from the rows. rowLayout must list exactly what addRows builds: refreshRows
        // calls back into this method, and if the two ever disagreed they would call each other
        // without end.
        if (model !== shownModel || model != null && rowLayout(model) != rows.map { it.getTargetGuids() }) {
            refreshRows()
            return
        }
        // Null while the edit mode is not the main one; single rows then get null as their
        // objects.
        val objects = selectedControllables()
        rows.forEach {
            (it as? SingleParameterRowWidget)?.selectedObjects = objects
            if (model != null) showValues(it, model)
        }
        if (repaint) panel.repaint()
    }

    /** Shows on [row] the values of its parameters in [model]. */
    private fun showValues(row: PaletteColors, model: CModel) {
        // A parameter missing from the model's set shows its default value.
        fun valueOf(p: CParameterSource) = model.parameterSet[p.guid]?.value ?: p.defaultValue
        when (row) {
            is SingleParameterRowWidget -> row.param_currentValue = valueOf(row.parameter)
            is DoubleParameterRowWidget -> {
                row.param_currentValue = valueOf(row.parameter)
                row.paramSec_currentValue = valueOf(row.parameterSec)
            }
        }
        row.mainWidget.repaint()
    }

    /** The guids of the rows that [model] shows, top to bottom (see [addRows]). */
    private fun rowLayout(model: CModel): List<List<CParameterGroupEntryGuid>> {
        val layout = ArrayList<List<CParameterGroupEntryGuid>>()
        fun add(entries: List<ICParameterGroupEntry>) {
            var i = 0
            while (i < entries.size) {
                val entry = entries[i]
                val next = entries.getOrNull(i + 1)
                // A combined parameter followed by a parameter makes one pair and skips that next
                // entry; combined but last, or followed by a group, it stands alone.
                if (entry is CParameterSource && entry.combined && next is CParameterSource) {
                    layout.add(listOf(entry.guid, next.guid))
                    i += 2
                    continue
                }
                // Entries of other kinds get no row.
                if (entry is CParameterSource || entry is CParameterGroup) layout.add(listOf(entry.guid))
                // The children of a closed group are not listed.
                if (entry is CParameterGroup && entry.isFolderIsOpened) add(entry.children)
                i++
            }
        }
        add(model.source.rootParameterGroup.children)
        return layout
    }

    /** Builds the rows again from the model. */
    fun refreshRows() {
        val model = currentModelOrNull()
        shownModel = model
        // An extracted panel goes back into the scroll pane on every rebuild.
        if (panelExtracted) {
            panelExtracted = false
            scroll.content = panel
        }
        // The selection survives the rebuild by guid: a new row is selected when any of its guids
        // was in a selected row, so parting a selected pair leaves both parts selected.
        val keep = selected.flatMap { it.getTargetGuids() }.toSet()
        rows.clear()
        selected.clear()
        labels.clear()
        registeredRows.clear()
        panel.removeAll()
        if (model != null) addRows(model.source.rootParameterGroup.children, 0)
        // setSelected moves the anchor, so it ends at the lowest reselected row.
        rows.filter { r -> r.getTargetGuids().any { it in keep } }.forEach { setSelected(it, true) }
        // shownModel now equals the model, so this only shows the values; relayout then measures
        // the labels registered since they were cleared above.
        refreshItems(false)
        relayout()
    }

    /**
     * Adds the rows of [entries]: a parameter combined with the parameter after it shares one
     * row with it, a group is followed by the rows of its entries while its folder is open.
     */
    private fun addRows(entries: List<ICParameterGroupEntry>, depth: Int) {
        var i = 0
        while (i < entries.size) {
            val entry = entries[i]
            val next = entries.getOrNull(i + 1)
            val row: PaletteColors? = when {
                // The extra i++ skips the second parameter of the pair, which this row shows.
                entry is CParameterSource && entry.combined && next is CParameterSource -> DoubleParameterRowWidget(entry, next, this).also { i++ }
                entry is CParameterSource -> SingleParameterRowWidget(entry, this)
                entry is CParameterGroup -> GroupRow(entry, depth)
                else -> null
            }
            i++
            if (row == null) continue
            rows.add(row)
            panel.add(row.mainWidget)
            installRowMouse(row)
            // The rows of an open group follow it directly, one level deeper (12 px more indent).
            if (entry is CParameterGroup && entry.isFolderIsOpened) addRows(entry.children, depth + 1)
        }
    }

    /** Clicks on [row] (outside its own controls) select it, as the row handles them. */
    private fun installRowMouse(row: PaletteColors) {
        row.mainWidget.jComponent.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // Only a left double click counts as double; every other press, right clicks
                // included, goes to the single click handler.
                if (e.clickCount >= 2 && SwingUtilities.isLeftMouseButton(e)) row.setOnLeftDoubleClicked(e) else row.setOnLeftSingleClicked(e)
            }
        })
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
        // A model other than the one shown is ignored.
        if (model === shownModel) refreshItems(true)
    }

    /**
     * 新規パラメータ: asks for the settings of a new parameter (a free ID of the model), then sets
     * them and adds the parameter after the last selected row (at the end without one), as one edit.
     */
    fun newParameter() {
        val model = currentModelOrNull() ?: return
        val mode = pack.currentEditMode as? CModelingEditMode_Base ?: return
        val editor = ParameterEditor(pack)
        val setting = NewParameterSetting(editor.createParameterId().idString)
        // A cancel or a failed validation returns before any edit begins; the ID must be valid and
        // unique in the model.
        if (!UUOption.showInspectorDialog(Messages.identity("New parameter"), setting, key = BoundsKeyManager.BoundsKey.ParameterPalette_NewParameter,
                validate = { s, _ -> model.source.handler.isIdValidAndUnique(s.id, true) })) return
        val source = CParameterSource()
        // After the last guid of the last selected row, the second parameter of a pair; null puts
        // it at the end.
        val after = selected.lastOrNull()?.getTargetGuids()?.lastOrNull()
        mode.beginEdit(Messages.translate("CUB3-0730"))
        // The parameter is inserted only when creation succeeds; endEdit runs either way, so the
        // edit is always closed.
        if (editor.createParameter(source, setting.name, setting.minValue, setting.maxValue, setting.defaultValue, setting.id, setting.repeat,
                (pack.currentDoc as? CModelingDocument)?.file?.let { AppContext.isCmoFile(it) } != true, setting.morphTarget) { refreshRows() }) {
            editor.insertParameter(source, after, { refreshRows() }, {}, {})
        }
        mode.endEdit()
    }

    /**
     * 新規グループ: a new group in the root group holding the selected parameters, where the first
     * of them stands in the root (at the end without one).
     */
    fun newGroup() {
        val root = currentModelOrNull()?.source?.rootParameterGroup ?: return
        val parameters = selectedParameters()
        // Only a parameter directly in the root gives an index; one inside a group gives -1 and
        // the group goes at the end.
        val index = parameters.firstOrNull()?.let { root.children.indexOf(it) }?.takeIf { it >= 0 } ?: root.children.size
        ParameterEditor(pack).createParameterGroup(index, parameters, { refreshRows() }, {}, {})
    }

    /** Opens every group. */
    fun showAllParameters() {
        currentModelOrNull()?.source?.rootParameterGroup?.traverseByPostOrder { it.isFolderIsOpened = true }
        refreshRows()
    }

    /** Takes the rows out of the palette (to be shown elsewhere); the palette shows them again on the next build. */
    fun extractPanel(): RowLayoutVBox? {
        // Null while no model is shown; otherwise the scroll pane shows an empty label until
        // refreshRows puts the panel back.
        if (shownModel == null) return null
        scroll.content = CLabel("")
        panelExtracted = true
        return panel
    }

    fun updateDebugInfo() {
        AppLogger.debug("parameter palette : ${rows.size} rows, ${selected.size} selected, model=${shownModel?.source?.name}")
    }

    //------------------------------------------------------------------ row kinds

    /** Row selection by the mouse, for the rows that do not select themselves. */
    fun onRowPressed(row: PaletteColors, e: MouseEvent) {
        when {
            e.isShiftDown -> selectRange(row)
            e.isControlDown || e.isMetaDown -> setSelected(row, !isSelected(row))
            // A plain press makes the row the only selection, unless it already is the only one.
            !isSelected(row) || selected.size > 1 -> {
                clearSelection()
                setSelected(row, true)
            }
        }
    }

    /** A group: folder (click to open or close it) and name. */
    private inner class GroupRow(val group: CParameterGroup, depth: Int) : PaletteColors {
        private val box = CHBox()
        override val mainWidget: CWidget = box

        init {
            // Indent is 4 px plus 12 per depth: depth 2 gives 28 px.
            box.padding = CInsets(1, 4 + depth * 12, 1, 4)
            box.setPrefHeight(22)
            box.backgroundColor = ParameterItem.uiColor(group.visibilityColorAlpha20)
            val folder = CLabel(group.name.ifEmpty { group.id.toString() },
                if (group.isFolderIsOpened) ParameterIcons.folderOpenedIcon() else ParameterIcons.folderClosedIcon())
            box.add(folder)
            // A press on the folder icon opens or closes the group.
            folder.jComponent.addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    // A press within the first 20 px of the label, the folder icon, opens or
                    // closes the group; elsewhere it selects the row.
                    if (e.x < 20) toggleFolder() else setOnLeftSingleClicked(e)
                }
            })
        }

        private fun toggleFolder() {
            group.isFolderIsOpened = !group.isFolderIsOpened
            // The rebuild is deferred because it removes this row's widget, which is still
            // handling the event.
            UiThreads.invokeLater { refreshRows() }
        }

        override fun setOnLeftSingleClicked(event: MouseEvent) = onRowPressed(this, event)

        override fun setOnLeftDoubleClicked(event: MouseEvent) = toggleFolder()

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
        // Held to the same 60..200 as relayout.
        nameWidth = kind.coerceIn(60, 200)
        rows.forEach { (it as? ParameterDividerHost)?.setNameLabelSize(nameWidth) }
        panel.revalidate()
        panel.repaint()
    }

    /**
     * Gives the groups of the selected rows (for a parameter row, its group) the label colour
     * [type]; [color] is the colour of a CUSTOM type.
     */
    fun applyLabelColor(type: CLabelColorType, color: CColor?) {
        // Several rows in one group colour it once.
        val groups = selected.mapNotNull { row ->
            when (row) {
                is GroupRow -> row.group
                is SingleParameterRowWidget -> row.parameter.parentGroup
                is DoubleParameterRowWidget -> row.parameter.parentGroup
                else -> null
            }
        }.distinct()
        if (groups.isEmpty()) return
        for (g in groups) g.labelColor.setColor(type, color)
        // Marks the document as modified after the colours are set.
        pack.currentDoc?.updateLastModifiedTime()
        // Rebuilt so the group rows take their new background colour.
        refreshRows()
    }

    companion object {
        /** Where the row widget [component] lies in the rows scrolled by [scrollPane]. */
        fun rowLocation(palette: ParameterPalette, scrollPane: JScrollPane, component: JComponent): Point =
            SwingUtilities.convertPoint(component, Point(0, 0), palette.panel.jComponent)
    }
}
