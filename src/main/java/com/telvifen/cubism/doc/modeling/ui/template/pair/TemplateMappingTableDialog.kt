/*
 * Shows a modal dialog where the user maps template art meshes onto destination art meshes, and
 * returns the pairs the user chose. show builds MappingData from the TemplateData; it collects art
 * mesh GUIDs from both models and produces a flat, row-major list of cell values. MappingPanel
 * turns that list into a two-column table, with a combo-box editor on the template column and two
 * debounced search fields that install a TemplateRowFilter. The table model's Verifier and
 * MappingData.filterPairs together decide whether OK is enabled. After the modal loop ends, the
 * object-level confirmed flag decides whether the new pairs or null are returned, and the window
 * is kept and reused while its owner stays the same.
 */
package com.telvifen.cubism.doc.modeling.ui.template.pair

import com.telvifen.core.id.Id
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.modeling.ui.template.DrawableGuidConstants
import com.telvifen.cubism.doc.modeling.ui.template.TemplateData
import com.telvifen.cubism.doc.modeling.ui.template.TemplateApplyController
import com.telvifen.cubism.doc.modeling.ui.template.chooser.SearchFieldFactory
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CIcon
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CComboBox2
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.ValueChangeEvent
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.DialogWindow
import com.telvifen.util.Debouncer
import com.telvifen.util.log.AppLogger
import com.telvifen.util.toArrayList
import java.awt.Component
import java.awt.EventQueue
import java.awt.Window
import java.util.Comparator
import java.util.HashMap
import javax.swing.DefaultCellEditor
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTable
import javax.swing.RowFilter
import javax.swing.ScrollPaneConstants
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener
import javax.swing.event.TableModelEvent
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableRowSorter
import app.text.Messages

object TemplateMappingTableDialog {
    val title = Messages.instance.translate("CUB3-3978")
    /**
     * Reused across calls while its owner window stays the same; the window getter unwraps it with
     * !! and throws if it was never created.
     */
    private var _window: DialogWindow? = null
    private val window: DialogWindow get() = _window!!
    /**
     * Cleared only by the OK button handler. showMapping resets it to true before each modal run
     * and returns pairs only when it is false afterwards.
     */
    private var confirmed = true

    /**
     * ダイアログが閉じられた場合null
     * マッピング作業がエラーとなる場合もnull
     * OKを押された場合に正常にテンプレートペアの配列が取得できる
     */
    fun show(dialog: TemplateApplyController.TemplateDialog, templateData: TemplateData): List<SimpleTemplatePair>? {
        // Any failure while building MappingData, including a missing template model, is logged
        // and turned into a null result, and no dialog is opened.
        val data =try {
            MappingData(templateData)
        } catch (ex: Throwable) {
            AppLogger.error("invalid template data")
            return null
        }
        return showMapping(dialog.jDialog, data)
    }

    /**
     * Builds a fresh panel for each call, installs it in the shared window and blocks in showModal
     * until the window closes.
     */
    private fun showMapping(window: Window, data: MappingData): List<SimpleTemplatePair>? {
        // A new window is created when none exists yet or when the current one belongs to a
        // different owner, so its owner always matches the window passed in.
        if (_window == null || this.window.frame().owner != window) {
            _window = createDialog(window)
        }
        val panel = MappingPanel.factory.create(data)
        this.window.setContent(panel.content())
        // The spacer width is set before pack so that the packed size already includes it.
        panel.updateSpacerWidth()
        this.window.pack()
        // The condition re-runs canAccept against the live panel, and the OK button's initial
        // enabled state comes from the same test on the unedited table.
        this.window.setOkCondition{ canAccept(panel, data) }
        this.window.okButton()?.setEnabled(canAccept(panel, data))
        confirmed = true
        this.window.showModal(BoundsKeyManager.Key.TemplateArtMeshMappingDialog, window)

        // confirmed is false only if the OK handler ran; cancelling or closing the dialog leaves
        // it true and yields null.
        return if (!confirmed) {
            selectedPairs(panel, data)
        } else null
    }

    private fun createDialog(window: Window): DialogWindow =
        DialogWindow.Builder(window).apply {
            // The OK handler marks the result as accepted by clearing confirmed; the Cancel
            // handler leaves it untouched.
            positiveButton("OK") {
                confirmed = false
                true
            }
            negativeButton("Cancel") { true }
        }.build().apply {
            setTitle(this@TemplateMappingTableDialog.title)
            frame().jDialog.isModal = true
        }

