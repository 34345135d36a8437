/*
 * Lays out four columns for scene groups, the members of the selected group, playlists and the
 * entries of the selected playlist, filled from the scene blending settings the repository reads
 * anew on each access. Each button reads the current selection, asks for a name or a scene through
 * JOptionPane where it needs one, and makes its change inside edit. edit snapshots the settings
 * before and after the change, pushes an undoable step and calls changed. changed marks the
 * animation documents modified, rebuilds the lists through refresh and updates the playlist and
 * scene lists of the main panel. A loading flag keeps the selection listeners quiet while refresh
 * refills the outer lists.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending

import app.text.Messages
import com.telvifen.cubism.doc.animation.CSceneBlendingSettings
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Panel
import com.telvifen.type.CInsets
import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.type.Guid
import java.util.Vector
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.event.TableModelEvent
import javax.swing.table.DefaultTableModel
import javax.swing.undo.AbstractUndoableEdit

/**
 * The scene tab of the viewer: the scene groups of the linked animation (scenes blended together,
 * each with a weight) and its playlists (scenes and scene groups played one after another).
 * Changes go to the scene undo history of the viewer, and the scene lists of the viewer follow
 * them.
 */
class SceneBlendingPanel(private val viewerPanel: ViewerUI_Panel) {

    /**
     * A new repository is built on every read, so each access follows the document that is active
     * at that moment; nothing is cached between calls.
     */
    private val repository: SceneBlendingRepository
        get() = SceneBlendingRepository(viewerPanel.activeDocument)

    /**
     * Row i of groupList is sceneGroups[i] and row i of playlistList is playlists[i];
     * selectedGroup and selectedPlaylist rely on this match of indexes.
     */
    private val groupList = JList(DefaultListModel<String>())
    /**
     * Row i of the table is item i of the selected group's list, so an edited or selected row
     * index is used directly as an index into group.list.
     */
    private val groupItems = JTable()
    private val playlistList = JList(DefaultListModel<String>())
    /**
     * Row i is entry i of the selected playlist, so selectedIndex is used directly to move or
     * remove entries in playlist.list.
     */
    private val playlistItems = JList(DefaultListModel<String>())
    /**
     * True while refresh clears and refills the outer lists, where each clear and each restored
     * selection fires selection events that would otherwise rebuild the member views halfway
     * through.
     */
    private var loading = false

    /** The widget shown in the tab. */
    val tabContent: CWidget = CHBox().apply {
        setPadding(CInsets(8, 8, 8, 8))
        val groups = section(
            Messages.label("Scene Groups"),
            CSwingComponent(JScrollPane(groupList)),
            CButton(Messages.translate("CUBI-0994")) { addGroup() },
            CButton(Messages.translate("CUBI-0598")) { renameGroup() },
            CButton(Messages.translate("CUBI-0135")) { removeGroup() }
        )
        val items = section(
            Messages.translate("CUB3-1605"),
            CSwingComponent(JScrollPane(groupItems)),
            CButton(Messages.translate("CUBI-0994")) { addSceneToGroup() },
            CButton(Messages.translate("CUBI-0135")) { removeSceneFromGroup() }
        )
        val playlists = section(
            Messages.label("Playlists"),
            CSwingComponent(JScrollPane(playlistList)),
            CButton(Messages.translate("CUBI-0994")) { addPlaylist() },
            CButton(Messages.translate("CUBI-0598")) { renamePlaylist() },
            CButton(Messages.translate("CUBI-0135")) { removePlaylist() }
        )
        val entries = section(
            Messages.translate("CUB3-1605"),
            CSwingComponent(JScrollPane(playlistItems)),
            CButton(Messages.translate("CUBI-0994")) { addToPlaylist() },
            CButton(Messages.translate("CUB3-2675")) { movePlaylistEntry(-1) },
            CButton(Messages.translate("CUB3-2676")) { movePlaylistEntry(1) },
            CButton(Messages.translate("CUBI-0135")) { removeFromPlaylist() }
        )
        +groups
        +items
        +playlists
        +entries
        // All four columns take extra width, so they share the width of the tab.
        for (w in listOf(groups, items, playlists, entries)) setHgrow(w, FillPolicy.ALWAYS)
    }

