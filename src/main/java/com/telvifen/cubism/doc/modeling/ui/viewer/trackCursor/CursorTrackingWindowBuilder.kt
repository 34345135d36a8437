/*
 * Shows a modeless dialog with a four-column table (id, name, setting, weight) built from the
 * lines the data source gives. Edits in the setting and weight columns are written into those same
 * line objects, which are then passed back through matchSettings and marked modified. Import
 * decodes a JSON file, matches its lines to the data source, reports the ones it could not match
 * and reloads the table; export encodes the current lines. A loading flag keeps the table listener
 * quiet while reload swaps the model.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewer.TrackCursorSettingItemType
import com.telvifen.type.CInsets
import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowModality
import com.telvifen.util.UUOption
import net.arnx.jsonic.JSON
import net.arnx.jsonic.JSONHint
import java.io.File
import java.util.Vector
import javax.swing.DefaultCellEditor
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.event.TableModelEvent
import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.table.DefaultTableModel

/**
 * Builds the window of the cursor-tracking settings: which parameters follow the cursor, on which
 * axis and how strongly, edited in a table and read from or written to a settings file (JSON).
 *
 * @param dataSource the settings shown and written back
 * @param host the window the settings window belongs to, told when it closes
 */
class CursorTrackingWindowBuilder(private val dataSource: TrackCursorDataSource, private val host: CursorWindowHost) {

    /**
     * One table for the life of the window; reload replaces only its model.
     */
    private val table = JTable()
    /**
     * Row i of the table edits lines[i]; reload replaces both together so they stay in step.
     */
    private var lines: List<TrackingDataLine> = emptyList()
    private var loading = false

    /** Builds and shows the window; closing it detaches it from the host. */
    fun build(): CWindow {
        val window = CDialog(host.window, Messages.label("Cursor Tracking"), WindowModality.MODELESS)
        window.setSize(480, 420)
        // Detaching from the host when the window closes happens whether the window is closed by
        // the Close button or by the window frame.
        window.setOnWindowClosed { host.detach() }
        reload()
        table.tableHeader.reorderingAllowed = false
        table.fillsViewportHeight = true
        // Runs after reload so column SETTING exists; the setting is chosen from a combo of all
        // TrackCursorSettingItemType values.
        table.columnModel.getColumn(SETTING).cellEditor = DefaultCellEditor(JComboBox(TrackCursorSettingItemType.values()))
        val scroll = CSwingComponent(JScrollPane(table))
        window.setContentPane(CVBox().apply {
            setPadding(CInsets(8, 8, 8, 8))
            +scroll
            +CHBox().apply {
                setPadding(CInsets(8, 0, 0, 0))
                +CButton(Messages.label("Import")) { importSettings(window) }
                +CSpacer(8)
                +CButton(Messages.label("Export")) { exportSettings(window) }
                +CSpacer()
                +CButton(Messages.label("Close")) { window.dispose() }
            }
            setVgrow(scroll, FillPolicy.ALWAYS)
        })
        window.setLocationRelativeTo(host.window)
        window.show()
        return window
    }

    /** Fills the table from the data source. */
    private fun reload() {
        loading = true
        try {
            lines = dataSource.getSettings()
            val rows = Vector<Vector<Any?>>()
            for (line in lines) rows.add(Vector<Any?>(listOf(line.id, line.name, line.setting, line.weight)))
            val model = object : DefaultTableModel(rows, Vector<Any?>(listOf("ID", Messages.label("Name"), Messages.label("Setting"), Messages.label("Weight")))) {
                override fun isCellEditable(row: Int, column: Int): Boolean = column == SETTING || column == WEIGHT
                override fun getColumnClass(columnIndex: Int): Class<*> =
                    if (columnIndex == WEIGHT) java.lang.Float::class.java else Any::class.java
            }
            // Events raised while reload fills the model are ignored, so loading never writes back
            // to the data source.
            model.addTableModelListener { e -> if (!loading) onEdited(e) }
            table.model = model
            // Assigning a new model makes JTable rebuild its columns, which drops the earlier
            // editor, so the combo editor is installed again.
            table.columnModel.getColumn(SETTING).cellEditor = DefaultCellEditor(JComboBox(TrackCursorSettingItemType.values()))
        } finally {
            loading = false
        }
    }

    private fun onEdited(e: TableModelEvent) {
        // Only cell updates on a real row are handled; row -1 marks a header or structure change.
        if (e.type != TableModelEvent.UPDATE || e.firstRow < 0) return
        val line = lines.getOrNull(e.firstRow) ?: return
        val value = table.model.getValueAt(e.firstRow, e.column)
        when (e.column) {
            // A value of the wrong type leaves the line as it is and writes nothing back.
            SETTING -> line.setting = value as? TrackCursorSettingItemType ?: return
            // Weights are clamped to 0..1: typing 1.5 stores 1.0 and -0.2 stores 0.0.
            WEIGHT -> line.weight = ((value as? Number)?.toFloat() ?: return).coerceIn(0f, 1f)
            else -> return
        }
        // All lines are passed back together, not just the edited one.
        dataSource.matchSettings(lines)
        dataSource.markModified()
    }

    /** Reads settings from a file and gives them to the parameters of the same id. */
    private fun importSettings(window: CWindow) {
        val chooser = JFileChooser().apply { fileFilter = FileNameExtensionFilter("JSON", "json") }
        if (chooser.showOpenDialog(window.jWindow) != JFileChooser.APPROVE_OPTION) return
        try {
            // A file without a "ParameterSetting" key leaves the list null, and orEmpty turns that
            // into an empty list to match.
            val file = chooser.selectedFile.inputStream().use { JSON.decode(it, SettingFile::class.java) }
            val result = dataSource.matchSettings(file.parameterSettings.orEmpty())
            dataSource.markModified()
            reload()
            // The entries in result.notFindTarget are shown one per line, after the rest have been
            // applied.
            if (result.notFindTarget.isNotEmpty()) {
                UUOption.showInfo(result.notFindTarget.joinToString("\n"))
            }
        } catch (e: Exception) {
            // Any failure while reading, decoding or matching ends here; it shows the exception
            // message, or the file name when there is none.
            UUOption.showError(e.message ?: chooser.selectedFile.name)
        }
    }

    /** Writes the settings to a file. */
    private fun exportSettings(window: CWindow) {
        val chooser = JFileChooser().apply { fileFilter = FileNameExtensionFilter("JSON", "json") }
        if (chooser.showSaveDialog(window.jWindow) != JFileChooser.APPROVE_OPTION) return
        var file = chooser.selectedFile
        // A name without an extension gets ".json": "tracking" becomes "tracking.json". A name
        // with any other extension is kept as it is.
        if (file.extension.isEmpty()) file = File(file.path + ".json")
        try {
            file.writeText(JSON.encode(SettingFile().also { it.parameterSettings = dataSource.getSettings() }, true))
        } catch (e: Exception) {
            UUOption.showError(e.message ?: file.name)
        }
    }

    /** The settings file: the lines under "ParameterSetting". */
    class SettingFile {
        @JSONHint(name = "ParameterSetting", ordinal = 10)
        @JvmField
        var parameterSettings: List<TrackingDataLine>? = null
    }

    companion object {
        /**
         * Column indexes in header order: ID 0, Name 1, Setting 2, Weight 3; only the last two are
         * editable.
         */
        private const val SETTING = 2
        private const val WEIGHT = 3
    }
}
