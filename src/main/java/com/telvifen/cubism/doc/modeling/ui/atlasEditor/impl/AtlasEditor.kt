/*
 * Holds the atlas editor's state and commands. Each atlas in dataModel.atlases() gets an
 * AtlasCanvas tab and an EditorSession at the same index, and rebuildTabs remakes them all, so the
 * selected tab index picks the session. One EditUndoManager records every change. Atlas adds,
 * deletes and moves get their own edit objects, whose undo and redo rebuild the tabs. Placement
 * changes get a snapshot edit recorded just before the change. isModified reports whether anything
 * can be undone, and AtlasDialog uses it to decide whether to ask before discarding.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.AtlasDialog
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.edits.AddAtlasEdit
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.edits.DeleteAtlasEdit
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.edits.MoveAtlasEdit
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs.DraggableTabPane
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs.IndexPair
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs.IndexPairListener
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout.AtlasLayerItem
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout.AtlasLayout
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout.AutoLayout
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout.LayoutSettings
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.modelImageList.TAE_ModelImageList
import jp.lanlanex.ui.undo.EditUndoManager
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.KeyEvent
import java.awt.geom.AffineTransform
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.KeyStroke
import javax.swing.undo.AbstractUndoableEdit

/**
 * The texture atlas editor: a tab per atlas showing its placed model images, the list of the
 * model's images beside it, and the commands on the placements (add and remove images, add,
 * delete and reorder atlases, automatic layout, layout check), with their undo history.
 */
class AtlasEditor(private val dialog: AtlasDialog, val dataModel: TAE_DataModel) {

    /**
     * One history shared by all atlases. Its canUndo doubles as the modified flag.
     */
    private val undoManager = EditUndoManager()
    private val tabs = DraggableTabPane()
    /**
     * Kept parallel, by index, to the tabs and to dataModel.atlases().
     */
    private val sessions = ArrayList<EditorSession>()
    /**
     * The image list gets a test of whether an image is already on the shown atlas (compared by
     * identity) and an action that places a chosen item there.
     */
    private val modelImageList = TAE_ModelImageList(dataModel, { image ->
        editorSession()?.atlasList?.layers?.any { (it as? TAE__EditLayer_ModelImage)?.modelImage === image } == true
    }) { item -> item?.let { addModelImages(listOf(it.modelImage)) } }

    /** Checks the placements of the shown atlas for overlaps, images out of bounds, scale and rotation. */
    val layoutChecker = LayoutChecker(this)

    /** The widget of the editor. */
    val component: JComponent = JPanel(BorderLayout())

