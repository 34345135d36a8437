/*
 * Edits the keyboard shortcuts of the application's commands in a modal window, and applies them
 * to the controller's settings on OK or on a confirmed close. The outer class keeps the controller
 * and the dirty and pendingRefresh flags. Its inner ShortcutWindow builds the rows once the first
 * group is selected. It keeps one row list per command set, plus a combined list that a search
 * filters. Command rows show two shortcut slots read through bindingFor from bindingTable. Clicks
 * go through selectSlot and editEntry, which settle shared shortcuts and set dirty. The members
 * near the end expose this state to handler classes.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.SearchOptions.SearchField
import com.telvifen.cubism.CommandCategory
import com.telvifen.cubism.CommandNode
import com.telvifen.cubism.CommandSet
import com.telvifen.cubism.DeformerInfo
import com.telvifen.cubism.FileFilters
import com.telvifen.cubism.GroupInfo
import com.telvifen.cubism.ItemInfo
import com.telvifen.cubism.ItemSet
import com.telvifen.cubism.ModelGroup
import com.telvifen.cubism.ShortcutRegistry
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.IconResource
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CPoint
import com.telvifen.type.CRect
import com.telvifen.type.CSize
import com.telvifen.type.setAll
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.border.CTitledBorder
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.CVExpandElement
import com.telvifen.ui.container.ExpandElementList
import com.telvifen.ui.container.layout.Priority
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CComboBox2
import com.telvifen.ui.control.CDlgButton
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CFileDialog
import com.telvifen.ui.window.ModalDialog
import com.telvifen.ui.window.WindowOwner
import com.telvifen.util.DialogResult
import com.telvifen.util.PlatformInfo
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLog
import app.text.Messages
import java.awt.Frame
import java.awt.Insets
import java.awt.Rectangle
import java.awt.event.InputMethodEvent
import java.awt.event.InputMethodListener
import java.util.Locale
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.LineBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.DefaultHighlighter
import jp.lanlanex.io.FileChooserUtil
import jp.lanlanex.io.ImageFileFilter
import jp.lanlanex.ui.layout.ListLayout
import jp.lanlanex.util.SwingUtil
import kotlin.math.max

/**
 * A dialog that allows the user to edit application shortcuts.
 */
class ShortcutSettingDialog(controller: ShortcutSettingDialogController) {

    /**
     * Source of the bindings being edited, the settings they are applied to, and the import,
     * export, reload and default operations; only this class can reassign it.
     */
    var controller: ShortcutSettingDialogController = controller
        private set

    /**
     * shortcut data
     */
    private val registry: ShortcutRegistry = ShortcutRegistry

    /**
     * Whether there are edits that have not been applied yet.
     */
    private var dirty = false

    /**
     * Whether the controller has to reload when the edits are applied.
     */
    private var pendingRefresh = false

    /**
     * Shows this dialog.
     * @param owner Owner frame of this dialog
     * @return whether the edits were applied
     */
    fun showDialog(owner: Frame?): Boolean {
        // Set by the OK action or by a Yes answer on close; both lambdas capture it, and it is
        // read once show returns.
        var updated = false
        val dialog = ShortcutWindow()
        // OK applies the edits without asking, even when dirty is false.
        dialog.setOnOk {
            reloadEntries()
            updated = true
        }
        // Decides whether the window may close. With no unapplied edits it closes at once.
        // Otherwise Yes applies them and closes, No closes without applying, and Cancel returns
        // false to keep the window open.
        dialog.setCloseCondition {
            if (dirty) {
                val result = UUOption.askYesNoCancelOnFrame(Messages.translate("CUB3-3128"))
                when (result) {
                    DialogResult.YES -> {
                        reloadEntries()
                        updated = true
                    }

                    DialogResult.CANCEL -> {
                        return@setCloseCondition false
                    }

                    else -> {
                        // do nothing
                    }
                }
            }
            true
        }
        dialog.show(
            owner,
            CSize(dialogWidth, 700),
            BoundsKeyManager.Key.CShortcutSettingDialog
        )
        // True only when the edits were applied through OK or through the Yes answer.
        return updated
    }

    /**
     * Applies the edited bindings to the settings.
     */
    private fun reloadEntries() {
        // pendingRefresh is set only by onRestoreDefaults, so controller.reload runs before the
        // bindings are applied only after a restore of the defaults.
        if (pendingRefresh) {
            controller.reload()
        }
        // Copies the edited bindings into the settings and then saves the bindings; onClearAll
        // makes the same two calls in the reverse order.
        controller.settings.apply(controller.bindings)
        controller.bindings.save()
    }