    /**
     * OK requires every table cell to pass verification and at least one pair that filterPairs
     * keeps, meaning one that is neither already in the existing pair set nor conflicting with it.
     */
    private fun canAccept(panel: MappingPanel, data: MappingData): Boolean {
        val tableDataOK = panel.verify()
        val hasMapping = !selectedPairs(panel, data).isEmpty()
        return tableDataOK && hasMapping
    }

    private fun selectedPairs(panel: MappingPanel, data: MappingData): List<SimpleTemplatePair> =
        data.filterPairs(panel.pairs())

    /**
     * Builds the filter row and table for one MappingData. tableValues is the flat row-major cell
     * list. allTemplates and allDestinations are the candidate lists, sorted here by partOrder,
     * and serve both as the combo choices and as the membership tests handed to the table model.
     */
    internal class MappingPanel private constructor(tableValues: List<ArtMeshCellData>, allTemplates: List<ArtMeshCellData>, allDestinations: List<ArtMeshCellData>) {
        private val root: CWidget
        private val templates: List<ArtMeshCellData> = allTemplates.sortedBy { it.partOrder }
        private val destinations: List<ArtMeshCellData> = allDestinations.sortedBy { it.partOrder }
        private val templateCombo = factory.createComboBox(templates)
        // The lambdas let the verifier accept a template cell only if its GUID is among the
        // template candidates, which include the empty entry. A destination cell is accepted only
        // if its GUID is among the destination meshes.
        private val tableModel: TemplateMappingTableModel = TemplateMappingTableModel(tableValues, { guid -> templates.any { it.guid == guid } }) { guid -> destinations.any { it.guid == guid } }
        internal val sorter: TableRowSorter<TemplateMappingTableModel> = tableModel.createRowSorter()
        private val table: CTable = CTable(tableModel).also {
            it.jTable.tableHeader.reorderingAllowed = false
            // Only the template column gets the combo editor; the model makes the destination
            // column uneditable.
            it.jTable.columnModel.getColumn(tableModel.templateColumnIndex).cellEditor = ComboBoxCellEditor<ArtMeshCellData>(templateCombo.jComboBox)
            it.jTable.setDefaultRenderer(ArtMeshCellData::class.java, ArtMeshCellRenderer())
            it.jTable.rowSorter = sorter
        }
        // Keeping the vertical bar always visible means the bar is present whenever the spacer
        // beside the search fields is sized to its width.
        private val scrollPane: CScrollPane = CScrollPane(table).also { it.jScrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS }
        // Each field's listener reads the other field's current text when it fires, so the
        // installed filter combines both texts. The reference to destinationFilter is evaluated
        // only at event time, after construction has finished.
        private val templateFilter: CTextField = factory.createSearchField { event ->
            val newText = event.newValue
            val text = destinationFilter.text
            Debouncer.debounce(100L, "TemplateMappingTable.TableRowSorter.templateFilterField", true) { sorter.rowFilter = TemplateRowFilter(newText, text) }
        }
        private val destinationFilter: CTextField = factory.createSearchField { event ->
            val text = templateFilter.text
            val newText = event.newValue
            Debouncer.debounce(100L, "TemplateMappingTable.TableRowSorter.destinationFilterField", true) { sorter.rowFilter = TemplateRowFilter(text, newText) }
        }
        // updateSpacerWidth sizes it to the scroll bar width, so the two search fields end where
        // the table's viewport ends.
        private val spacer = CSpacer(0, 0).also { it.isOpaque = false }

        init {
            tableModel.addTableModelListener { this.onTableChanged(it) }
            val hBox = CHBox().also {
                it.unaryPlus(templateFilter)
                it.unaryPlus(destinationFilter)
                it.unaryPlus(spacer)
                it.setHgrow(templateFilter, FillPolicy.ALWAYS)
                it.setHgrow(destinationFilter, FillPolicy.ALWAYS)
            }
            val vBox = CVBox().also {
                it.unaryPlus(hBox)
                it.unaryPlus(scrollPane)
                it.setVgrow(scrollPane, FillPolicy.ALWAYS)
            }
            this.root = vBox
            // The initial sort is by destination partOrder. The first toggle on an unsorted column
            // sorts it ascending, so rows whose destination index is -1 come first.
            sorter.toggleSortOrder(tableModel.destinationColumnIndex)
        }

