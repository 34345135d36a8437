package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.animation.SnapshotUndo
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo

/**
 * Edits of one track that can be undone. The `prepare` functions are called before the track is
 * changed: they keep its state of that moment, and the undo they return brings it back (redo
 * brings back the changed state).
 */
class TrackHandler(val track: ICMvTrack_Source) {

    fun source(): ICMvTrack_Source = track

    /** Undo of the track's own settings: name, range, state flags, user data and placement. */
    fun prepareTrackUndo(): ACUndoable = SnapshotUndo("Track", { TrackState(track) }, { it.restore(track) })

    /** Undo of the track's effects: their attributes and keys. */
    fun prepareEffectUndo(): ACUndoable = SnapshotUndo("Track Effects", {
        // Deep copies, so the snapshot does not follow later edits of the effects.
        track.effectManager.effectList.map { it.deepCopy(CopyParam.backupParam) as ICMvEffect }
    }, { copies ->
        for (copy in copies) {
            // Effects removed since the snapshot are skipped; effects added since are left as they
            // are.
            val effect = track.effectManager.getEffect(copy.id) ?: continue
            // Taken before reinit, which can replace the attribute array with new objects.
            val current = effect.attrList.associateBy { it.id }
            effect.reinit(copy, CopyParam.backupParam)
            // the attributes stay the objects the rows, the selection and the graph editor hold
            effect.attrList = effect.attrList.map { restored ->
                current[restored.id]?.takeIf { it.javaClass == restored.javaClass }?.also { it.reinit(restored, CopyParam.backupParam) } ?: restored
            }.toTypedArray()
            // Set after reinit so the effect belongs to this track whatever the copy held.
            effect.track = track
        }
        track.setDirty()
    })

    /** Same as [prepareTrackUndo]. */
    fun prepareUndo(): ACUndoable = prepareTrackUndo()

    /** Undo of the attributes of the track's effects (same as [prepareEffectUndo]). */
    fun prepareAttrUndo(): ACUndoable = prepareEffectUndo()

    /** Undo of the whole track: its settings and its effects. */
    fun createUndoable(): ACUndoable = createUndo("Track")

    /** [createUndoable] under the name [name]. */
    fun createUndo(name: String): ACUndoable = GroupUndo(name).apply {
        // Settings first, then effects; both are snapshots taken now.
        addEdit(prepareTrackUndo())
        addEdit(prepareEffectUndo())
    }

    /** The settings of a track at one moment. */
    private class TrackState(track: ICMvTrack_Source) {
        private val name = track.name
        private val renameFlag = track.renameFlag
        private val start = track.start
        private val duration = track.duration
        private val visible = track.getVisible()
        private val editable = track.getEditable()
        private val mute = track.getMute()
        private val solo = track.getSoloSwitch()
        private val guide = track.isGuide()
        private val repeat = track.isRepeat()
        /**
         * A copy, so later edits of the track's user data leave the snapshot as it was.
         */
        private val userData = HashMap(track.userData)

        fun restore(track: ICMvTrack_Source) {
            track.name = name
            track.renameFlag = renameFlag
            track.start = start
            track.duration = duration
            track.setVisible(visible)
            track.setEditable(editable)
            track.setMute(mute)
            track.setSoloSwitch(solo)
            track.setGuide(guide)
            track.setRepeat(repeat)
            // Refilled in place so the map object the track hands out stays the same.
            track.userData.clear()
            track.userData.putAll(userData)
            track.setDirty()
        }
    }
}