    /**
     * Property initializers and init blocks run in declaration order, so tabContent and its lists
     * already exist when refresh fills them for the first time here.
     */
    init {
        groupList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        playlistList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // valueIsAdjusting skips the in-between events of a mouse drag, and loading skips the
        // events fired by refresh itself.
        groupList.addListSelectionListener { if (!it.valueIsAdjusting && !loading) showGroupItems() }
        playlistList.addListSelectionListener { if (!it.valueIsAdjusting && !loading) showPlaylistItems() }
        refresh()
    }

    /**
     * Builds one column: the title, the content stretched to take the spare height, then a row of
     * the buttons, each followed by a 4-pixel gap.
     */
    private fun section(title: String, content: CWidget, vararg buttons: CButton): CWidget = CVBox().apply {
        setPadding(CInsets(0, 4, 0, 4))
        +CLabel(title)
        +content
        +CHBox().apply {
            for (button in buttons) {
                +button
                +CSpacer(4)
            }
        }
        setVgrow(content, FillPolicy.ALWAYS)
    }

    /** Shows the settings again, keeping the selections. */
    fun refresh() {
        // The flag is cleared in finally, so a failure while reading the settings cannot leave the
        // selection listeners silenced for good.
        loading = true
        try {
            val settings = repository.settings
            // Both indexes are read before the models are cleared, since clearing drops the
            // selection. An index is restored only if it is still in range: with index 3 selected
            // and one group removed, leaving three, nothing is selected.
            val groupIndex = groupList.selectedIndex
            val playlistIndex = playlistList.selectedIndex
            (groupList.model as DefaultListModel<String>).apply {
                clear()
                settings?.sceneGroups?.forEach { addElement(it.name) }
            }
            (playlistList.model as DefaultListModel<String>).apply {
                clear()
                settings?.playlists?.forEach { addElement(it.name) }
            }
            if (groupIndex in 0 until groupList.model.size) groupList.selectedIndex = groupIndex
            if (playlistIndex in 0 until playlistList.model.size) playlistList.selectedIndex = playlistIndex
        } finally {
            loading = false
        }
        // Called after the loading block, so the member views always match the restored
        // selections, even when restoring them fired no listener.
        showGroupItems()
        showPlaylistItems()
    }

    /**
     * getOrNull turns index -1 (nothing selected) or an index past the end into null, so every
     * action needing a selection simply returns.
     */
    private fun selectedGroup(): CSceneBlendingSettings.SceneGroup? = repository.settings?.sceneGroups?.getOrNull(groupList.selectedIndex)

    private fun selectedPlaylist(): CSceneBlendingSettings.Playlist? = repository.settings?.playlists?.getOrNull(playlistList.selectedIndex)

    private fun scenes(): List<CSceneDocument> = repository.sceneDocuments().orEmpty()

    /**
     * Looks the guid up among the scenes first, then among the scene groups, since a playlist
     * entry can name either; with no match the text of the guid is shown.
     */
    private fun sceneName(guid: Guid?): String =
        scenes().firstOrNull { it.sceneSource.guid == guid }?.sceneSource?.sceneName
            ?: repository.sceneGroups().firstOrNull { it.guid == guid }?.name ?: guid.toString()

    /**
     * A new table model is built on each call, so the weight listener always belongs to the model
     * that is currently shown. Only column 1 is editable, and its Float class makes the table use
     * a number editor.
     */
    private fun showGroupItems() {
        val group = selectedGroup()
        val rows = Vector<Vector<Any?>>()
        group?.list?.forEach { rows.add(Vector<Any?>(listOf(sceneName(it.sceneGuid), it.weight))) }
        val model = object : DefaultTableModel(rows, Vector<Any?>(listOf(Messages.translate("CUB3-1605"), Messages.translate("CUB3-1462")))) {
            override fun isCellEditable(row: Int, column: Int): Boolean = column == 1
            override fun getColumnClass(columnIndex: Int): Class<*> = if (columnIndex == 1) java.lang.Float::class.java else Any::class.java
        }
        model.addTableModelListener { e ->
            if (e.type != TableModelEvent.UPDATE || e.column != 1 || e.firstRow < 0) return@addTableModelListener
            val item = selectedGroup()?.list?.getOrNull(e.firstRow) ?: return@addTableModelListener
            // A value that is not a number is ignored, and negatives are raised to 0: typing -0.5
            // stores 0.
            val weight = (model.getValueAt(e.firstRow, 1) as? Number)?.toFloat()?.coerceAtLeast(0f) ?: return@addTableModelListener
            // An unchanged weight makes no edit, so no empty step enters the undo history.
            if (weight != item.weight) edit { item.weight = weight }
        }
        groupItems.model = model
    }