        fun content(): CWidget = root

        fun updateSpacerWidth() {
            spacer.prefWidth = scrollPane.scrollBarWidth
        }

        // Reads the flat model list two entries at a time, template then destination, following
        // the row-major layout of a two-column table. For [T1, D1, empty, D2] this yields (D1, T1)
        // and (D2, empty); each pair takes the destination GUID first. Entries that are not
        // ArtMeshCellData are dropped first, and if that leaves nothing or an odd count, no pairs
        // are returned.
        fun pairs(): List<SimpleTemplatePair> {
            val values = tableModel.values.filterIsInstance<ArtMeshCellData>()
            if (values.isEmpty() || values.size % 2 != 0) return emptyList()

            return (values.indices step 2).map { i ->
                val template = values[i]
                val destination = values[i + 1]

                SimpleTemplatePair(destination.guid, template.guid)
            }
        }

        fun verify(): Boolean = tableModel.verify()

        // Every model change re-sorts, so an edited template cell does not leave rows out of
        // order.
        private fun onTableChanged(event: TableModelEvent) {
            sorter.sort()
        }

        // region static membership
        companion object factory {
            private val searchIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Search_20x20_Default.png"))

            fun create(data: MappingData): MappingPanel =
                MappingPanel(data.tableValues(), data.templateValues(), data.destinationValues())

            /**
             * Builds the single non-editable combo shared by every cell of the template column.
             * The ancestor listener toggles its enabled state as the editor inserts and removes
             * it.
             */
            private fun createComboBox(myList: List<ArtMeshCellData>): CComboBox2<ArtMeshCellData> =
                CComboBox2<ArtMeshCellData>().also {
                    it.setModel(createModel(myList))
                    it.jComboBox.renderer = ArtMeshListCellRenderer()
                    it.jComboBox.isEditable = false
                    it.jComboBox.addAncestorListener(ComboBoxAncestorListener())
                }

            private fun createModel(myList: List<ArtMeshCellData>): CComboBox2.ListModel<ArtMeshCellData> =
                CComboBox2.ListModel(myList)

            private fun createSearchField(listener: (ValueChangeEvent<String>) -> Unit): CTextField =
                SearchFieldFactory.create(searchIcon, listener)
        }
        // endregion
    }

    /**
     * Holds the GUIDs of art meshes collected from each model's part tree. A mesh's position in
     * that list becomes its partOrder, and a GUID that is not found gets -1 from indexOf.
     */
    internal class MappingData(private val templateData: TemplateData) {
        private val templateGuids: List<CDrawableGuid>
        private val destinationGuids: List<CDrawableGuid>
        init {
            // If templateModel is null, the !! on the next line throws, and show catches it.
            assert(templateData.templateModel != null)
            templateGuids = templateData.templateModel!!.modelSource.collectArtMeshGuids()
            destinationGuids = templateData.destinationModel.modelSource.collectArtMeshGuids()
        }


        private fun pairSet(): TemplatePairSet = templateData.pairSet
        private fun templateSource(): CModelSource = templateData.templateModel!!.modelSource
        private fun destinationSource(): CModelSource = templateData.destinationModel.modelSource

        /**
         * Existing pairs come first, then unpaired destinations. Each contributes two cells, so
         * the list stays row-major for two columns.
         */
        fun tableValues(): List<ArtMeshCellData> {
            return pairedValues() + unpairedValues()
        }

        /**
         * Each existing pair contributes its template source and then its destination source,
         * matching the column order.
         */
        private fun pairedValues(): List<ArtMeshCellData> =
            pairSet().pairs.flatMap {
                val template = it.srcWrapper().source
                val destination = it.dstWrapper().source
                listOf(
                    ArtMeshCellData.fromSource(template, templateIndex(template.guid)),
                    ArtMeshCellData.fromSource(destination, destinationIndex(destination.guid)))
            }