    init {
        tabs.addChangeListener { onTabChanged() }
        tabs.addReorderListener(object : IndexPairListener {
            override fun onChange(value: IndexPair) {
                val atlas = dataModel.atlases().getOrNull(value.prev) ?: return
                // The atlas list is reordered the same way the tab was dragged, from prev to next.
                atlas.move(value.prev, value.next)
                undoManager.addEdit(MoveAtlasEdit(atlas, value.next, value.prev, value.prev, value.next).also {
                    it.addUndoRedoListener { rebuildTabs() }
                })
                // Tabs are rebuilt with the moved atlas selected.
                rebuildTabs(value.next)
            }
        })
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(button(Messages.translate("CUBI-0994")) { addAtlas() })
            add(button(Messages.translate("CUBI-0135")) { deleteAtlas() })
            add(button(Messages.label("Auto Layout")) { autoLayout(LayoutSettings.createDefault()) })
            add(button(Messages.translate("CUB3-3417")) { layoutChecker.showSettingsDialog() })
            add(button(Messages.label("Add Image")) { addModelImages(modelImageList.selectedModelImages) })
            add(button(Messages.label("Remove Image")) { removeSelectedImages() })
        }
        val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, modelImageList.component, tabs).apply { dividerLocation = 220 }
        component.add(buttons, BorderLayout.NORTH)
        component.add(split, BorderLayout.CENTER)
        val undoKey = KeyStroke.getKeyStroke(KeyEvent.VK_Z, java.awt.Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx)
        val redoKey = KeyStroke.getKeyStroke(KeyEvent.VK_Y, java.awt.Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx)
        // Undo and redo work anywhere in the focused window. refreshAll runs even when there was
        // nothing to undo.
        component.registerKeyboardAction({ if (undoManager.canUndo()) undoManager.undo(); refreshAll() }, undoKey, JComponent.WHEN_IN_FOCUSED_WINDOW)
        component.registerKeyboardAction({ if (undoManager.canRedo()) undoManager.redo(); refreshAll() }, redoKey, JComponent.WHEN_IN_FOCUSED_WINDOW)
        rebuildTabs()
    }

    private fun button(text: String, action: () -> Unit) = JButton(text).apply { addActionListener { action() } }

    fun dialog(): AtlasDialog = dialog

    /** The shown atlas and its canvas, or null without atlases. */
    fun editorSession(): EditorSession? = sessions.getOrNull(tabs.selectedIndex)

    /** Whether anything was changed in the editor. */
    fun isModified(): Boolean = undoManager.canUndo()

    /** Shows the atlases again as tabs, selecting the tab at [select]. */
    private fun rebuildTabs(select: Int = tabs.selectedIndex) {
        // Canvases and their listeners are made fresh on every rebuild; the old ones go with the
        // removed tabs.
        sessions.clear()
        tabs.removeAll()
        for (atlas in dataModel.atlases()) {
            // Each canvas records its own atlas's placements before a drag.
            val canvas = AtlasCanvas(atlas) { recordPlacements(atlas) }
            canvas.addLayerListener { modelImageList.updateList() }
            atlas.selection.addListener { canvas.repaint() }
            sessions.add(EditorSession(atlas, canvas))
            tabs.addTab(atlas.atlasName, canvas)
        }
        // The wanted index is clamped. After deleting the last of 3 tabs, for example, index 2
        // becomes 1.
        if (tabs.tabCount > 0) tabs.selectedIndex = select.coerceIn(0, tabs.tabCount - 1)
        // Called directly as well, so atlasView and the image list follow the new set of tabs.
        onTabChanged()
    }

    private fun onTabChanged() {
        // atlasView becomes null when no atlas is left.
        dataModel.atlasView = editorSession()?.panel
        modelImageList.updateList()
    }

    private fun refreshAll() {
        sessions.forEach { it.panel.refresh(false, false) }
        modelImageList.updateList()
    }

    /** Adds an atlas of the size of the shown one (or 2048 square). */
    private fun addAtlas() {
        val base = editorSession()?.atlasList
        // The proposed name counts the existing atlases, so with 3 atlases it is texture_03. A
        // cancelled or blank name adds nothing.
        val name = JOptionPane.showInputDialog(component, Messages.translate("CUB3-1486"), "texture_%02d".format(dataModel.atlases().size))
            ?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // There is no model atlas yet (null). The size is copied from the shown atlas, or is 2048
        // square when none is shown.
        val atlas = AtlasList(dataModel, null, name, base?.width ?: DEFAULT_SIZE, base?.height ?: DEFAULT_SIZE)
        // Appended at the end, so the new index is the old count.
        val index = dataModel.atlases().size
        dataModel.atlases().add(atlas)
        undoManager.addEdit(AddAtlasEdit(dataModel, atlas, index).also { it.addUndoRedoListener { rebuildTabs() } })
        rebuildTabs(index)
    }

    private fun deleteAtlas() {
        val atlas = editorSession()?.atlasList ?: return
        // The edit is made in its done state, which it reaches by taking the atlas out.
        dataModel.atlases().remove(atlas)
        val edit = DeleteAtlasEdit(dataModel, atlas)
        edit.addUndoRedoListener { rebuildTabs() }
        undoManager.addEdit(edit)
        // No index is passed, so the previously selected index is reused, clamped to the remaining
        // tabs.
        rebuildTabs()
    }

    /** Places [images] on the shown atlas, at its top left corner, where they are not placed yet. */
    private fun addModelImages(images: List<com.telvifen.cubism.doc.model.texture.modelImage.CModelImage>) {
        val session = editorSession() ?: return
        val atlas = session.atlasList
        // Images already on this atlas are skipped by identity, so adding twice creates no
        // duplicates.
        val toAdd = images.filter { image -> atlas.layers.none { (it as? TAE__EditLayer_ModelImage)?.modelImage === image } }
        if (toAdd.isEmpty()) return
        // Recorded only once something will change, so an empty add leaves no undo step.
        recordPlacements(atlas)
        atlas.selection.beginBatch()
        atlas.selection.clear()
        // Only the newly placed images end up selected.
        for (image in toAdd) atlas.selection.addLayer(dataModel.placeModelImage(atlas, image))
        atlas.selection.endBatch(0)
        session.panel.refresh(false, true)
        modelImageList.updateList()
    }

    private fun removeSelectedImages() {
        val session = editorSession() ?: return
        val atlas = session.atlasList
        // Copied, because removeLayer also takes each layer out of the selection during the loop.
        val selected = atlas.selection.layers.toList()
        if (selected.isEmpty()) return
        recordPlacements(atlas)
        selected.forEach { atlas.removeLayer(it) }
        session.panel.refresh(false, true)
        modelImageList.updateList()
    }

    /** Lays out the images of the shown atlas automatically with [settings]. */
    fun autoLayout(settings: LayoutSettings) {
        val session = editorSession() ?: return
        val atlas = session.atlasList
        val layout = AtlasLayout(atlas)
        // Only model-image layers that have an image take part. Without any, nothing is recorded
        // or moved.
        atlas.layers.forEach { layer -> if (layer is TAE__EditLayer_ModelImage && layer.modelImage != null) layout.layers.add(AtlasLayerItem(layer)) }
        if (layout.layers.isEmpty()) return
        recordPlacements(atlas)
        // Runs synchronously with a fresh cancel token that nothing cancels.
        AutoLayout(settings, layout, settings.modelImageLayout).layout(AutoLayout.CancelToken())
        // true refits the zoom to show the new layout.
        session.panel.refresh(true, false)
    }

    /**
     * Records the placements of [atlas] (which images, in which order, where) in the undo history
     * before they are changed.
     */
    private fun recordPlacements(atlas: AtlasList) {
        // The state before the change is taken now. The state after is taken at the first undo, so
        // redo brings back exactly what undo replaced.
        val before = snapshot(atlas)
        undoManager.addEdit(object : AbstractUndoableEdit() {
            private var after: List<Pair<AtlasList.LayerNode, AffineTransform>>? = null

            override fun undo() {
                super.undo()
                after = snapshot(atlas)
                restore(atlas, before)
            }

            override fun redo() {
                super.redo()
                after?.let { restore(atlas, it) }
            }

            override fun getPresentationName(): String = Messages.translate("CUB3-0970")
        })
    }

    /**
     * Transforms are copied, so later changes to a node's transform leave the snapshot as it was.
     */
    private fun snapshot(atlas: AtlasList) = atlas.layers.children.map { it to AffineTransform(it.transformToParent) }

    private fun restore(atlas: AtlasList, state: List<Pair<AtlasList.LayerNode, AffineTransform>>) {
        // The child list is rebuilt in snapshot order, reusing the same nodes, so removed images
        // return and added ones disappear.
        atlas.layers.children.clear()
        for ((node, transform) in state) {
            node.transformToParent = AffineTransform(transform)
            atlas.layers.children.add(node)
        }
        // Cleared, because the selection may name layers that are no longer placed.
        atlas.selection.clear()
        refreshAll()
    }

    companion object {
        private const val DEFAULT_SIZE = 2048
    }
}
