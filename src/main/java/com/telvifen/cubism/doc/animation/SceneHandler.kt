package com.telvifen.cubism.doc.animation

import com.telvifen.core.CopyParam
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.animation.movie.core.CMvMovieInfo
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.type.CTrackGuid
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyObject
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder

/**
 * Edits of a scene that can be undone. The `prepare` functions are called before the scene is
 * changed: they keep its state of that moment, and the undo they return brings it back (redo
 * brings back the changed state).
 */
class SceneHandler(val scene: CSceneSource) {

    /** Undo of the track tree: which tracks each group holds, in which order. */
    fun prepareTrackListUndo(): ACUndoable = SnapshotUndo("Track List", ::captureTrackList) { state ->
        for ((group, children) in state) group.replaceChildren(children)
    }

    /** Undo of the scene settings: name, tag, target version, frame rate, length, work area, markers and the loop editing aid. */
    fun prepareSceneUndo(): ACUndoable = SnapshotUndo("Scene", { SceneState(scene) }, { it.restore(scene) })

    /** Undo of the scene settings and the track tree. */
    fun prepareUndo(): ACUndoable = GroupUndo("Scene").apply {
        // Both snapshots are taken here, before the change. Each part restores its own state.
        addEdit(prepareSceneUndo())
        addEdit(prepareTrackListUndo())
    }

    /** Same as [prepareUndo]: the state of the scene before a change of its settings. */
    fun createSnapshot(): ACUndoable = prepareUndo()

    private fun captureTrackList(): List<Pair<CMvTrack_Group_Source, List<ICMvTrack_Source>>> {
        // A scene without a root track gives an empty snapshot, and its undo changes nothing.
        val root = scene.rootTrack ?: return emptyList()
        // The root and every nested group are kept, so tracks moved between groups come back too.
        val groups = listOf(root) + root.allChildTracks.filterIsInstance<CMvTrack_Group_Source>()
        // toList copies each child list now, so later changes to a group do not reach the
        // snapshot.
        return groups.map { it to it.childTracks.toList() }
    }

    private class SceneState(scene: CSceneSource) {
        private val name: String = scene.sceneName
        private val tag: String? = scene.tag
        private val targetVersion: CETargetVersion.Animation = scene.targetVersion
        private val exportMotionFile = scene.isExportMotionFile
        /**
         * Deep copy, because restore writes back into the scene's own movieInfo with reinit
         * instead of replacing it.
         */
        private val movieInfo: CMvMovieInfo = scene.movieInfo.deepCopy(CopyParam.backupParam)
        /**
         * Copies of the marker map and onion skin set; the scene's own collections keep changing.
         */
        private val marker = HashMap(scene.marker)
        private val onionSkinMarker = HashSet(scene.onionSkinMarker)
        private val loopMotionEditAssist = scene.loopMotionEditAssist

        fun restore(scene: CSceneSource) {
            scene.sceneName = name
            scene.tag = tag
            scene.targetVersion = targetVersion
            scene.isExportMotionFile = exportMotionFile
            // Written into the existing movieInfo object, so the scene keeps the same instance.
            scene.movieInfo.reinit(movieInfo, CopyParam.backupParam)
            // Cleared and refilled in place, so the scene keeps its own collection objects.
            scene.marker.clear()
            scene.marker.putAll(marker)
            scene.onionSkinMarker.clear()
            scene.onionSkinMarker.addAll(onionSkinMarker)
            scene.loopMotionEditAssist = loopMotionEditAssist
        }
    }

    /**
     * Adds the bookmark label [keyObject] to the labels of its track ([CustomListKeyObject.ownerTrackGuid]);
     * the undo returned takes it out again.
     */
    fun addLabel(keyObject: CustomListKeyObject): ACUndoable = changeLabels(keyObject.ownerTrackGuid) { it.add(keyObject) }

    /** Adds the bookmark label [keyObject] as one edit of the scene that can be undone. */
    fun addKeyObject(keyObject: CustomListKeyObject) = asEdit { addLabel(keyObject) }

    /** Takes out the bookmark label [keyObject] from its track, as one edit that can be undone. */
    fun removeLabel(keyObject: CustomListKeyObject) = asEdit { changeLabels(keyObject.ownerTrackGuid) { it.remove(keyObject) } }

    /** Takes out every bookmark label of the track [trackGuid], as one edit that can be undone. */
    fun removeLabels(trackGuid: CTrackGuid) = asEdit { changeLabels(trackGuid) { it.clear() } }

    @Suppress("DEPRECATION")
    private fun changeLabels(trackGuid: CTrackGuid, change: (MutableList<CustomListKeyObject>) -> Unit): ACUndoable {
        // The track must hold bookmarks. An unknown guid or a track of another kind makes the cast
        // throw.
        val labels = (scene.getTrackSource(trackGuid) as IParameterBookmarkHolder).bookMarkLabelSet.labels
        // The snapshot is taken before change runs, so undo brings back the labels as they were.
        val undo = SnapshotUndo("Bookmark Label", { labels.toList() }) { state ->
            labels.clear()
            labels.addAll(state)
        }
        // The change happens here, after the snapshot; callers only record the undo that is
        // returned.
        change(labels)
        return undo
    }

    private fun asEdit(change: () -> ACUndoable) {
        val editMode = scene.editMode
        // Without an edit mode the labels still change, but no undo is recorded.
        val undo = editMode?.beginEdit("Bookmark Label")
        val edit = change()
        if (undo != null) {
            // The label edit joins the open undo before the edit is ended.
            undo += edit
            editMode.endEdit(false, null)
        }
    }
}