        /**
         * Each unpaired destination gets the shared empty template cell in front of it; GUIDs that
         * no longer resolve to an art mesh are skipped.
         */
        private fun unpairedValues(): List<ArtMeshCellData> =
            pairSet().unpairedDestinations.flatMap { guid ->
                destinationSource().getArtMeshSource(guid)?.let {
                    listOf(ArtMeshCellData.empty(), ArtMeshCellData.fromSource(it, destinationIndex(guid)))
                }.orEmpty()
            }

        /**
         * The empty entry is appended so the combo can clear a template cell, and it also counts
         * as a valid template during verification.
         */
        fun templateValues(): List<ArtMeshCellData> =
            templateSource().allArtMeshes.toCellData { templateIndex(it) } + ArtMeshCellData.empty()

        fun destinationValues(): List<ArtMeshCellData> =
            destinationSource().allArtMeshes.toCellData { destinationIndex(it) }

        private fun List<CArtMeshSource>.toCellData(getOrder: (CDrawableGuid) -> Int): List<ArtMeshCellData> =
            map { source ->
                ArtMeshCellData.fromSource(source, getOrder(source.guid))
            }

        private fun templateIndex(guid: CDrawableGuid): Int {
            return templateGuids.indexOf(guid)
        }

        private fun destinationIndex(guid: CDrawableGuid): Int {
            return destinationGuids.indexOf(guid)
        }

        /**
         * Drops proposed pairs that the pair set already holds or reports as conflicting, so only
         * new mappings reach the caller and enable OK.
         */
        fun filterPairs(pairs: List<SimpleTemplatePair>): List<SimpleTemplatePair> =
            pairs.filterNot {
                key ->
                pairSet().hasPair(key) || pairSet().hasConflict(key)
            }

        companion object MappingDataCompanion {

            /**
             * Keeps only CArtMeshSource descendants of the root part, in the order
             * getAllDescendant returns them; that order defines partOrder.
             */
            fun CModelSource.collectArtMeshGuids(): List<CDrawableGuid> {
                val list = rootPart.getAllDescendant(false).filterIsInstance<CArtMeshSource>()
                return list.map { it.guid }
            }
        }
    }

    /**
     * Stores cells as a flat values list in row-major order behind CSimpleTableModel. Both columns
     * are typed ArtMeshCellData so the registered renderer and the comparators apply to them.
     */
    internal class TemplateMappingTableModel(
        tableValues: List<ArtMeshCellData>,
        private val isTemplate: (CDrawableGuid) -> Boolean,
        private val isDestination: (CDrawableGuid) -> Boolean
        ) : CSimpleTableModel(tableValues.toArrayList(), headers.map { it.name }.toArrayList(), headers.map { it.type }.toArrayList()) {
        init {
            // Destination cells are fixed; only the template column can be edited.
            setUnEditabledColumns(arrayOf(destinationColumnIndex))
        }

        override fun getValueAt(rowIndex: Int, columnIndex: Int): ArtMeshCellData? {
            // Any cell value that is not ArtMeshCellData reads back as null. The verifier records
            // such a cell as NoValue and the row filter hides its row.
            return super.getValueAt(rowIndex, columnIndex) as? ArtMeshCellData
        }

        // Values of any other type, including null, are ignored. With two columns, setting row 1,
        // column 0 writes index 0 + 1 * 2 = 2. Firing a full data change reaches the panel's
        // onTableChanged, which re-sorts.
        override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
            if (aValue !is ArtMeshCellData) return

            values[columnIndex + rowIndex * columnCount] = aValue
            fireTableDataChanged()
        }

        // region static membership
        companion object {
            private val templateHeaderName = Messages.instance.translate("CUBI-0218")
            private val destinationHeaderName = Messages.instance.translate("CUB3-3979")

            private val headers = arrayOf(
                Header(templateHeaderName, ArtMeshCellData::class.java),
                Header(destinationHeaderName, ArtMeshCellData::class.java))
        }
        // endregion


        private data class Header(val name: String, val type: Class<*>)


        // Looked up by translated header name on each access. With the current header order this
        // is 0, and destinationColumnIndex is 1.
        val templateColumnIndex: Int
            get() = headers.indexOfFirst { it.name == templateHeaderName }

        val destinationColumnIndex: Int
                get() = headers.indexOfFirst { it.name == destinationHeaderName }

