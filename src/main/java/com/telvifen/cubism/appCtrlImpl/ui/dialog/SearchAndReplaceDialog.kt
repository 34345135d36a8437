/*
 * Searches the current model's objects and parameters for a text and renames the matches. The
 * dialog is built once, on the first call to show. Each call to show first stores the pack, then
 * builds or reuses the dialog, then searches. refreshSearch is the single path that recomputes
 * hits, redraws the table and, when the check box is on, selects the matches in the editor. It
 * runs on show, on every edit of the search field and after Replace All. The hits list is shared
 * state: the table model, replaceAll and the selection step all read it.
 */
package com.telvifen.cubism.appCtrlImpl.ui.dialog

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingSelector_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.core.ICopyable
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.window.CWindow
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.UUConfig
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.AbstractTableModel

/**
 * 検索と置換: finds the objects and parameters of the current model whose name or id contains a
 * text (of the kinds turned on), lists them with their parent part, and replaces the text in their
 * names. The objects found can be selected in the editor, replacing or adding to the selection.
 */
class SearchAndReplaceDialog {

    /** The kinds of things searched. */
    enum class SearchType(val label: String) {
        /**
         * The label is what the Type column shows and the text of the kind's toggle button.
         */
        PART("Part"), DEFORMER("Deformer"), DRAWABLE("ArtMesh"), AFFECTER("Glue"), ALIAS("Alias"), PARAMETER("Parameter")
    }

    /** A button turning the search of one kind on or off. */
    class TypeToggleButton(val type: SearchType) {
        private val button = StateButton(type.label)

        fun getButton(): StateButton = button
    }

    /** A button that is on or off; [changeState] switches it. */
    class StateButton(text: String) : CButton(text) {
        /**
         * Starts true, so every kind is searched until its button is switched off; changeState
         * keeps jButton's selected look equal to this flag.
         */
        var isOn = true
            private set

        init {
            jButton.isSelected = isOn
        }

        fun changeState() {
            isOn = !isOn
            jButton.isSelected = isOn
        }
    }

    /** A row of the result: the object or parameter, its kind and its parent's name. */
    private class Hit(val type: SearchType, val target: Any, val parent: String) {
        /**
         * A controllable source is read and renamed through localName; any other target is cast to
         * CParameterSource and uses name.
         */
        var name: String
            get() = (target as? ACParameterControllableSource)?.localName ?: (target as CParameterSource).name
            set(v) {
                if (target is ACParameterControllableSource) target.localName = v else (target as CParameterSource).name = v
            }

        /**
         * Read the same way as name, from the object's id or the parameter's id.
         */
        val id: String
            get() = (target as? ACParameterControllableSource)?.id?.idString ?: (target as CParameterSource).id.idString
    }

    /**
     * Null until the first show; after that the same dialog is reused, so its fields, toggles and
     * column widths persist between openings.
     */
    private var dialog: JDialog? = null
    /**
     * Replaced on every show, so searching and renaming always act on the pack passed last.
     */
    private var pack: CECompletePack? = null
    private val searchField = JTextField(20)
    private val replaceField = JTextField(20)
    private val toggles = SearchType.entries.map { TypeToggleButton(it) }
    private val selectCheck = CCheckBox(Messages.identity("Select in the editor"))
    private val replaceSelection = JRadioButton(Messages.identity("New selection"), true)
    private val addSelection = JRadioButton(Messages.identity("Add to selection"))
    /**
     * Replaced wholesale by refreshSearch; the table model reads it row by row.
     */
    private var hits: List<Hit> = emptyList()

