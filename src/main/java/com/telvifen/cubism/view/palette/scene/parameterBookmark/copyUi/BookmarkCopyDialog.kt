package com.telvifen.cubism.view.palette.scene.parameterBookmark.copyUi

import app.text.Messages
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.ParameterBookmarkLabelInfo
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.ParameterBookmarkTrackAdapter
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.OkCancelDialog

/**
 * ブックマークのコピーダイアログ: copies bookmark labels of a track ([source]) to another track of
 * the scene. The labels of the source are shown in the left column, beside the same label of the
 * chosen target track when it has one; the checked labels the target lacks are added to it.
 */
@Suppress("DEPRECATION")
class BookmarkCopyDialog private constructor(
    owner: CWindow,
    private val pack: CECompletePack,
    private val source: ParameterBookmarkTrackAdapter,
    private val targets: List<ParameterBookmarkTrackAdapter>,
) : OkCancelDialog(Messages.translate("CUB3-3338"), owner = owner.jWindow) {

    /**
     * The names are in the order of targets, so the combo's selected index is an index into
     * targets.
     */
    private val targetCombo = CComboBox(targets.map { it.getTrackName() })

    private val rows = CHBox()

    /** The labels of the source that are checked, with their check boxes. */
    private val checks = ArrayList<Pair<ParameterBookmarkLabelInfo, CCheckBox>>()

    /**
     * No selection (index -1) or an empty target list gives null.
     */
    private val target: ParameterBookmarkTrackAdapter?
        get() = targets.getOrNull(targetCombo.selectedIndex)

    init {
        // The rows and their check boxes are rebuilt for each target chosen.
        targetCombo.setOnSelected { buildRows() }
        val content = CVBox().apply {
            +CHBox().apply {
                +CLabel(source.getTrackName())
                +targetCombo
            }
            +CScrollPane(rows).apply { prefSize = CSize(480, 360) }
        }
        setContent(content)
        setOnConfirm { copyChecked() }
        // The first build shows the target the combo starts with.
        buildRows()
    }

    /** Lays out the labels of the source beside those of the target chosen. */
    private fun buildRows() {
        rows.removeAll()
        checks.clear()
        // Without a target the rows stay empty, so copyChecked has nothing to copy.
        val target = target ?: return
        val sourceColumn = CVBox()
        val buttonColumn = CVBox()
        val targetColumn = CVBox()
        // Equal entries of the source are shown once.
        for (entry in source.entries.distinct()) {
            val left = LabelCoLpyDialogInterlockFoldingPane(entry, HEAD_HEIGHT, source, target)
            // The label is paired with the target's label that equals it, by the equality of
            // ParameterBookmarkLabelInfo.
            val pairEntry = target.entries.firstOrNull { it == entry }
            val right: CWidget = if (pairEntry != null) {
                LabelCoLpyDialogInterlockFoldingPane(pairEntry, HEAD_HEIGHT, target, source)
            } else {
                // The three columns are separate boxes, so each source label must add one widget
                // to every column to keep the rows lined up. A blank pane stands in for a missing
                // target label.
                CFoldingPane().apply { setTop(CLabel(" ")) }
            }
            // A label the target has, or none of whose parameters the target's model has, is not copied.
            val check = CCheckBox("", pairEntry == null && target.hasAnyParameter(entry)).apply {
                isEnabled = pairEntry == null && target.hasAnyParameter(entry)
            }
            val buttonPane = CFoldingPane().apply { setTop(check) }
            // Folding one row folds its partner and its check pane too, so the columns stay
            // aligned.
            left.setOtherFolding(right, buttonPane) {}
            (right as? LabelCoLpyDialogInterlockFoldingPane)?.setOtherFolding(left, buttonPane) {}
            checks += entry to check
            sourceColumn.add(left)
            buttonColumn.add(buttonPane)
            targetColumn.add(right)
        }
        rows.add(sourceColumn)
        rows.add(buttonColumn)
        rows.add(targetColumn)
        // The rebuilt rows are laid out again.
        revalidate()
    }

    /** Adds the checked labels to the target, as one edit that can be undone. */
    private fun copyChecked() {
        val target = target ?: return
        val chosen = checks.filter { it.second.isSelected }.map { it.first }
        // With nothing checked, no undo step is made.
        if (chosen.isEmpty()) return
        // Without an edit mode of the scene nothing is copied.
        val editMode = target.holder.trackSource.sceneSource.editMode ?: return
        val undo = editMode.beginEdit(Messages.translate("CUB3-3338"))
        for (entry in chosen) target.addMissingBookmark(undo, entry)
        // The labels added between beginEdit and endEdit undo as one step.
        editMode.endEdit(false, null)
        pack.repaintCanvas()
    }

    companion object {
        private const val HEAD_HEIGHT = 22

        /**
         * Opens the dialog over [window] for the labels of [holder]; the other tracks of its scene
         * that carry bookmarks are the targets.
         */
        fun openCopyDialog(window: CWindow, pack: CECompletePack, holder: IParameterBookmarkHolder) {
            // The targets are every track of the scene that carries bookmarks, except the source
            // itself (compared by guid).
            val targets = holder.trackSource.sceneSource.allTracks
                .filterIsInstance<IParameterBookmarkHolder>()
                .filter { it.trackGuid != holder.trackGuid }
                .map { ParameterBookmarkTrackAdapter(it) }
            BookmarkCopyDialog(window, pack, ParameterBookmarkTrackAdapter(holder), targets).apply {
                pack()
                setLocationRelativeTo(window.jWindow)
                isVisible = true
            }
        }
    }
}