        // Both columns sort by partOrder rather than by the displayed name.
        fun createRowSorter(): TableRowSorter<TemplateMappingTableModel> {
            return TableRowSorter(this).also {
                it.setComparator(templateColumnIndex, Comparator.comparing<ArtMeshCellData, Int>(ArtMeshCellData::partOrder))
                it.setComparator(destinationColumnIndex, Comparator.comparing<ArtMeshCellData, Int>(ArtMeshCellData::partOrder))
            }
        }

        private var lastVerifier: Verifier? = null

        // Builds a fresh Verifier on every call, so states from earlier checks never carry over.
        fun verify(): Boolean {
             val verifier = Verifier(this)
            return verifier.isValid().also {
                lastVerifier = verifier
            }
        }

        // Assigns each cell a CellStatus and reports valid only when every cell is Acceptable.
        // Templates are checked before destinations, and only destination GUIDs are checked for
        // duplicates, so one template may map to several destinations.
        private class Verifier(private val model: TemplateMappingTableModel) {
            private val states: HashMap<CellAddress, CellState> = hashMapOf()

            fun isValid(): Boolean {
                checkTemplates()
                checkDestinations()
                // An empty table leaves states empty, and all then returns true.
                return states.values.all { it.type == CellStatus.Acceptable }
            }

            private fun checkTemplates() {
                (0 until model.rowCount).forEach {
                    checkTemplate(it)
                }
            }

            private fun checkTemplate(rowIndex: Int) {
                val address = CellAddress(rowIndex, model.templateColumnIndex)
                val template = model.getValueAt(address.rowIndex, address.columnIndex)
                    ?: return setState(address, null, CellStatus.NoValue)

                if (!model.isTemplate(template.guid))
                    return setState(address, template, CellStatus.Invalid)

                setState(address, template, CellStatus.Acceptable)
            }

            private fun checkDestinations() {
                (0 until model.rowCount).forEach {
                    checkDestination(it)
                }
            }

            private fun checkDestination(rowIndex: Int) {
                val address = CellAddress(rowIndex, model.destinationColumnIndex)
                val destination = model.getValueAt(address.rowIndex, address.columnIndex)
                    ?: return setState(address, null, CellStatus.NoValue)

                if (!model.isDestination(destination.guid))
                    return setState(address, destination, CellStatus.Invalid)


                // Compares only against states already recorded in the destination column;
                // template entries share the map but have a different columnIndex.
                val sameColumnStates = states.entries
                    .filter { it.key.columnIndex == address.columnIndex }
                    .map { it.value }
                val duplicateState =
                    sameColumnStates.firstOrNull {
                        it.data != null && it.data.guid == destination.guid
                    }
                // For destinations A, B, A in rows 0 to 2, row 2 finds row 0's state. Rows 0 and 2
                // both become Duplicated, row 1 stays Acceptable, and verification fails.
                if (duplicateState != null) {
                    setState(duplicateState.address, duplicateState.data, CellStatus.Duplicated)
                    setState(address, destination, CellStatus.Duplicated)
                    return
                }

                setState(address, destination, CellStatus.Acceptable)
            }

            private fun setState(address: CellAddress, data: ArtMeshCellData?, status: CellStatus) {
                states[address] = CellState(address, data, status)
            }


            // region Classes

            private data class CellState(
                val address: CellAddress,
                val data: ArtMeshCellData?,
                val type: CellStatus
            )

            private data class CellAddress(val rowIndex: Int, val columnIndex: Int)

            private enum class CellStatus {
                NoValue, Invalid, Duplicated, Acceptable
            }
            // endregion
        }
    }

    /**
     * Shows a row only when both cells hold ArtMeshCellData and each cell matches its own filter
     * text; a blank filter text matches everything. A null identifier also hides the row.
     */
    internal class TemplateRowFilter(private val templateFilterText: String, private val destinationFilterText: String): RowFilter<TemplateMappingTableModel, Int>() {
        override fun include(entry: Entry<out TemplateMappingTableModel, out Int>): Boolean {
            val model = entry.model
            val rowIndex = entry.identifier ?: return false
            val templateValue = model.getValueAt(rowIndex, model.templateColumnIndex) ?: return false
            val modelValue = model.getValueAt(rowIndex, model.destinationColumnIndex) ?: return false

            val templateMatches = matches(templateFilterText, templateValue)
            val modelMatches = matches(destinationFilterText, modelValue)

            return templateMatches && modelMatches
        }

        companion object {
            fun matches(filterText: String, data: ArtMeshCellData): Boolean =
                filterText.isBlank() || data.matches(filterText)
        }
    }