    private fun showPlaylistItems() {
        (playlistItems.model as DefaultListModel<String>).apply {
            clear()
            selectedPlaylist()?.list?.forEach { addElement(sceneName(it.guid)) }
        }
    }

    /**
     * Returns null on cancel or on blank input after trimming, so callers leave the settings
     * untouched.
     */
    private fun askName(initial: String): String? =
        JOptionPane.showInputDialog(tabContent.jComponent, Messages.translate("CUB3-1486"), initial)?.trim()?.takeIf { it.isNotEmpty() }

    private fun addGroup() {
        val settings = repository.settings ?: return
        val name = askName("") ?: return
        edit { settings.sceneGroups.add(CSceneBlendingSettings.SceneGroup().also { it.name = name }) }
        // edit has already refreshed the list, so the new group is the last row; selecting it
        // shows its empty member table.
        groupList.selectedIndex = settings.sceneGroups.size - 1
    }

    private fun renameGroup() {
        val group = selectedGroup() ?: return
        val name = askName(group.name) ?: return
        edit { group.name = name }
    }

    /**
     * The group and every playlist entry naming its guid are removed in one edit, so a single undo
     * brings both back.
     */
    private fun removeGroup() {
        val settings = repository.settings ?: return
        val group = selectedGroup() ?: return
        // Playlist entries of the group go with it.
        edit {
            settings.sceneGroups.remove(group)
            settings.playlists.forEach { playlist -> playlist.list.removeIf { it.guid == group.guid } }
        }
    }

    private fun addSceneToGroup() {
        val group = selectedGroup() ?: return
        // Only scenes not already in the group are offered; when none are left, chooseScene
        // returns null and nothing is added.
        val scene = chooseScene(scenes().filter { doc -> group.list.none { it.sceneGuid == doc.sceneSource.guid } }) ?: return
        edit { group.list.add(CSceneBlendingSettings.SceneGroupItem(scene.sceneSource.guid)) }
    }

    private fun removeSceneFromGroup() {
        val group = selectedGroup() ?: return
        // selectedRow is -1 when no row is chosen.
        val index = groupItems.selectedRow.takeIf { it >= 0 } ?: return
        edit { group.list.removeAt(index) }
    }

    private fun addPlaylist() {
        val settings = repository.settings ?: return
        val name = askName("") ?: return
        edit { settings.playlists.add(CSceneBlendingSettings.Playlist().also { it.name = name }) }
        playlistList.selectedIndex = settings.playlists.size - 1
    }

    private fun renamePlaylist() {
        val playlist = selectedPlaylist() ?: return
        val name = askName(playlist.name) ?: return
        edit { playlist.name = name }
    }

    private fun removePlaylist() {
        val settings = repository.settings ?: return
        val playlist = selectedPlaylist() ?: return
        edit { settings.playlists.remove(playlist) }
    }

    /** Adds a scene or a scene group at the end of the selected playlist. */
    private fun addToPlaylist() {
        val playlist = selectedPlaylist() ?: return
        // Scenes come before scene groups in the choices; the dialog shows only the names, and the
        // chosen name is mapped back to its guid by its position.
        val choices = scenes().map { it.sceneSource.guid as Guid to it.sceneSource.sceneName } +
            repository.sceneGroups().map { it.guid to it.name }
        if (choices.isEmpty()) return
        val names = choices.map { it.second }.toTypedArray()
        // Given an array of choices, showInputDialog offers them in a combo with the first one
        // preselected, and returns null on cancel.
        val chosen = JOptionPane.showInputDialog(tabContent.jComponent, Messages.translate("CUB3-1605"), "", JOptionPane.PLAIN_MESSAGE, null, names, names[0]) ?: return
        val guid = choices[names.indexOf(chosen)].first
        edit { playlist.list.add(CSceneBlendingSettings.PlaylistItem(guid)) }
    }

