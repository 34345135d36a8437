package com.telvifen.cubism.view.palette.timeline

import app.text.Messages
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.track.CParameterIdParser
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyAdapter
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.UUOption

/**
 * The items of the track menu for the parameter bookmark labels of the tracks selected in the
 * timeline: each runs the action of the right-click menu of a track on the selected tracks, and
 * the bookmark of the selected parameter attributes is shown in a window. A selection they cannot
 * act on is refused with a message.
 */
object BookmarkMenuActions {

    private val scene: CSceneSource? get() = TimelineState.currentSceneSource()

    /** The tracks selected in [scene] that carry bookmark labels. */
    private fun selectedHolders(scene: CSceneSource): List<IParameterBookmarkHolder> {
        // The selected items are mapped to their tracks. distinct makes a track with several
        // selected items act once.
        val holders = scene.document?.sceneEditMode?.selector?.getSelected().orEmpty().map { it.track }
            .filterIsInstance<IParameterBookmarkHolder>().distinct()
        // With no such track the user is told, and the empty list makes the callers act on
        // nothing.
        if (holders.isEmpty()) UUOption.showInformation(Messages.identity("Select a model track that carries bookmark labels."))
        return holders
    }

    /**
     * Shows, for each track with selected parameter attributes, a bookmark window of those
     * parameters, named after the track.
     */
    fun showBookmarkOfSelectedAttributes() {
        val doc = scene?.document ?: return
        // Attributes are grouped by track. IDs that do not parse are dropped, and so are tracks
        // left with none.
        val paramIds = TimelineState.selectedAttrs.filter { it.track is IParameterBookmarkHolder }
            .groupBy({ it.track as IParameterBookmarkHolder }, { CParameterIdParser.parse(it.id) })
            .mapValues { (_, ids) -> ids.filterNotNull() }.filterValues { it.isNotEmpty() }
        if (paramIds.isEmpty()) {
            UUOption.showInformation(Messages.identity("Select parameter attributes of a model track."))
            return
        }
        for ((holder, ids) in paramIds) {
            // Each track gets its own window, titled with the track name.
            doc.windowManager.show(CustomListKeyAdapter.createTitled(holder.trackSource.name, ids, holder))
        }
    }

    /** Takes out every bookmark label of the selected tracks. */
    fun removeLabelsOnSelectedTracks() {
        val scene = scene ?: return
        for (holder in selectedHolders(scene)) {
            BookmarkTrackRemoveAction(holder.trackSource, TimelineState.palette.mouseHandler)(ActionEventWrapper())
        }
        // The labels are rebuilt once, after every track is done.
        refreshLabels()
    }

    /** Copies the bookmark labels of each selected track to the other tracks of the animation with the same model. */
    fun copyLabelsOfSelectedTracks() {
        val scene = scene ?: return
        for (holder in selectedHolders(scene)) BookmarkShowAction(holder.trackSource)(ActionEventWrapper())
        refreshLabels()
    }

    /** Opens the dialog that copies bookmark labels from the (first) selected track to the others of its scene. */
    fun showLabelCopyDialog() {
        val scene = scene ?: return
        // Only the first selected track is used.
        val holder = selectedHolders(scene).firstOrNull() ?: return
        BookmarkCopyAction(TimelineState.palette.mouseHandler, holder.trackSource)(ActionEventWrapper())
        refreshLabels()
    }

    /** Builds the labels of the views again. */
    private fun refreshLabels() {
        val pack = TimelineState.getCompletePack()
        // Scene views and form animation views each have their own label controller.
        for (view in pack.allViewContext) {
            (view as? CEViewContext_SceneView)?.parameterBookmarkLabelController?.refresh()
            (view as? CEViewContext_FormAnimationView)?.parameterBookmarkLabelController?.refresh()
        }
        pack.repaintCanvas()
    }
}