// region ViewClasses

    internal class ArtMeshCellData private constructor(private val name: String, private val id: CDrawableId? = null, val guid: CDrawableGuid, private val icon: CIcon? = null, val partOrder: Int) {
        private val cellDataId = CellDataId()

        private fun idString(): String? = id?.idString

        override fun toString(): String {
            return name
        }

        /**
         * Equality uses only the name and the GUID, so the combo and the table treat cells built
         * from the same mesh as the same item.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is ArtMeshCellData) return false

            return name == other.name && guid == other.guid
        }

        fun matches(value: String): Boolean {
            // Case-sensitive substring test against the display name or the drawable ID string; a
            // cell without an ID is matched on its name alone.
            if (!name.contains(value) && id?.idString?.contains(value) != true)
                return false
            return true
        }

        // region static membership
        companion object ArtMeshCellDataFactory {
            /**
             * A single shared empty cell with partOrder -1 and no ID or icon, returned by every
             * call to empty().
             */
            private val empty = ArtMeshCellData(DrawableGuidConstants.Defaults.emptyName, guid = DrawableGuidConstants.Defaults.emptyGuid, partOrder = -1)

            fun fromSource(source: CArtMeshSource, order: Int): ArtMeshCellData =
                ArtMeshCellData(source.nameOrIdString, source.id, source.guid, source.icon16, order)


            fun empty(): ArtMeshCellData = empty

            /**
             * Sets the ID string as the tooltip on any Swing component and the cell's icon on
             * labels. A cell without an icon clears the label's icon, so a reused renderer does
             * not keep a previous row's icon.
             */
            fun decorate(component: Component, template: ArtMeshCellData) {
                if (component is JComponent) {
                    component.toolTipText = template.idString()
                }

                if (component is JLabel) {
                    component.icon = template.icon?.jIcon
                }
            }
        }
        // endregion


        private class CellDataId : Id("ArtMeshCellData" + counter++) {

            // region static membership
            companion object {
                private var counter = 0
                private const val prefix = "ArtMeshCellData"
            }
            // endregion
        }

    }

    /**
     * Keeps the combo disabled while it is being added, moved or removed in the component
     * hierarchy. After an add, a task queued with invokeLater re-enables it, and that task runs
     * after the events already waiting on the event queue.
     */
    private class ComboBoxAncestorListener : AncestorListener
    {
        override fun ancestorAdded(event: AncestorEvent?) {
            if (event == null) return
            disable(event)
            EventQueue.invokeLater { enable(event) }
        }

        override fun ancestorRemoved(event: AncestorEvent?) { disable(event) }

        override fun ancestorMoved(event: AncestorEvent?) { disable(event) }

        private fun enable(event: AncestorEvent?) {
            if (event == null) return
            event.component.isEnabled = true
        }

        private fun disable(event: AncestorEvent?) {
            if (event == null) return
            event.component.isEnabled = false
        }
    }

    /**
     * Draws the list entry through the default renderer, which uses the cell's toString name, then
     * adds the tooltip and icon through decorate.
     */
    private class ArtMeshListCellRenderer: DefaultListCellRenderer() {
        override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
            val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)

            if (value is ArtMeshCellData)
                ArtMeshCellData.decorate(component, value)

            return component
        }
    }

    /**
     * Table cells are drawn the same way as the combo entries, so both columns show the name, the
     * ID tooltip and the icon.
     */
    private class ArtMeshCellRenderer : DefaultTableCellRenderer() {

        override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
            val component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)

            if (value is ArtMeshCellData)
                ArtMeshCellData.decorate(component, value)

            return component
        }

    }

    private class ComboBoxCellEditor<T>  constructor(private val combo: JComboBox<T>): DefaultCellEditor(combo)
    {
        /**
         * Preselects the cell's current value in the combo before the default editor shows it; a
         * null value leaves the previous selection in place.
         */
        override fun getTableCellEditorComponent(table: JTable?, value: Any?, isSelected: Boolean, row: Int, column: Int): Component {
            if (value != null) {

                val item: T = value as T

                combo.selectedItem = item
            }

            return super.getTableCellEditorComponent(table, value, isSelected, row, column)
        }
    }
    // endregion



}