    private fun movePlaylistEntry(step: Int) {
        val playlist = selectedPlaylist() ?: return
        val index = playlistItems.selectedIndex.takeIf { it >= 0 } ?: return
        // A step of -1 moves the entry up and 1 moves it down; from index 0 a step of -1 gives -1,
        // which is out of range, so nothing changes.
        val to = index + step
        if (to !in playlist.list.indices) return
        // Removing and then inserting at the target swaps the entry with its neighbour: [A,B,C]
        // with index 1 and step 1 becomes [A,C] and then [A,C,B].
        edit { playlist.list.add(to, playlist.list.removeAt(index)) }
        // Set after edit, whose refresh has already refilled the entries, so the selection follows
        // the moved entry.
        playlistItems.selectedIndex = to
    }

    private fun removeFromPlaylist() {
        val playlist = selectedPlaylist() ?: return
        val index = playlistItems.selectedIndex.takeIf { it >= 0 } ?: return
        edit { playlist.list.removeAt(index) }
    }

    private fun chooseScene(choices: List<CSceneDocument>): CSceneDocument? {
        if (choices.isEmpty()) return null
        val names = choices.map { it.sceneSource.sceneName }.toTypedArray()
        val chosen = JOptionPane.showInputDialog(tabContent.jComponent, Messages.translate("CUB3-1605"), "", JOptionPane.PLAIN_MESSAGE, null, names, names[0]) ?: return null
        return choices[names.indexOf(chosen)]
    }

    /**
     * Runs [change] on the settings as one step of the viewer's scene undo history, then shows the
     * result here and in the scene lists of the viewer.
     */
    private fun edit(change: () -> Unit) {
        // Without settings (no linked animation) the change is not run at all. Otherwise the
        // change is bracketed by two snapshots, and the undo step writes one of them back into the
        // same settings object.
        val settings = repository.settings ?: return
        val before = Snapshot(settings)
        change()
        val after = Snapshot(settings)
        viewerPanel.activeDocument.sceneUndoManager().addEdit(object : AbstractUndoableEdit() {
            override fun undo() {
                // super.undo and super.redo keep AbstractUndoableEdit's state checks; they throw
                // when the step cannot be undone or redone in that state.
                super.undo()
                before.restore(settings)
                changed()
            }

            override fun redo() {
                super.redo()
                after.restore(settings)
                changed()
            }
        })
        // Also runs for the first change, so the panel and the main panel show it at once.
        changed()
    }

    private fun changed() {
        // Marks every document of the animation modified, then refreshes this panel and the
        // playlist and scene lists of the main panel, if there is one.
        viewerPanel.activeDocument.animationFileContent()?.updateLastModifiedTimeOfAllDocs()
        refresh()
        viewerPanel.mainUI.mainPanel?.let {
            it.updatePlaylist()
            it.updateSceneList()
        }
    }

    /** The state of the settings at one moment, to put back on undo or redo. */
    private class Snapshot(settings: CSceneBlendingSettings) {
        /**
         * Weights are stored per item because weight edits change the items in place rather than
         * replacing them.
         */
        private val groups = settings.sceneGroups.map { group ->
            Triple(group, group.name, group.list.map { it to it.weight })
        }
        /**
         * Only the membership and order of playlist entries are recorded, since no action here
         * changes an entry in place.
         */
        private val playlists = settings.playlists.map { playlist ->
            Triple(playlist, playlist.name, playlist.list.toList())
        }

        fun restore(settings: CSceneBlendingSettings) {
            // The lists are cleared and refilled, not replaced, so the settings keep the list
            // objects other code holds.
            settings.sceneGroups.clear()
            for ((group, name, items) in groups) {
                group.name = name
                group.list.clear()
                for ((item, weight) in items) {
                    item.weight = weight
                    group.list.add(item)
                }
                settings.sceneGroups.add(group)
            }
            settings.playlists.clear()
            for ((playlist, name, items) in playlists) {
                playlist.name = name
                playlist.list.clear()
                playlist.list.addAll(items)
                settings.playlists.add(playlist)
            }
        }
    }
}
