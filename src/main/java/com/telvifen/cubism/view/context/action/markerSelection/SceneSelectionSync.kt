package com.telvifen.cubism.view.context.action.markerSelection

import com.telvifen.cubism.doc.animation.ui.AnimationUiNotifier
import com.telvifen.cubism.doc.animation.ui.SelectionChangeNotifier
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.doc.selection.IPointRef

/**
 * Passes the selection made on the markers of the scene view on to the inspector and the
 * timeline.
 */
internal class SceneSelectionSync(private val manager: MovieTrackActionManager) {

    /** The inspector shows [points], and the timeline follows the new selection. */
    fun onSelectionChanged(points: List<IPointRef>) {
        // Completes the pack before reading the selection, so the inspector and the notifier act
        // on the same pack.
        val pack = manager.completePack
        // The selection is set before the inspector updates, so the update shows the new points
        // rather than the old ones.
        pack.selectionForInspector.setSelections(points)
        pack.updateInspector()
        // Listeners are told only after the inspector holds the new selection, so anything they
        // read from it is already current.
        AnimationUiNotifier.notifySelectionChanged()
    }

    /** The selection was cleared: the inspector shows nothing. */
    fun onSelectionCleared() {
        val pack = manager.completePack
        pack.selectionForInspector.clearSelections()
        pack.updateInspector()
        // The cleared notice goes out after the inspector is emptied, for the same reason as in
        // onSelectionChanged.
        SelectionChangeNotifier.notifyCleared()
    }

    /** Shows the points selected now again (after the markers have changed). */
    fun refresh() = onSelectionChanged(manager.selector.selectedPoints)
}