    /**
     * The column order is Type, Parent, Name, ID, matching the index constants of the companion;
     * any index other than 0 to 2 shows the id.
     */
    private val model = object : AbstractTableModel() {
        override fun getRowCount(): Int = hits.size
        override fun getColumnCount(): Int = 4
        override fun getColumnName(column: Int): String = arrayOf("Type", "Parent", "Name", "ID")[column]
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            val h = hits[rowIndex]
            return when (columnIndex) {
                typeColumnIndex -> h.type.label
                parentColumnIndex -> h.parent
                nameColumnIndex -> h.name
                else -> h.id
            }
        }
    }

    private val table = JTable(model)

    /** Shows the dialog (modeless) over [owner] for the model of [pack]'s current document. */
    fun show(owner: CWindow, pack: CECompletePack) {
        // Set before refreshSearch so the search reads the document current at this call.
        this.pack = pack
        val d = dialog ?: build(owner).also { dialog = it }
        // Searches again on every show, because the model may have changed while the dialog was
        // hidden.
        refreshSearch(this)
        d.isVisible = true
        d.toFront()
    }

    private fun build(owner: CWindow): JDialog {
        val d = JDialog(owner.jWindow, Messages.identity("Search and Replace"))
        val fields = JPanel(GridLayout(2, 2, 6, 4))
        fields.add(JLabel(Messages.identity("Search")))
        fields.add(searchField)
        fields.add(JLabel(Messages.identity("Replace")))
        fields.add(replaceField)
        // Every insertion or removal in the search field re-runs the whole search immediately.
        searchField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = refreshSearch(this@SearchAndReplaceDialog)
            override fun removeUpdate(e: DocumentEvent) = refreshSearch(this@SearchAndReplaceDialog)
            override fun changedUpdate(e: DocumentEvent) = refreshSearch(this@SearchAndReplaceDialog)
        })
        val types = JPanel(FlowLayout(FlowLayout.LEFT))
        for (t in toggles) {
            t.getButton().addOnAction(ChangeStateListener(t, this))
            types.add(t.getButton().jComponent)
        }
        val group = ButtonGroup()
        group.add(replaceSelection)
        group.add(addSelection)
        // Does nothing while no pack has been given; otherwise the listener is made with the
        // current pack each time the box is used.
        selectCheck.addOnAction { pack?.let { p -> CheckBoxToggleListener(selectCheck, this, p).invoke(it) } }
        // The radios start disabled.
        setSelectionRadiosEnabled(this, false)
        val replace = JButton(Messages.identity("Replace All"))
        replace.addActionListener { replaceAll() }
        val bottom = JPanel(FlowLayout(FlowLayout.LEFT))
        bottom.add(selectCheck.jComponent)
        bottom.add(replaceSelection)
        bottom.add(addSelection)
        bottom.add(replace)
        val north = JPanel(BorderLayout())
        north.add(fields, BorderLayout.NORTH)
        north.add(types, BorderLayout.SOUTH)
        d.contentPane.add(north, BorderLayout.NORTH)
        d.contentPane.add(JScrollPane(table), BorderLayout.CENTER)
        d.contentPane.add(bottom, BorderLayout.SOUTH)
        // Default widths in column order. A width stored under the key replaces its default only
        // when the stored value is an Int; for example, a missing entry keeps 80 for Type.
        val widths = listOf(typeColumnWidthKey to 80, parentColumnWidthKey to 120, nameColumnWidthKey to 160, idColumnWidthKey to 160)
        widths.forEachIndexed { i, (key, width) -> table.columnModel.getColumn(i).preferredWidth = UUConfig.get<Any?>(key, width) as? Int ?: width }
        table.columnModel.addColumnModelListener(ColumnWidthSaver(table))
        d.setSize(640, 480)
        d.setLocationRelativeTo(owner.jWindow)
        return d
    }

    /**
     * Null when the current document is not a modeling document; the search then finds nothing.
     */
    private fun modelSource(): CModelSource? = (pack?.currentDoc as? CModelingDocument)?.modelSource

    private fun search(): List<Hit> {
        val source = modelSource() ?: return emptyList()
        val text = searchField.text
        // An empty search text gives no hits rather than every object.
        if (text.isEmpty()) return emptyList()
        val on = toggles.filter { it.getButton().isOn }.map { it.type }.toSet()
        val objects = source.allObjectMap
        // The parent's localName, looked up by parentGuid in allObjectMap; empty when there is no
        // parent guid or the map has no such object.
        fun parentOf(o: ACParameterControllableSource): String = o.parentGuid?.let { objects[it]?.localName } ?: ""
        val candidates = ArrayList<Hit>()
        if (SearchType.PART in on) source.allParts.forEach { candidates.add(Hit(SearchType.PART, it, parentOf(it))) }
        if (SearchType.DEFORMER in on) source.allDeformers.forEach { candidates.add(Hit(SearchType.DEFORMER, it, parentOf(it))) }
        if (SearchType.DRAWABLE in on) source.allDrawables.forEach { candidates.add(Hit(SearchType.DRAWABLE, it, parentOf(it))) }
        if (SearchType.AFFECTER in on) source.allAffecters.forEach { candidates.add(Hit(SearchType.AFFECTER, it, parentOf(it))) }
        if (SearchType.ALIAS in on) source.allAliases.forEach { candidates.add(Hit(SearchType.ALIAS, it, parentOf(it))) }
        // Parameters get an empty Parent column.
        if (SearchType.PARAMETER in on) source.allParameters.forEach { candidates.add(Hit(SearchType.PARAMETER, it, "")) }
        // Matches case-insensitively in either name or id. For example, "arm" finds a part named
        // "ArmL" and also one whose id contains "arm".
        return candidates.filter { it.name.contains(text, ignoreCase = true) || it.id.contains(text, ignoreCase = true) }
    }

    /** Replaces the search text in the names of every object found, as one undoable edit. */
    private fun replaceAll() {
        val text = searchField.text
        val editMode = pack?.currentEditMode ?: return
        // Only hits whose name contains the text are renamed, so hits matched only by their id are
        // left alone. The list is the one from the last refresh.
        val found = hits.filter { it.name.contains(text, ignoreCase = true) }
        if (text.isEmpty() || found.isEmpty()) return
        // Every rename between beginEdit and endEditDefault forms one undoable edit.
        val undo = editMode.beginEdit(Messages.identity("Search and Replace"))
        for (h in found) {
            (h.target as? ICopyable)?.let { undo += SimpleUndo("rename", it) }
            // Replaces every occurrence, ignoring case. For example, "ArmL_arm" with "arm"
            // replaced by "leg" becomes "legL_leg".
            h.name = h.name.replace(text, replaceField.text, ignoreCase = true)
        }
        editMode.endEditDefault()
        // The palettes, inspector and canvas are refreshed so the new names show everywhere.
        pack?.let {
            it.updatePartPalette(true)
            it.updateDeformerPalette(true)
            it.updateInspector()
            it.repaintCanvas()
        }
        // Renamed objects that no longer contain the text drop out of the list.
        refreshSearch(this)
    }

    companion object {
        const val typeColumnWidthKey = "SearchAndReplaceDialog.typeColumnWidth"
        const val parentColumnWidthKey = "SearchAndReplaceDialog.parentColumnWidth"
        const val nameColumnWidthKey = "SearchAndReplaceDialog.nameColumnWidth"
        const val idColumnWidthKey = "SearchAndReplaceDialog.idColumnWidth"
        /**
         * These indices must stay in step with the header array and the widths list in build.
         */
        const val typeColumnIndex = 0
        const val parentColumnIndex = 1
        const val nameColumnIndex = 2
        const val idColumnIndex = 3

        /** Searches again and shows the result (and selects it when selecting is on). */
        fun refreshSearch(dialog: SearchAndReplaceDialog) {
            dialog.hits = dialog.search()
            // The whole table is reread, because hits was replaced and not edited in place.
            dialog.model.fireTableDataChanged()
            dialog.pack?.let { applyRadioSelectionIfChecked(dialog, it, dialog.selectCheck.isSelected) }
        }

        /** The radios choosing how the editor's selection changes follow the check box. */
        fun setSelectionRadiosEnabled(dialog: SearchAndReplaceDialog, enabled: Boolean) {
            dialog.replaceSelection.isEnabled = enabled
            dialog.addSelection.isEnabled = enabled
        }

        /** When [checked], selects the objects found in the editor of [pack] as the radios say. */
        fun applyRadioSelectionIfChecked(dialog: SearchAndReplaceDialog, pack: CECompletePack, checked: Boolean) {
            // When the box is unchecked, the editor's selection is left untouched.
            if (!checked) return
            // Selection happens only when the current edit mode's selector is a
            // CModelingSelector_Main.
            val selector = pack.currentEditMode?.selector as? CModelingSelector_Main ?: return
            // "New selection" clears the selection first; "Add to selection" keeps what was
            // already selected.
            if (dialog.replaceSelection.isSelected) selector.clearSelection()
            // Only targets that are controllable sources are selected; other hits are skipped.
            for (h in dialog.hits) (h.target as? ACParameterControllableSource)?.let { selector.addSelected(it) }
            pack.updateInspector()
            pack.repaintCanvas()
        }
    }
}