    /**
     * The modal window itself; as an inner class it reads and sets the outer controller, dirty and
     * pendingRefresh directly.
     */
    inner class ShortcutWindow : ModalDialog(
        Messages.translate("CORE-0015")
    ) {

        /**
         * Filled from controller.bindings.getTable() on the first group selection, or by
         * setBindings. bindingFor and the row builders read it, so it must be set before
         * buildRowModels runs.
         */
        private lateinit var bindingTable: ShortcutConfig.BindingTable

        /**
         * Group chosen in the combo; a search empties the combos, but this field keeps the value
         * so applyFilter and reloadView can put it back.
         */
        private lateinit var selectedGroup: CommandCategory

        /**
         * Command set whose row list applyFilter shows; kept while a search empties the combo.
         */
        private lateinit var selectedCommandSet: CommandSet

        /**
         * Panel that displays grouped shortcuts.
         * The update process is done by replacing the contents.
         */
        private val panel = CSimplePane()

        /**
         * Rows currently shown in [panel].
         */
        private var rowPanel = ExpandElementList()

        /**
         * List of row elements for each command set.
         */
        private val rowModelsByGroup = HashMap<CommandSet, ExpandElementList>()

        /**
         * List of row elements for all command sets.
         */
        private val unfilteredModel = ExpandElementList()

        private val scrollPane = CScrollPane(panel)

        /**
         * Its action opens editEntry for the selected slot of the selected row.
         */
        private val clearNameButton = CDlgButton(
            Messages.translate("CUB3-3129")
        )

        /**
         * Its action shows the second shortcut line of the selected row.
         */
        private val clearKeyButton: CButton = CButton(Messages.translate("CUB3-3130"))

        /**
         * Its action removes the shortcut held in the selected slot.
         */
        private val exportButton: CButton = CButton(Messages.translate("CORE-0005"))

        private val importButton = CDlgButton(Messages.translate("CORE-0014"))

        private val restoreDefaultsButton: CDlgButton = CDlgButton(Messages.translate("CORE-0013"))

        private val clearAllButton: CButton = CButton(Messages.translate("CUB3-3131"))

        private val clearSearchButton = CButton(Messages.translate("CUBI-0195"))

        private val sourceFilter = CComboBox2<GroupInfo>()

        /**
         * One-shot flag: when set, the next scroll bar adjustment is swallowed instead of reaching
         * onViewportChanged, and the flag resets.
         */
        private var ignoreScrollEvent = false

        private val groupCombo = CComboBox<CommandCategory>()

        private val subGroupCombo = CComboBox<CommandSet>()

        private val iconLabel = CLabel()

        private val searchFieldCombo =
            CComboBox<SearchField>()

        private val searchField = CTextField()

        private val clearFilterIcon = CIconButton(clearIcon)

        /**
         * On macOS, true while an input method is composing text that has not been committed yet.
         */
        private var fieldSyncing = false

        /**
         * Set when the document changed during composition, so the search runs once the
         * composition ends. The JVM names avoid a clash with the setSuppressFieldSync function
         * below.
         */
        var suppressFieldSync = false
            @JvmName("suppressFieldSyncValue") get
            @JvmName("setSuppressFieldSyncValue") set

        /**
         * Terms of the current search, used to highlight titles and shortcut fields; applyFilter
         * empties it, so no highlight is drawn outside a search.
         */
        private val searchTerms = ArrayList<String>()

        /**
         * Command keys and binding ids that match the current search; a command row is shown
         * during a search only when its command key is listed here.
         */
        private val enabledNames = ArrayList<String>()

        /**
         * Names of the group and deformer nodes that match a name search; their rows are shown
         * together with all their descendants.
         */
        private val enabledKeys = ArrayList<String>()

        /**
         * True when no row with children is expanded; the toggle button expands every row while
         * this is true and collapses them otherwise.
         */
        private var allCollapsed = true

        private val toggleExpandButton = CIconButton(expandIcon)

        /**
         * Area below the list that shows details of the selection.
         */
        private val detailBox = CVBox()

        /**
         * Rows with a selected slot. markSelected is called only from selectSlot, after
         * clearSelection, so the list holds at most one row.
         */
        private val selectedBindings = mutableListOf<CommandRow>()

        /**
         * Chooser filter for the export, assigned in the init block after buildUi, which does not
         * read it.
         */
        private val fileFilters: Array<ImageFileFilter>

        init {
            buildUi()
            fileFilters = arrayOf(
                ImageFileFilter(
                    ".xml",
                    Messages.translate("CORE-0020")
                )
            )
        }

        /**
         * Swaps the shown model and rebuilds the panel; the models are reused, so rows keep their
         * expansion and line state between switches.
         */
        private fun setRows(model: ExpandElementList) {
            rowPanel = model
            rebuildRows()
        }

        /**
         * Rows of the list currently shown.
         */
        @Suppress("UNCHECKED_CAST")
        private val rows: List<ShortcutRow>
            get() = rowPanel.getElements()!! as List<ShortcutRow>

        /**
         * Builds the UI for this dialog.
         */
        private fun buildUi() {
            // Loads the current settings into the editable bindings before any row reads them.
            controller.bindings.apply(controller.settings)
            val groups = registry.getGroups()
            groupCombo.model = CComboBox.ItemModel(groups)
            groupCombo.setPrefHeight(24)
            subGroupCombo.setPrefHeight(24)
            val searchIconWidth = searchIcon.iconWidth
            val searchIconHeight = searchIcon.iconHeight
            val clearIconWidth = clearIcon.iconWidth
            val clearIconHeight = clearIcon.iconHeight
            // The field is 150 pixels plus both icon widths; for example, a 20-pixel search icon
            // and a 16-pixel clear icon give 186.
            val fieldWidth = 150 + searchIconWidth + clearIconWidth
            val fieldHeight = 24
            val textInsets = searchField.jTextField.margin
            iconLabel.icon = searchIcon
            iconLabel.prefSize = CSize(searchIconWidth, searchIconHeight)
            // Places the search icon inside the text field at its left margin, centred vertically
            // within the 24-pixel field height.
            iconLabel.setRect(
                CRect(
                    textInsets.left,
                    (fieldHeight - searchIconHeight) / 2,
                    searchIconWidth,
                    searchIconHeight
                )
            )
            clearFilterIcon.prefSize = CSize(clearIconWidth, clearIconHeight)
            // Places the clear icon 4 pixels from the field's right edge; with the widths above it
            // sits at x = 186 - 16 - 4 = 166.
            clearFilterIcon.setRect(
                CRect(
                    fieldWidth - clearIconWidth - 4,
                    (fieldHeight - clearIconHeight) / 2,
                    clearIconWidth,
                    clearIconHeight
                )
            )
            searchField.prefSize = CSize(fieldWidth, fieldHeight)
            // The inner empty border widens the text margins by the icon widths, plus 4 on the
            // right, so typed text does not run under the two icons.
            searchField.jTextField.border = CompoundBorder(
                LineBorder(borderColor.toColor(), 1),
                EmptyBorder(
                    Insets(
                        textInsets.top,
                        textInsets.left + searchIconWidth,
                        textInsets.bottom,
                        textInsets.right + clearIconWidth + 4
                    )
                )
            )
            // The icons become children of the text field itself, which is why their bounds are
            // set by hand above.
            searchField.jTextField.add(iconLabel.jLabel)
            searchField.jTextField.add(clearFilterIcon.jButton)
            searchFieldCombo.model = CComboBox.ItemModel(SearchField.values().toList())
            searchFieldCombo.prefSize = CSize(searchFieldCombo.prefWidth, 24)
            searchFieldCombo.selectedItem = SearchField.NAME
            // Clearing the text fires the text listeners, which fall back to applyFilter on blank
            // text.
            clearFilterIcon.addOnAction { searchField.text = "" }
            scrollPane.scrollBarWidth = 17
            val verticalScrollBar = scrollPane.jScrollPane.verticalScrollBar
            // Page and arrow scrolling move by 100 and 60 pixels.
            verticalScrollBar.blockIncrement = 100
            verticalScrollBar.unitIncrement = 60
            scrollPane.jScrollPane.verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
            scrollPane.jScrollPane.horizontalScrollBarPolicy =
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            val listLayout = ListLayout()
            listLayout.setHorizontalGap(0)
            listLayout.setVerticalGap(0)
            // ListLayout stacks the rows' view with no horizontal or vertical gaps.
            panel.jPanel.layout = listLayout
            detailBox.apply {
                // The detail area is the dialog width less the two 20-pixel side gaps; for
                // example, 950 - 40 = 910 outside macOS.
                setPrefSize(CSize(dialogWidth - DETAIL_LABEL_GAP * 2, 75))
                setBorder(CEmptyBorder(0, DETAIL_LABEL_GAP, 0, DETAIL_LABEL_GAP))
                +CLabel(placeholderText)
            }
            clearNameButton.jButton.isFocusPainted = false
            // These buttons do not take focus, so clicking them leaves focus where the list or the
            // search field put it.
            clearKeyButton.jButton.isFocusable = false
            exportButton.jButton.isFocusable = false
            importButton.jButton.isFocusable = false
            restoreDefaultsButton.jButton.isFocusable = false
            clearAllButton.jButton.isFocusable = false
            clearSearchButton.jButton.isFocusable = false
            // The first selection loads bindingTable and builds every row model, once. Each
            // selection then fills subGroupCombo with the group's sets and picks the first one,
            // which leads to applyFilter through the listener below.
            groupCombo.setOnSelected { group ->
                if (group == null) return@setOnSelected
                selectedGroup = group
                if (rowModelsByGroup.isEmpty()) {
                    bindingTable = controller.bindings.getTable()
                    buildRowModels()
                }
                subGroupCombo.model = CComboBox.ItemModel(group.getCommandSets().toList())
                resetSubGroupSelection()
            }
            // A null selection comes from a search emptying the combo, and it is ignored.
            subGroupCombo.setOnSelected { commandSet ->
                if (commandSet == null) return@setOnSelected
                selectedCommandSet = commandSet
                applyFilter()
            }
            // Runs after the groupCombo listener is registered, so this first selection goes
            // through it and builds the rows.
            resetGroupSelection()
            // Changing the search mode runs the search again with the same text.
            searchFieldCombo.setOnSelected { updateEntries() }
            // On macOS the search waits for input method composition to finish; elsewhere every
            // text change searches at once.
            if (PlatformInfo.isMac()) {
                // While an input method is composing text, the search waits for the committed text.
                searchField.jTextField.document.addDocumentListener(object : DocumentListener {
                    // A document change during composition only sets suppressFieldSync; outside
                    // composition it searches at once. The three callbacks behave alike.
                    override fun insertUpdate(e: DocumentEvent) {
                        if (fieldSyncing) {
                            suppressFieldSync = true
                        } else {
                            updateEntries()
                        }
                    }

                    override fun removeUpdate(e: DocumentEvent) {
                        if (fieldSyncing) {
                            suppressFieldSync = true
                        } else {
                            updateEntries()
                        }
                    }

                    override fun changedUpdate(e: DocumentEvent) {
                        if (fieldSyncing) {
                            suppressFieldSync = true
                        } else {
                            updateEntries()
                        }
                    }
                })
                searchField.jTextField.addInputMethodListener(object : InputMethodListener {
                    override fun inputMethodTextChanged(e: InputMethodEvent) {
                        // Composition counts as active while the event carries text and none of it
                        // is committed; the commit of a phrase gives a count above zero, which
                        // ends it.
                        fieldSyncing = e.text != null && e.committedCharacterCount == 0
                        // When composition ends after deferred changes, the search runs once and
                        // the flag resets.
                        if (!fieldSyncing && suppressFieldSync) {
                            suppressFieldSync = false
                            updateEntries()
                        }
                    }

                    override fun caretPositionChanged(e: InputMethodEvent) {}
                })
            } else {
                searchField.setOnTextChanged { updateEntries() }
            }
            // Enter in the search field does nothing extra; the search follows the text changes.
            searchField.setOnAction { }
            // Expands every row when all are collapsed, otherwise collapses every row, then
            // refreshes the toggle's icon.
            toggleExpandButton.addOnAction {
                rowPanel.setAllExpanded(allCollapsed)
                updateExpandToggle()
            }
            // Clicking the list area moves focus to the row panel.
            scrollPane.setOnMousePressed { panel.requestFocus() }
            // The adjustment that follows a scroll made by code is swallowed once through
            // ignoreScrollEvent.
            verticalScrollBar.addAdjustmentListener {
                if (!ignoreScrollEvent) {
                    onViewportChanged()
                } else {
                    ignoreScrollEvent = false
                }
            }
            // Scrolls to the row that stores the chosen item and marks the resulting adjustment to
            // be ignored; if no row in the shown list stores it, nothing happens.
            sourceFilter.setOnSelected { folder ->
                val row = rowPanel.findElement { it.getStored() == folder } ?: return@setOnSelected
                ignoreScrollEvent = true
                val header = row.getHeader().jComponent
                header.scrollRectToVisible(Rectangle(0, 0, header.width, header.height))
            }
            // Needs a selected command row with a selected slot; it then opens the shortcut input
            // for that slot.
            clearNameButton.addOnAction {
                val row = selectedBindings.firstOrNull() ?: return@addOnAction
                val command = row.getStored() as? ItemInfo ?: return@addOnAction
                val slot = row.selectedSlot ?: return@addOnAction
                editEntry(bindingFor(command), row, slot)
            }
            // updateButtonStates enables this only while the selected row shows a single line.
            clearKeyButton.addOnAction {
                val row = selectedBindings.firstOrNull() ?: return@addOnAction
                row.prepareKeySlot()
                updateButtonStates()
            }
            // Slot 1 removes the first shortcut and moves the second one into its place; slot 2
            // removes only the second. Warnings are refreshed because other rows may no longer
            // share the removed shortcut.
            exportButton.addOnAction {
                val row = selectedBindings.firstOrNull() ?: return@addOnAction
                val command = row.getStored() as? ItemInfo ?: return@addOnAction
                when (row.selectedSlot) {
                    1 -> row.removeFirstShortcut(command.getKey())
                    2 -> row.removeKeyLine(command.getKey())
                }
                clearSelection()
                updateWarnings()
            }
            // Each of these buttons hands its action to a handler object constructed with this
            // window.
            importButton.addOnAction(OnClearSelection(this))
            restoreDefaultsButton.addOnAction(OnCollapseAll(this))
            clearAllButton.addOnAction(OnExpandAll(this))
            clearSearchButton.addOnAction(OnMoveUp(this))
            val toolButtons = CVBox()
            toolButtons.apply {
                setBorder(CEmptyBorder(CInsets(5)))
                +importButton
                +CSpacer(0, 5)
                +restoreDefaultsButton
                +CSpacer(0, 20)
                +clearAllButton
                +CSpacer(0, 20)
                +clearSearchButton
                // Repaints of the tool column go to a handler that receives both this window and
                // the outer dialog.
                setOnRepaint(OnStateChanged(this@ShortcutWindow, this@ShortcutSettingDialog))
            }
            val filters = CHBox()
            filters.apply {
                +searchFieldCombo
                +searchField
                // On each repaint of the filter row, the clear icon is shown only while the search
                // text is non-empty.
                setOnRepaint { clearFilterIcon.setVisible(searchField.text.isNotEmpty()) }
            }
            val header = CHBox()
            header.apply {
                setBorder(CEmptyBorder(0, 0, 3, 0))
                toggleExpandButton.prefSize = CSize(expandIcon.iconWidth, expandIcon.iconHeight)
                +toggleExpandButton
                val headerSpacer = CSpacer()
                // The growing spacer pushes the search controls to the right edge of the header.
                setHgrow(headerSpacer, Priority.ALWAYS)
                +headerSpacer
                +filters
            }
            val listPane = CBorderPane(scrollPane, header)
            listPane.setBorder(CEmptyBorder(5, 10, 10, 10))
            val groupLabel = CLabel(
                Messages.translate("CUB3-3132")
            )
            val commandSetLabel = CLabel(
                Messages.translate("CUB3-3133")
            )
            // Both label and combo rows use the larger preferred widths, so the two rows line up.
            val labelWidth = max(groupLabel.prefWidth, commandSetLabel.prefWidth)
            val comboWidth = max(groupCombo.prefWidth, subGroupCombo.prefWidth)
            val groupRow = CHBox()
            groupRow.apply {
                groupLabel.prefWidth = labelWidth
                +groupLabel
                groupCombo.prefWidth = comboWidth
                +groupCombo
            }
            val commandSetRow = CHBox()
            commandSetRow.apply {
                commandSetLabel.prefWidth = labelWidth
                +commandSetLabel
                subGroupCombo.prefWidth = comboWidth
                +subGroupCombo
            }
            val filterColumn = CVBox()
            filterColumn.apply {
                +groupRow
                +commandSetRow
            }
            val selection = CHBox()
            selection.apply {
                setBorder(CEmptyBorder(10, 10, 0, 10))
                +filterColumn
            }
            val actionButtons = CVBox()
            actionButtons.apply {
                setBorder(CEmptyBorder(5, 0, 0, 10))
                +clearNameButton
                +CSpacer(0, 5)
                +clearKeyButton
                +CSpacer(0, 5)
                +exportButton
            }
            // Sets the buttons' initial state; nothing is selected yet, so all three row buttons
            // start disabled.
            updateButtonStates()
            // Combos go on top, the list in the centre and the row buttons on the right, inside a
            // titled border; the tool buttons sit right of that, and the detail box at the bottom.
            val editor = CBorderPane(listPane, selection, right = actionButtons)
            editor.setBorder(
                CTitledBorder(
                    Messages.translate("CORE-0016")
                )
            )
            val editorPane = CBorderPane(editor, right = toolButtons)
            editorPane.setBorder(CEmptyBorder(CInsets(10)))
            val container = CBorderPane(editorPane, bottom = detailBox)
            // Clicking empty space in the window gives focus to the list.
            container.setOnMousePressed { scrollPane.requestFocus() }
            setContent(container)
        }

        private fun resetGroupSelection() {
            groupCombo.jComboBox.selectedIndex = 0
        }

        fun resetSubGroupSelection() {
            subGroupCombo.jComboBox.selectedIndex = 0
        }

        /**
         * Matches each command row's second line to its binding and refreshes the warnings. It
         * then puts the model's view into the panel, replacing the previous one.
         */
        private fun rebuildRows() {
            for (row in rows) {
                if (row is CommandRow) row.syncKeyLine()
            }
            updateWarnings()
            panel.removeAll()
            panel.add(rowPanel.getView())
            panel.revalidate()
            updateExpandToggle()
        }

        /**
         * Shows the rows of the selected command set without a search filter.
         */
        fun applyFilter() {
            // A command set with no built model shows an empty list.
            val model = rowModelsByGroup[selectedCommandSet] ?: ExpandElementList()
            setRows(model)
            // After a search both combos are empty and disabled; they get back the remembered
            // group and command set.
            if (groupCombo.selectedItem == null) {
                groupCombo.selectedItem = selectedGroup
                groupCombo.setEnabled(true)
            }
            if (subGroupCombo.selectedItem == null) {
                subGroupCombo.selectedItem = selectedCommandSet
                subGroupCombo.setEnabled(true)
            }
            // Undoes any hiding that applySearchVisibility left on these rows.
            for (row in rows) {
                row.setShown(true)
            }
            rowPanel.refreshAll()
            rowPanel.revalidate()
            // Scrolls back to the top for the new content.
            scrollPane.viewport.viewPosition = CPoint(0, 0)
            onViewportChanged()
            // Clearing non-blank text fires the text listeners, which may call back here with
            // blank text; this check keeps that from repeating.
            if (searchField.text.isNotBlank()) {
                searchField.text = ""
            }
            if (!PlatformInfo.isFocusRestoreDisabled()) {
                restoreSearchFocus()
            }
            // Forgets the search, so updateLabelVisibility below clears every title highlight.
            searchTerms.clear()
            enabledNames.clear()
            enabledNames.clear()
            enabledKeys.clear()
            updateLabelVisibility()
            // The rows changed, so any selection and its details are reset.
            clearSelection()
            repaint()
        }

        /**
         * Returns whether this string contains [needle], ignoring case.
         * A null string contains nothing.
         */
        private fun String?.containsIgnoreCase(needle: String): Boolean {
            // Lowercases both sides with the default locale and looks for the needle anywhere; for
            // example, "Copy Layer" contains "LAY" at index 5. A null receiver gives -1 and so
            // false, and an empty needle matches any non-null string.
            return if (this?.lowercase(Locale.getDefault())?.indexOf(needle.lowercase(Locale.getDefault())) ?: -1 >= 0) true else false
        }

        /**
         * Extract the rows matching the search text.
         */
        private fun updateEntries() {
            // Blank text shows the selected command set instead of running a search.
            if (searchField.text.isBlank()) {
                applyFilter()
            } else {
                val mode = searchFieldCombo.selectedItem!!
                // Terms are split on plain spaces and on the separator from Messages.localize.
                // Consecutive separators yield empty terms, which match every non-null text.
                val terms = searchField.text.split(" ", Messages.localize("\u3000")).map { it.trim() }
                searchTerms.setAll(terms)
                // A name search matches the commands whose name contains every term; a key search
                // leaves this list empty.
                val commands =
                    if (mode == SearchField.NAME) registry.getCommands().filter { command ->
                        terms.all { term -> command.getName().containsIgnoreCase(term) }
                    } else emptyList()
                // Only group and deformer nodes count as matching nodes; their names go into
                // enabledKeys.
                val nodes =
                    if (mode == SearchField.NAME) registry.getNodes().filter { node ->
                        (node is GroupInfo || node is DeformerInfo) &&
                            terms.all { term -> node.getName().containsIgnoreCase(term) }
                    } else emptyList()
                // A key search keeps the bindings where every term fits. A one-character term must
                // equal, ignoring case, what ShortcutKeyParser.parse returns for either shortcut;
                // longer terms may occur anywhere in either shortcut text.
                val matchedBindings =
                    if (mode == SearchField.KEY_BIND) bindingTable.getList().filter { binding ->
                        terms.all { term ->
                            if (term.length == 1) {
                                term.equals(ShortcutKeyParser.parse(binding.getName()), ignoreCase = true) ||
                                    term.equals(ShortcutKeyParser.parse(binding.getKey()), ignoreCase = true)
                            } else {
                                binding.getName().containsIgnoreCase(term) || binding.getKey().containsIgnoreCase(term)
                            }
                        }
                    } else emptyList()
                // Command keys and binding ids share one list, because binding ids serve as
                // command keys in bindingTable's map.
                enabledNames.setAll(commands.map { it.getKey() } + matchedBindings.map { it.getId() })
                enabledKeys.setAll(nodes.map { it.getName() })
                updateCheckStates()
            }
        }

        /**
         * Restore the focus on the search text box.
         */
        fun restoreSearchFocus() {
            // Only when the search field already owns the focus, it sends the focus through
            // clearNameButton and back again.
            if (searchField.jTextField.isFocusOwner) {
                clearNameButton.requestFocus()
                searchField.requestFocus()
            }
        }

        /**
         * Shows the search result over all command sets.
         */
        private fun updateCheckStates() {
            // A search shows the combined model of all command sets, so both combos are emptied
            // and disabled until applyFilter restores them.
            setRows(unfilteredModel)
            groupCombo.setSelectedItem(null, true)
            groupCombo.setEnabled(false)
            subGroupCombo.setSelectedItem(null, true)
            subGroupCombo.setEnabled(false)
            // Visibility is decided before refreshFiltered lays out the shown rows.
            applySearchVisibility()
            rowPanel.refreshFiltered()
            rowPanel.revalidate()
            scrollPane.viewport.viewPosition = CPoint(0, 0)
            onViewportChanged()
            if (!PlatformInfo.isFocusRestoreDisabled()) {
                restoreSearchFocus()
            }
            updateLabelVisibility()
            clearSelection()
            // When no row is left shown, the placeholder that clearSelection put in the detail box
            // is replaced by a no-result notice.
            if (rows.none { it.isShown() }) {
                detailBox.removeAll()
                detailBox.add(
                    CLabel(
                        Messages.translate("CUB3-3134")
                    ).apply { setForgroundColor(noticeTextColor) }
                )
            }
            repaint()
        }

        /**
         * Highlight the matching text of the row.
         */
        fun updateLabelVisibility() {
            // Every row's highlight ranges are cleared first; new ones are added only in name
            // mode.
            for (row in rows) {
                row.clearMatches()
                if (searchFieldCombo.selectedItem != SearchField.NAME) {
                    continue
                }
                // A row counts as matched when its command key is in enabledNames, or when its
                // group or deformer name is in enabledKeys. The empty-string fallback lets rows of
                // the other types fall through.
                val command = row.getStored() as? ItemInfo
                val show = enabledNames.contains(command?.getKey() ?: "")
                val folder = row.getStored() as? GroupInfo
                val activate = enabledKeys.contains(folder?.getName() ?: "")
                val composite = row.getStored() as? DeformerInfo
                val remove = enabledKeys.contains(composite?.getName() ?: "")
                if (!show && !activate && !remove) {
                    continue
                }
                val text = row.textLabel.text
                // Only the first occurrence of each term is marked, as an inclusive range; for
                // "Copy Layer" and the term "lay", start is 5 and end is 7. A term that is not
                // found gives start -1, and an empty term gives end -1; both are skipped.
                for (term in searchTerms) {
                    val start = text.lowercase(Locale.getDefault()).indexOf(term.lowercase(Locale.getDefault()))
                    val end = start + term.length - 1
                    if (start < 0 || start >= text.length || end < 0 || end >= text.length) {
                        continue
                    }
                    row.addMatch(start, end)
                }
            }
        }

        /**
         * 選択されたコマンドの状態に応じてボタンの活性を設定する。
         */
        fun updateButtonStates() {
            // Acts only when exactly one row is selected; with none, all three row buttons are
            // disabled.
            val selection = if (selectedBindings.size == 1) selectedBindings.first() else null
            if (selection == null) {
                clearNameButton.setEnabled(false)
                clearKeyButton.setEnabled(false)
                exportButton.setEnabled(false)
            } else {
                clearNameButton.setEnabled(true)
                // clearKeyButton and exportButton start disabled here and are enabled per slot
                // below.
                clearKeyButton.setEnabled(false)
                exportButton.setEnabled(false)
                val binding = bindingFor((selection.getStored() as? ItemInfo)!!)
                when (selection.selectedSlot) {
                    1 -> {
                        // In slot 1, the second line can be opened only while a first shortcut
                        // exists and the row shows one line.
                        clearKeyButton.setEnabled(
                            binding.getName().isNullOrEmpty()
                                .not() && selection.lineCount == 1
                        )
                        // Removal from slot 1 is allowed when there is a first shortcut or the
                        // second line is shown; for example, an empty first slot on a two-line row
                        // still enables it.
                        exportButton.setEnabled(
                            binding.getName().isNullOrEmpty()
                                .not() || selection.lineCount == 2
                        )
                    }
                    2 -> {
                        // Slot 2 can be removed whenever it is selected.
                        exportButton.setEnabled(true)
                    }
                }
            }
        }

        /**
         * Updates the expand/collapse toggle from the expansion of the rows that have children.
         */
        fun updateExpandToggle() {
            // True when no row that has children is expanded, including the case where no row has
            // children.
            allCollapsed = rowPanel.filterElements { it.getChildren().isNotEmpty() }.none { it.isExpanded() }
            if (allCollapsed) {
                toggleExpandButton.setIcon(expandIcon)
                toggleExpandButton.setToolTipText(Messages.translate("CUB3-1090"))
            } else {
                toggleExpandButton.setIcon(collapseIcon)
                toggleExpandButton.setToolTipText(Messages.translate("CUB3-1556"))
            }
        }

        /**
         * Builds the rows of every command set, and the combined rows used while searching.
         */
        fun buildRowModels() {
            // Each command set gets its own list. Its rows are built a second time into
            // unfilteredModel with the set name before each group title, so the two lists hold
            // separate row objects.
            for (group in registry.getGroups()) {
                for (commandSet in group.getCommandSets()) {
                    val model = ExpandElementList()
                    populateModel(commandSet, model, false)
                    rowModelsByGroup[commandSet] = model
                    populateModel(commandSet, unfilteredModel, true)
                }
            }
        }

        /**
         * Populate the rows of this command set.
         */
        private fun populateModel(commandSet: CommandSet, model: ExpandElementList, hasMultipleGroups: Boolean) {
            // Adds the set's nodes in order, then indents the command rows, whose titles are set
            // by now.
            for (node in commandSet.getNodes()) {
                addNode(node, model, hasMultipleGroups)
            }
            model.getElements().forEach { if (it is CommandRow) it.prepare() }
            onRowsChanged(model)
            model.revalidate()
        }

        /**
         * Add the row of this node, with the rows of its children.
         */
        private fun addNode(
            node: CommandNode,
            model: ExpandElementList,
            hasMultipleGroups: Boolean,
            parent: CVExpandElement? = null
        ) {
            // A group row goes to the top level of the list even when reached with a parent; its
            // children are nested under it before it is added.
            if (node is GroupInfo) {
                val row = createGroupRow(node, hasMultipleGroups)
                for (child in node.getChildren()) addNode(
                    child,
                    model,
                    hasMultipleGroups,
                    row
                )
                model.add(row)
            } else if (node is DeformerInfo) {
                // A node whose getChildren() returns null becomes a leaf row and gets one extra
                // indent level in prepare.
                val isProcessed = node.getChildren() == null
                val row = createCommandRow(node, container = isProcessed)
                // Deformer children come from getChildItems and are nested under the deformer's
                // row.
                for (child in node.getChildItems()) addNode(child, model, hasMultipleGroups, row)
                // Rows with a parent become its children; the others go straight into the list.
                if (parent == null) model.add(row) else parent.addChild(row)
            } else if (node is ItemInfo) {
                val isProcessed = node.getChildren() == null
                val row = createCommandRow(node, container = isProcessed)
                if (parent == null) model.add(row) else parent.addChild(row)
            }
        }

        /**
         * Called when the rows of this model change; currently does nothing.
         */
        private fun onRowsChanged(model: ExpandElementList?) {}

        /**
         * Creates a header for the specified shortcut group.
         */
        private fun createGroupRow(group: GroupInfo, hasMultipleGroups: Boolean): ShortcutRow {
            // Group header rows are expandable and 24 pixels high.
            val row = ShortcutRow(group, true, 24)
            row.getHeader().setBackgroundColor(headerBackgroundColor)
            row.start.setOpaque(false)
            // In the combined search list the title reads as the set name, then " > ", then the
            // group name.
            row.setTitle(if (hasMultipleGroups) group.getCommandSet().getName() + " > " + group.getName() else group.getName())
            row.getHeader().setOnMousePressed {
                restoreSearchFocus()
            }
            // Expanding or collapsing a group refreshes the toggle icon.
            row.setExpandListener(object : CVExpandElement.ExpandListener {
                override fun onToggled() {
                    onRowsChanged(row.getList())
                    updateExpandToggle()
                }
            })
            return row
        }

        /**
         * Creates and returns a row for the specified shortcut command.
         * The shortcuts of this row come from the binding of the command in [bindingTable].
         */
        private fun createCommandRow(display: ItemInfo, container: Boolean): CommandRow {
            // Command rows are 27 pixels per line and are not expandable themselves.
            val row = CommandRow(display, false, 27, container)
            val padding = 2
            row.start.setBackgroundColor(rowBackgroundColor)
            row.start.jComponent.border = EmptyBorder(padding, 0, padding, 0)
            row.end.setBackgroundColor(rowBackgroundColor)
            row.end.jComponent.border = EmptyBorder(padding, 0, padding, 0)
            row.setTitle(display.getName())
            // Rows keyed GROUP_DUMMY_COMMAND get only a title. Their fields and captions stay
            // null, so editEntry stops early for them and updateWarnings finds nothing to show.
            if (display.getKey() != "GROUP_DUMMY_COMMAND") {
                val nameCaption = CLabel()
                nameCaption.icon = warningIcon
                nameCaption.setVisible(false)
                val keyCaption = CLabel()
                keyCaption.icon = warningIcon
                keyCaption.setVisible(false)
                val nameField = CTextField()
                nameField.isEditable = false
                nameField.prefSize = CSize(180, 23)
                nameField.jTextField.isFocusable = false
                nameField.setBackgroundColor(inputBackgroundColor)
                // The field pulls its text from the binding on every paint, so changes made
                // elsewhere appear without explicit updates. Highlights are redone when the text
                // or the search terms changed; row.matches holds the terms last used.
                nameField.setOnPostPaint {
                    val newText = bindingFor(display).getName() ?: ""
                    if (newText != nameField.text) {
                        nameField.text = newText
                        updateInputs(nameField)
                        row.matches = searchTerms.toList()
                    } else if (row.matches != searchTerms) {
                        updateInputs(nameField)
                        row.matches = searchTerms.toList()
                    }
                }
                // A click on a shortcut field opens the input for that slot; a click elsewhere on
                // the line only selects it.
                nameField.setOnMouseClicked { editEntry(bindingFor(display), row, 1) }
                val keyField = CTextField()
                keyField.isEditable = false
                keyField.prefSize = CSize(180, 23)
                keyField.setBackgroundColor(inputBackgroundColor)
                keyField.jTextField.isFocusable = false
                keyField.setOnPostPaint {
                    val newText = bindingFor(display).getKey() ?: ""
                    if (newText != keyField.text) {
                        keyField.text = newText
                        updateInputs(keyField)
                        row.matches = searchTerms.toList()
                    } else if (row.matches != searchTerms) {
                        updateInputs(keyField)
                        row.matches = searchTerms.toList()
                    }
                }
                keyField.setOnMouseClicked { editEntry(bindingFor(display), row, 2) }
                // The first line already holds the title. Both lines continue with a 10-pixel gap,
                // the warning icon, another 10-pixel gap, the 180-pixel field and a 20-pixel
                // trailing gap, so the two fields line up.
                row.start.apply {
                    +CSpacer(STATE_WIDTH, 0).apply { isOpaque = false }
                    +nameCaption
                    +CSpacer(CAPTION_GAP, 0).apply { isOpaque = false }
                    +nameField
                    +CSpacer(SLOT_TRAIL_GAP, 0).apply { isOpaque = false }
                }
                row.end.apply {
                    +CSpacer(CAPTION_GAP, 0).apply { isOpaque = false }
                    +keyCaption
                    +CSpacer(CAPTION_GAP, 0).apply { isOpaque = false }
                    +keyField
                    +CSpacer(SLOT_TRAIL_GAP, 0).apply { isOpaque = false }
                }
                row.nameCaption = nameCaption
                row.keyCaption = keyCaption
                row.nameField = nameField
                row.keyField = keyField
                // A row whose binding already has a second shortcut starts with two lines.
                if (!bindingFor(display).getKey().isNullOrEmpty()) {
                    row.prepareKeySlot()
                }
                row.start.setOnMouseClicked { selectSlot(bindingFor(display), row, 1) }
                row.end.setOnMouseClicked { selectSlot(bindingFor(display), row, 2) }
            }
            return row
        }

        /**
         * Writes the bindings through the controller to the chosen XML file; a cancelled chooser
         * does nothing, and errors are only printed.
         */
        private fun onExport() {
            try {
                val dialog = CFileDialog.forSave()
                FileChooserUtil.configure(dialog.getChooser() as JFileChooser, fileFilters, ShortcutExport.defaultFile())
                val file = dialog.showSave(owner = this@ShortcutWindow)
                if (file != null) {
                    controller.exportTo(file)
                    UUOption.showMessage(Messages.translate("CORE-0019"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * A successful import reloads the rows in place and marks the edits as unapplied; a failed
         * import shows a message and leaves dirty unchanged.
         */
        private fun onImport() {
            try {
                val dialog = CFileDialog.forOpen()
                dialog.setFileFilter(FileFilters.xmlFilter())
                val file = dialog.showOpen(this@ShortcutWindow)
                if (file != null && file.exists()) {
                    if (controller.importFrom(file)) {
                        reloadView()
                        dirty = true
                        UUOption.showMessage(Messages.translate("CORE-0021"))
                    } else {
                        UUOption.showMessage(Messages.translate("CUB3-1887"))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * After confirmation, saves the current bindings and applies them to the settings at once,
         * so nothing is left unapplied and dirty resets.
         */
        private fun onClearAll() {
            if (UUOption.confirm(Messages.translate("CUB3-3135"), Messages.translate("CORE-0023"))) {
                controller.bindings.save()
                controller.settings.apply(controller.bindings)
                reloadView()
                dirty = false
            }
        }

        /**
         * Restoring the defaults also sets pendingRefresh, so applying later reloads the
         * controller first.
         */
        private fun onRestoreDefaults() {
            if (UUOption.confirm(Messages.translate("CUB3-3136"), Messages.translate("CORE-0023"))) {
                controller.restoreDefaults()
                reloadView()
                dirty = true
                pendingRefresh = true
            }
        }

        /**
         * Rebuilds the shown rows while keeping the selection, the expansion and the scroll position.
         */
        private fun reloadView() {
            // Captures everything that applyFilter resets: the combos, the selected row and slot,
            // the expansion state and the scroll position.
            val group = selectedGroup
            val commandSet = selectedCommandSet
            val selected = selectedBindings.firstOrNull()
            val slot = selected?.selectedSlot
            val state = rowPanel.saveState()
            val viewPosition = scrollPane.viewport.viewPosition
            // The rows are reused objects, so the captured selected row is still valid after the
            // list is shown again.
            applyFilter()
            resetGroupSelection()
            groupCombo.setSelectedItem(group, true)
            subGroupCombo.setSelectedItem(commandSet, true)
            // Imported or restored bindings may add or drop second shortcuts, so each row's second
            // line is matched to its binding again.
            for (row in rows) {
                if (row is CommandRow) {
                    row.syncKeyLine()
                }
            }
            val binding = (selected?.getStored() as? ItemInfo)?.let { bindingFor(it) }
            if (selected != null) {
                // selectedSlot is non-null for any row in selectedBindings, because markSelected
                // sets it before adding the row.
                selectSlot(binding, selected, slot!!)
            }
            // Expansion and scroll position are restored last, after the list and selection are
            // rebuilt.
            rowPanel.restoreState(state)
            scrollPane.viewport.viewPosition = viewPosition
            subGroupCombo.requestFocus()
        }

        /**
         * Lets the user enter a new shortcut for the given slot of the binding.
         */
        private fun editEntry(binding: ShortcutConfig.UndoState, row: CommandRow, slot: Int) {
            // SlotAccess maps slot 1 to the first shortcut (name) and slot 2 to the second (key).
            val access = SlotAccess(slot)
            // Selecting first highlights the slot and lists the commands sharing it while the
            // input dialog is open.
            selectSlot(binding, row, slot)
            // A row without fields, or a binding with no stroke object for this slot, ends the
            // edit here.
            val field = access.fieldOf(row) ?: return
            val current = access.strokeOf(binding) ?: return
            val dialog = ShortcutInputDialog(dialog, current, ShortcutInputDialog.InputMode.BOTH)
            // The input dialog opens next to the field, then moves up by half its height plus 15
            // pixels, or 30 where the title bar is tall; for example, a 200-pixel dialog moves up
            // 115.
            SwingUtil.locateNear(dialog.jDialog, field.jTextField)
            val offset = if (PlatformInfo.hasTallTitleBar()) 30 else 15
            dialog.setLocation(dialog.x, dialog.y - (dialog.height / 2 + offset))
            dialog.show()
            if (!dialog.isAccepted()) {
                return
            }
            val stroke = dialog.getResult()
            var cancelled = false
            // Collects every binding that uses the new stroke in either slot, this binding
            // included.
            val conflicts = bindingTable.getList().filter { it.getNameStroke() == stroke || it.getKeyStroke() == stroke }
            // An empty stroke clears the slot without any conflict check.
            if (!stroke.isEmpty()) {
                // A stroke already held by this binding's other slot is refused with a warning.
                if (access.isOtherStroke(binding, stroke)) {
                    UUOption.showWarningOnFrame(Messages.translate("CUB3-3137"))
                    cancelled = true
                } else if ((!access.isSameStroke(binding, stroke) || conflicts.size != 1) && conflicts.isNotEmpty()) {
                    when (UUOption.askYesNoCancelOnFrame(Messages.translate("CUB3-3138"))) {
                        // Yes takes the stroke away from every conflicting slot, No leaves the
                        // shortcut shared, and any other answer abandons the edit.
                        DialogResult.YES -> {
                            for (other in conflicts) {
                                if (other.getNameStroke() == stroke) {
                                    other.setName("")
                                }
                                if (other.getKeyStroke() == stroke) {
                                    other.setKey("")
                                }
                            }
                        }
                        DialogResult.NO -> {}
                        else -> cancelled = true
                    }
                }
            }
            if (!cancelled) {
                // The new value is written through the table's map entry for the binding's id.
                access.setText(bindingTable.getMap()[binding.getId()], stroke.toText())
                dirty = true
                var rowsForKey: List<CommandRow>? = null
                // If the first slot ended up empty, the first shown row of the command moves its
                // second shortcut up; any further rows only lose their second line.
                if (binding.getName().isNullOrEmpty()) {
                    rowsForKey = findRowsByKey(binding.getId())
                    for ((index, other) in rowsForKey.withIndex()) {
                        if (index == 0) other.removeFirstShortcut(binding.getId()) else other.removeKeyLine(binding.getId())
                    }
                }
                // If the second slot is empty, which also holds after the move above, every shown
                // row of the command hides its second line.
                if (binding.getKey().isNullOrEmpty()) {
                    val rowsToUpdate = rowsForKey ?: findRowsByKey(binding.getId())
                    for (other in rowsToUpdate) {
                        other.removeKeyLine(binding.getId())
                    }
                }
                // Reselects the slot to refresh the details and colours for the new value.
                selectSlot(binding, row, slot)
                updateWarnings()
            }
        }

        /**
         * Selects the slot of the row and lists the commands sharing its shortcut below the list.
         */
        private fun selectSlot(binding: ShortcutConfig.UndoState?, row: CommandRow, slot: Int) {
            // Slot 1 reads the first shortcut and slot 2 the second; any other slot yields empty
            // text.
            val text = when (slot) {
                1 -> binding?.getName()
                2 -> binding?.getKey()
                else -> ""
            }
            clearSelection()
            detailBox.removeAll()
            // An empty slot lists buttons for the commands the registry has under this row's
            // command key, with no sharing information.
            if (text.isNullOrEmpty()) {
                val box = CHBox()
                val command = row.getStored() as? ItemInfo
                for (other in registry.findCommands(command!!.getKey())) {
                    box.add(createConflictButton(other.getName(), other, binding, slot))
                }
                detailBox.add(box)
                markSelected(row, slot)
                row.getHeader().requestFocus()
                rowPanel.revalidate()
                repaint()
                updateButtonStates()
                return
            }
            val box = CHBox()
            box.apply {
                +CLabel(text)
                +CSpacer(10, 0)
            }
            // Each binding found for this shortcut adds buttons for the commands registered under
            // its id; each button targets slot 1 if that binding's first shortcut equals the text,
            // and slot 2 otherwise.
            val conflicts = if (text.length > 0) bindingTable.findByShortcut(text) else null
            if (conflicts != null) {
                for (other in conflicts) {
                    for (command in registry.findCommands(other.getId())) {
                        val otherSlot = if (other.getName() == text) 1 else 2
                        box.add(createConflictButton(command.getName(), command, other, otherSlot))
                    }
                }
            }
            detailBox.add(box)
            detailBox.add(CSpacer(0, 5))
            // The notice is added only when two or more bindings share the shortcut.
            if (conflicts != null && conflicts.size > 1) {
                detailBox.add(
                    CLabel(Messages.translate("CUB3-2780").trim()).apply { setForgroundColor(noticeTextColor) }
                )
            }
            markSelected(row, slot)
            row.getHeader().requestFocus()
            rowPanel.revalidate()
            repaint()
            updateButtonStates()
        }

        /**
         * Slot 1 colours the first line and the title; slot 2 colours only the second line. Any
         * other slot is only logged, and nothing is selected.
         */
        private fun markSelected(row: CommandRow, slot: Int) {
            when (slot) {
                1 -> {
                    row.start.setBackgroundColor(selectedSlotColor)
                    row.textLabel.setForgroundColor(selectedTextColor)
                    row.selectedSlot = 1
                    selectedBindings.add(row)
                }
                2 -> {
                    row.end.setBackgroundColor(selectedSlotColor)
                    row.selectedSlot = 2
                    selectedBindings.add(row)
                }
                else -> AppLog.warn("shortcutNo is invalid")
            }
        }

        /**
         * Restores the colours of every selected row, empties the list, puts the placeholder back,
         * and disables the row buttons.
         */
        private fun clearSelection() {
            for (row in selectedBindings) {
                row.start.setBackgroundColor(rowBackgroundColor)
                row.end.setBackgroundColor(rowBackgroundColor)
                row.textLabel.setForgroundColor(normalTextColor)
                row.selectedSlot = null
            }
            selectedBindings.clear()
            detailBox.removeAll()
            detailBox.add(CLabel(placeholderText))
            updateButtonStates()
        }

        private fun selectCommandSet(command: ItemInfo) {
            // Changes the combo only when another command set is needed.
            if (subGroupCombo.jComboBox.selectedItem != command.getCommandSet()) {
                subGroupCombo.jComboBox.selectedItem = command.getCommandSet()
            }
        }

        /**
         * Searches only the shown list; a command whose row lives in another list gives null.
         */
        private fun findRow(command: ItemInfo): CommandRow? {
            val element = rowPanel.findElement { it.getStored() == command }
            return element as? CommandRow
        }

        @Suppress("UNCHECKED_CAST")
        private fun findRowsByKey(key: String): List<CommandRow> {
            // Several rows can hold the same command key; every command row of the shown list with
            // that key is returned.
            val list = rowPanel.filterElements { it is CommandRow && (it.getStored() as? ItemInfo)?.getKey() == key }
            return list!! as List<CommandRow>
        }

        /**
         * Returns the binding of the command, registering an empty one if there is none yet.
         */
        private fun bindingFor(display: ItemInfo): ShortcutConfig.UndoState {
            // A missing binding is created from the command set name and the command key, then put
            // in both the list and the map so later lookups by key find it. Even reads from paint
            // callbacks can register such empty bindings.
            val binding = bindingTable.getMap()[display.getKey()]
            return if (binding == null) {
                val created = ShortcutConfig.UndoState(display.getCommandSet().getName(), display.getKey())
                bindingTable.getList().add(created)
                bindingTable.getMap()[display.getKey()] = created
                created
            } else {
                binding
            }
        }

        /**
         * Shows the rows matching the search and the rows above them.
         */
        private fun applySearchVisibility() {
            // Rows storing a command are shown only if its key is in enabledNames; rows storing
            // other types keep their visibility.
            for (row in rows) {
                val command = row.getStored() as? ItemInfo ?: continue
                row.setShown(enabledNames.contains(command.getKey()))
            }
            // Rows of matching group or deformer nodes are shown with their whole subtree.
            val matchedNodes = rowPanel.filterElements { element ->
                val node = element.getStored() as? CommandNode
                node != null && enabledKeys.contains(node.getName())
            }
            for (element in matchedNodes) {
                showAll(element)
            }
            // Goes over the rows with children from last to first. A shown row storing a deformer
            // other than GROUP_DUMMY_COMMAND stays shown; any other such row is shown exactly when
            // one of its children is.
            for (row in rows.reversed()) {
                if (row.getChildren().isNotEmpty()) {
                    val composite = row.getStored() as? DeformerInfo
                    val isRealComposite = composite?.let { it.getKey() != "GROUP_DUMMY_COMMAND" }
                    val shown = if (!row.isShown() || isRealComposite != true) {
                        row.getChildren().any { it.isShown() }
                    } else {
                        true
                    }
                    row.setShown(shown)
                }
            }
        }

        /**
         * Expands the parents of the command's row and scrolls it into view.
         */
        private fun revealCommand(command: ItemInfo) {
            // Expands the parents of a row that is hidden in a collapsed parent; the scroll is
            // queued with invokeLater so it runs after the expansion is handled.
            val row = findRow(command) ?: return
            if (!row.isParentExpanded()) {
                val stored = row.getStored() as? ItemInfo
                val element = rowPanel.findElement { it.getStored() == stored!! }
                element!!.expandParents()
            }
            UiThreads.invokeLater {
                val header = row.getHeader().jComponent
                header.scrollRectToVisible(Rectangle(0, 0, header.width, header.height))
            }
        }

        /**
         * Called when the scroll position changes; currently does nothing.
         */
        private fun onViewportChanged() {}

        /**
         * Shows a warning icon on every shortcut that is bound to more than one command.
         */
        private fun updateWarnings() {
            // A shortcut counts as shared when findByShortcut returns more than one binding for
            // it; for example, Ctrl+S on two commands shows the icon on both rows.
            for (row in rows) {
                if (row !is CommandRow) {
                    continue
                }
                // Captions are hidden first so stale warnings go away.
                row.nameCaption?.setVisible(false)
                row.keyCaption?.setVisible(false)
                val command = row.getStored() as? ItemInfo ?: continue
                val binding = bindingTable.getMap()[command.getKey()]
                if (!binding?.getName().isNullOrEmpty()) {
                    if (bindingTable.findByShortcut(binding!!.getName()!!).size > 1) {
                        row.nameCaption?.setVisible(true)
                    }
                }
                if (!binding?.getKey().isNullOrEmpty()) {
                    if (bindingTable.findByShortcut(binding!!.getKey()!!).size > 1) {
                        row.keyCaption?.setVisible(true)
                    }
                }
            }
        }

        /**
         * Highlights the search terms in the shortcut field.
         */
        private fun updateInputs(field: CTextField) {
            // In key mode, a one-character term is searched only within the key part that
            // ShortcutKeyParser returns, taken as the tail of the text; longer terms may match
            // anywhere.
            val text = field.text
            val keyPart = ShortcutKeyParser.parse(text) ?: ""
            // The range covers the last keyPart.length characters; a 6-character text with a
            // 1-character key part gives 5..5, and an empty key part gives an empty range.
            val range = IntRange(text.length - keyPart.length, text.lastIndex)
            val highlighter = field.jTextField.highlighter
            // Old highlights are removed in every mode.
            highlighter?.removeAllHighlights()
            if (searchFieldCombo.selectedItem != SearchField.KEY_BIND) {
                return
            }
            for (term in searchTerms) {
                if (term.length == 1) {
                    // A term missing from the key part gives indexOf -1, so start lands one before
                    // the range and is skipped.
                    val start = range.first + keyPart.lowercase(Locale.getDefault()).indexOf(term.lowercase(Locale.getDefault()))
                    val end = start + term.length - 1
                    if (start in range && end in range) {
                        // addHighlight takes an exclusive end, hence end + 1.
                        highlighter?.addHighlight(start, end + 1, highlightPainter)
                    }
                    continue
                }
                val start = text.lowercase(Locale.getDefault()).indexOf(term.lowercase(Locale.getDefault()))
                val end = start + term.length - 1
                if (start <= end && start >= 0 && start < text.length && end >= 0 && end < text.length) {
                    highlighter?.addHighlight(start, end + 1, highlightPainter)
                }
            }
        }

        private fun createConflictButton(
            name: String?,
            command: ItemInfo?,
            binding: ShortcutConfig.UndoState?,
            slot: Int
        ): CButton {
            // Labels read "[ name ] "; String.format prints a null name as null.
            val label = String.format("[ %s ] ", name)
            val button = CButton(label)
            button.jButton.isFocusPainted = false
            SwingUtil.applyFlatStyle(button.jButton)
            // Without a command the button does nothing; with one, it switches to the command's
            // set, reveals its row and selects the given slot there.
            if (command != null) {
                button.addOnAction {
                    selectCommandSet(command)
                    revealCommand(command)
                    findRow(command)?.let { selectSlot(binding, it, slot) }
                }
            }
            return button
        }

        /**
         * Marks the element and all of its descendants as shown, recursively.
         */
        private fun showAll(element: CVExpandElement) {
            element.setShown(true)
            for (child in element.getChildren()) {
                showAll(child)
            }
        }

        /**
         * A list row whose header holds lineBox. The first line, start, is always present; the
         * second, end, is added while a second shortcut is shown. Search matches are painted
         * behind the title text.
         */
        open inner class ShortcutRow(stored: Any, expandable: Boolean, protected val rowHeight: Int) :
            CVExpandElement(stored, expandable) {

            /**
             * lineBox takes up the header's spare width.
             */
            val lineBox: CVBox = CVBox().apply {
                setOpaque(false)
                this@ShortcutRow.getHeader().setHgrow(this, Priority.ALWAYS)
            }

            val start: CHBox = CHBox().apply { setPrefHeight(rowHeight) }

            val end: CHBox = CHBox().apply { setPrefHeight(rowHeight) }

            /**
             * Lines currently shown, 1 or 2; the header height is rowHeight times this.
             */
            var lineCount = 1
                protected set

            /**
             * 1 or 2 while this row is selected, otherwise null.
             */
            var selectedSlot: Int? = null

            val textLabel: CLabel

            /**
             * Set once the title label is added; later setTitle calls are only logged.
             */
            protected var hasText = false
                private set

            /**
             * Inclusive character ranges of the title to paint as matches.
             */
            private val highlightRanges = CArrayList<Match>()

            init {
                getHeader().setPrefHeight(rowHeight)
                setIndentWidth(0)
                // Each header draws a one-pixel line along its bottom edge to separate the rows.
                getHeader().setOnRepaint { graphics ->
                    graphics.setColor(borderColor)
                    graphics.drawLine(
                        0,
                        getHeader().height - 1,
                        getHeader().width,
                        getHeader().height - 1
                    )
                }
                lineBox.add(start)
                addContent(lineBox)
                val label = CLabel()
                label.setPrefWidth(150)
                start.setHgrow(label, Priority.ALWAYS)
                // Before the label paints, each match gets a filled rectangle. x is the width of
                // the text before it, the width is that of the matched text, and the rectangle is
                // centred using the font height. A range outside the text throws, is printed and
                // is skipped.
                label.setOnPrePaint { graphics ->
                    if (graphics == null) return@setOnPrePaint
                    val fontMetrics = graphics.fontMetrics
                    val height = fontMetrics.height
                    for (match in highlightRanges) {
                        try {
                            val before = label.text.substring(0, match.start)
                            val matched = label.text.substring(match.start, match.end + 1)
                            val x = fontMetrics.stringWidth(before)
                            val y = (label.height - height) / 2
                            val width = fontMetrics.stringWidth(matched)
                            // The selected colour applies only while this row is selected with its
                            // first slot.
                            val color = if (selectedBindings.contains(this@ShortcutRow) && selectedSlot == 1) {
                                selectedMatchColor.jColor
                            } else {
                                normalMatchColor.jColor
                            }
                            graphics.color = color
                            graphics.fillRect(x, y, width, height)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
                textLabel = label
            }

            /**
             * Adds the label to the first line only once.
             */
            open fun setTitle(title: String) {
                if (!hasText) {
                    textLabel.text = title
                    start.add(textLabel)
                    hasText = true
                } else {
                    AppLog.info("textLabel is already setup")
                }
            }

            fun addMatch(start: Int, end: Int) {
                highlightRanges.add(Match(start, end))
            }

            fun clearMatches() {
                highlightRanges.clear()
            }

            private inner class Match(val start: Int, val end: Int)
        }

        /**
         * A row of a command's shortcuts, as the row actions of this package handle it.
         */
        abstract inner class BindingRow(stored: Any, expandable: Boolean, rowHeight: Int) :
            ShortcutRow(stored, expandable, rowHeight) {

            /** The selected slot: 1 for the first shortcut, 2 for the second, null for none. */
            fun getLevel(): Int? = selectedSlot

            /** This row, whose panel lies in the list ([getRowPanel]). */
            fun getPanel(): BindingRow = this

            /**
             * Casts the row's component; throws ClassCastException if it is not a JPanel.
             */
            fun getJPanel(): JPanel = jComponent as JPanel

            /** Shows the line of the second shortcut. */
            abstract fun expandSlot()

            /** Removes the second shortcut of the command [key]. */
            abstract fun clearSlot(key: String)

            /** Removes the first shortcut of the command [key], the second moving into its place. */
            abstract fun resetSlot(key: String)
        }

        /**
         * Row of one command: its first line holds the title and the first shortcut, its second
         * line the second shortcut. leafNode adds one indent level.
         */
        inner class CommandRow(
            stored: Any,
            expandable: Boolean,
            rowHeight: Int,
            private val leafNode: Boolean
        ) : BindingRow(stored, expandable, rowHeight) {

            /**
             * The abstract slot operations map directly onto the methods below.
             */
            override fun expandSlot() = prepareKeySlot()

            override fun clearSlot(key: String) = removeKeyLine(key)

            override fun resetSlot(key: String) = removeFirstShortcut(key)

            /**
             * Captions and fields are set by createCommandRow; they stay null for
             * GROUP_DUMMY_COMMAND rows.
             */
            var nameCaption: CLabel? = null

            var keyCaption: CLabel? = null

            var nameField: CTextField? = null

            var keyField: CTextField? = null

            /**
             * Search terms the shortcut fields were last highlighted with.
             */
            var matches: List<String> = emptyList()

            /**
             * Keeps prepare from inserting the indent twice.
             */
            private var indentAdded = false

            /**
             * Indents both lines of this row by its depth.
             */
            fun prepare() {
                if (hasText) {
                    if (!indentAdded) {
                        // The indent is 20 pixels per level; for example, a leaf at depth 1 gets
                        // 20 * (1 + 1) = 40 pixels on both lines.
                        val indent = getDepth() + (if (leafNode) 1 else 0)
                        start.add(CSpacer(20 * indent, 0).apply { isOpaque = false }, 0)
                        end.add(CSpacer(20 * indent, 0).apply { isOpaque = false }, 0)
                        indentAdded = true
                    }
                } else {
                    AppLog.info("textLabel setup is not completed")
                }
            }

            override fun setTitle(title: String) {
                // Before the title is first set, the second line begins with a growing 150-pixel
                // spacer that matches the title label, so its field lines up with the first line's
                // field.
                if (!hasText) {
                    val spacer = CSpacer()
                    spacer.apply {
                        isOpaque = false
                        setPrefWidth(150)
                        end.setHgrow(this, Priority.ALWAYS)
                    }
                    end.add(spacer, 0)
                }
                super.setTitle(title)
            }

            /**
             * Removes the first shortcut, moving the second one into its place.
             */
            fun removeFirstShortcut(key: String) {
                // Moves the second shortcut into the first slot and clears the second; Ctrl+A and
                // Ctrl+B become Ctrl+B and none. With no second shortcut, the first slot becomes
                // empty.
                val binding = bindingTable.getMap()[key]
                if (binding != null) {
                    binding.setName(bindingTable.getMap()[key]?.getKey() ?: "")
                }
                bindingTable.getMap()[key]?.setKey(null)
                keyField?.text = ""
                // Hides the second line and shrinks the header back to one row height.
                lineBox.remove(end)
                getHeader().setPrefHeight(rowHeight)
                lineCount = 1
                getList()?.revalidate()
                onRowsChanged(getList())
                // Marks unapplied edits whether or not a shortcut actually changed.
                dirty = true
            }

            /**
             * Shows the line of the second shortcut.
             */
            fun prepareKeySlot() {
                // The callers here add the line only while it is absent: the row shows one line,
                // or end is not among lineBox's children.
                getHeader().setPrefHeight(rowHeight * 2)
                lineBox.add(end)
                lineCount = 2
                getList()?.revalidate()
                onRowsChanged(getList())
            }

            /**
             * Removes the second shortcut and hides its line.
             */
            fun removeKeyLine(key: String) {
                val binding = bindingTable.getMap()[key]
                // dirty is set only when a second shortcut is actually removed.
                if (!binding?.getKey().isNullOrEmpty()) {
                    dirty = true
                }
                bindingTable.getMap()[key]?.setKey(null)
                keyField?.text = ""
                lineBox.remove(end)
                getHeader().setPrefHeight(rowHeight)
                lineCount = 1
                getList()?.revalidate()
                onRowsChanged(getList())
            }

            /**
             * Shows or hides the line of the second shortcut to match the binding.
             */
            fun syncKeyLine() {
                // Non-command rows are left alone. An empty second shortcut hides the line and a
                // present one shows it, each only when the state differs.
                val node = getStored() as? CommandNode
                if (node is ItemInfo) {
                    if (bindingFor(node).getKey().isNullOrEmpty()) {
                        if (lineBox.getChildren().contains(end)) {
                            removeKeyLine(node.getKey())
                        }
                    } else if (!lineBox.getChildren().contains(end)) {
                        prepareKeySlot()
                    }
                }
            }
        }

        // The members below serve the row actions and listeners of this package (On*, SelectModeAction,
        // ScrollToElement, ShortcutFieldDocumentListener, ShortcutWindowInputListener, UpdateVisibility).

        fun importShortcuts() = onImport()

        fun exportShortcuts() = onExport()

        fun restoreDefaults() = onRestoreDefaults()

        fun clearAll() = onClearAll()

        /**
         * Returns the live list itself, so callers see later selection changes.
         */
        fun getSelectedBindings(): List<BindingRow> = selectedBindings

        /** The binding of the command, registered empty if there is none yet. */
        fun getOrCreateEntry(item: ItemInfo): ShortcutConfig.UndoState = bindingFor(item)

        fun revealBinding(item: ItemInfo) = revealCommand(item)

        fun selectCommandInCombo(item: ItemInfo) = selectCommandSet(item)

        fun findBindingRow(item: ItemInfo): BindingRow? = findRow(item)

        fun findRowsByCommand(id: String): List<BindingRow> = findRowsByKey(id)

        /** Selects the [slot] of the row again, listing the commands that share its shortcut. */
        fun rebuildSlotRow(undo: Command.Impl, row: BindingRow, slot: Int) =
            selectSlot(undo as ShortcutConfig.UndoState, row as CommandRow, slot)

        /**
         * Casts to the concrete types; a binding or row of another type throws ClassCastException.
         */
        fun editEntry(binding: ShortcutConfig.Binding, row: BindingRow, slot: Int) =
            editEntry(binding as ShortcutConfig.UndoState, row as CommandRow, slot)

        /**
         * Sets the command set without touching the combo; applyFilter reads it.
         */
        fun setSelectedCommandSet(commandSet: CommandSet) {
            selectedCommandSet = commandSet
        }

        fun getSearchTerms(): List<String> = searchTerms

        /** Runs the search of the search field, or shows the selected command set when it is blank. */
        fun applySelection() = updateEntries()

        /** Shows the rows of the selected command set, the search being cleared. */
        fun clearFilter() = applyFilter()

        fun getScrollPane(): CScrollPane = scrollPane

        fun onScrollChanged() = onViewportChanged()

        fun refreshView() = repaint()

        fun getSearchField(): CTextField = searchField

        fun setIgnoreScrollEvent(value: Boolean) {
            ignoreScrollEvent = value
        }

        /** The panel that holds the rows. */
        fun getRowPanel(): CSimplePane = panel

        /** The rows currently shown. */
        fun getRowModel(): ExpandElementList = rowPanel

        fun isAllCollapsed(): Boolean = allCollapsed

        /** The clear icon inside the search field. */
        fun getClearSearchButton(): CIconButton = clearFilterIcon

        /** The button enabled only while there are unapplied edits. */
        fun getRestoreDefaultsButton(): CButton = clearAllButton

        /**
         * The JVM name avoids a clash between this property's getter and the isFieldSyncing
         * function below.
         */
        val isFieldSyncing: Boolean
            @JvmName("fieldSyncingValue") get() = fieldSyncing

        fun isFieldSyncing(): Boolean = fieldSyncing

        fun setFieldSyncing(value: Boolean) {
            fieldSyncing = value
        }

        fun isSuppressFieldSync(): Boolean = suppressFieldSync

        fun setSuppressFieldSync(value: Boolean) {
            suppressFieldSync = value
        }

        /**
         * Replaces the binding table that bindingFor and the row builders read afterwards.
         */
        fun setBindings(bindings: ShortcutConfig.GroupBindings) {
            bindingTable = bindings.table
        }

        fun setSelectedGroup(group: ModelGroup) {
            // Wraps the group as a category holding only those of its items that are command sets.
            selectedGroup = CommandCategory(group.name, group.items.filterIsInstance<CommandSet>())
        }

        fun getRowModelsByGroup(): Map<CommandSet, ExpandElementList> = rowModelsByGroup

        /** The command set combo box, which holds the item sets of the selected group. */
        @Suppress("UNCHECKED_CAST")
        fun getSubGroupCombo(): CComboBox<ItemSet> = subGroupCombo as CComboBox<ItemSet>

        /**
         * Access to the first (1) or second (2) shortcut of a binding.
         */
        private inner class SlotAccess(private val slot: Int) {

            // True when this slot already holds the stroke.
            fun isSameStroke(binding: ShortcutConfig.UndoState, stroke: ShortcutStroke): Boolean {
                return when (slot) {
                    1 -> binding.getNameStroke() == stroke
                    2 -> binding.getKeyStroke() == stroke
                    else -> false
                }
            }

            // True when the other slot of the same binding holds the stroke.
            fun isOtherStroke(binding: ShortcutConfig.UndoState, stroke: ShortcutStroke): Boolean {
                return when (slot) {
                    1 -> binding.getKeyStroke() == stroke
                    2 -> binding.getNameStroke() == stroke
                    else -> false
                }
            }

            // Field that shows this slot; null for a missing row or an unknown slot.
            fun fieldOf(row: CommandRow?): CTextField? {
                return when (slot) {
                    1 -> row?.nameField
                    2 -> row?.keyField
                    else -> null
                }
            }

            fun strokeOf(binding: ShortcutConfig.UndoState?): ShortcutStroke? {
                return when (slot) {
                    1 -> binding?.getNameStroke()
                    2 -> binding?.getKeyStroke()
                    else -> null
                }
            }

            // Slot 1 stores the text as given; slot 2 stores null in place of empty text, which
            // the isNullOrEmpty checks elsewhere treat the same way.
            fun setText(binding: ShortcutConfig.UndoState?, text: String?) {
                when (slot) {
                    1 -> binding?.setName(text)
                    2 -> binding?.setKey(if (text.isNullOrEmpty()) null else text)
                    else -> {}
                }
            }
        }
    }

    /**
     * Shared sizes, theme colours and icons, created once for all instances.
     */
    companion object {

        /** Whether the dialog has edits that have not been applied yet. */
        fun isDirty(dialog: ShortcutSettingDialog): Boolean = dialog.dirty

        /**
         * ダイアログの幅
         */
        private val dialogWidth = if (PlatformInfo.isMac()) 850 else 950

        /**
         * Gaps between the parts of a shortcut line.
         */
        private const val STATE_WIDTH = 10
        private const val CAPTION_GAP = 10
        private const val SLOT_TRAIL_GAP = 20

        /**
         * Side gap of the detail area; its width is dialogWidth less twice this gap.
         */
        private const val DETAIL_LABEL_GAP = 20

        /**
         * Text for display when nothing is selected
         */
        private val placeholderText =
            Messages.translate("CUB3-3140")

        /**
         * normal color
         */
        private val normalTextColor = CColor(FlatLaFCommon.INSTANCE.theme.foregroundColor())

        /**
         * Selected color
         */
        private val selectedTextColor = CColor(FlatLaFCommon.INSTANCE.theme.selectionForegroundColor())

        /**
         * Color of notices below the list
         */
        private val noticeTextColor = CColor(FlatLaFCommon.INSTANCE.theme.noticeForegroundColor())

        /**
         * input background color
         */
        private val inputBackgroundColor = CColor(FlatLaFCommon.INSTANCE.theme.fieldBackgroundColor())

        /**
         * Row Background Color
         */
        private val rowBackgroundColor = CColor(FlatLaFCommon.INSTANCE.theme.fieldBackgroundColor())

        /**
         * Background color of the selected slot
         */
        private val selectedSlotColor = CColor(FlatLaFCommon.INSTANCE.theme.selectionBackgroundColor())

        /**
         * normal color for highlight
         */
        private val normalMatchColor = CColor(FlatLaFCommon.INSTANCE.theme.matchBackgroundColor())

        /**
         * Paints search matches in the shortcut fields, using the same colour as unselected title
         * matches.
         */
        private val highlightPainter = DefaultHighlighter.DefaultHighlightPainter(normalMatchColor.jColor)

        /**
         * Selected color in highlight
         */
        private val selectedMatchColor = CColor(FlatLaFCommon.INSTANCE.theme.selectedMatchBackgroundColor())

        /**
         * Source color for border
         */
        private val borderColor = CColor(FlatLaFCommon.INSTANCE.theme.borderColor())

        /**
         * Header Background Color
         */
        private val headerBackgroundColor = CColor(FlatLaFCommon.INSTANCE.theme.headerBackgroundColor())

        private val searchIcon = HiDPIUtils.createIcon(
            IconResource("image/icons/Search_20x20_Default.png")
        )

        private val clearIcon = HiDPIUtils.createIcon(
            IconResource("image/icons/Cross_16x16_Default.png")
        )

        private val collapseIcon = HiDPIUtils.createIcon(
            IconResource("image/icons/CaretDownCircle_24x24_Default.png")
        )

        private val expandIcon = HiDPIUtils.createIcon(
            IconResource("image/icons/CaretRightCircle_24x24_Default.png")
        )

        /**
         * alert icon source
         */
        private val warningIcon = HiDPIUtils.createIcon(
            IconResource("image/icons/Warning_24x24_Default.png")
        )
    }

    object SearchOptions {
        /**
         * What the search text is compared with.
         */
        enum class SearchField(private val label: String) {
            NAME(Messages.translate("CUB3-0745")),
            KEY_BIND(Messages.translate("CUB3-3139"));

            /**
             * The combo shows the translated label through toString.
             */
            override fun toString(): String {
                return label
            }
        }
    }
}
