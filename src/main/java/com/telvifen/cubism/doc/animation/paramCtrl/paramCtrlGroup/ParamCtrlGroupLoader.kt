package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.SnapshotUndo
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlTargetAssessor.AParamCtrlTargetAssessor
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.serialize.UUSerialize
import com.telvifen.ui.window.CWindow
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.util.log.AppLogger
import java.io.File
import javax.swing.JFileChooser

/**
 * Reads and writes the parameter controllers of a track (kept in a file beside its model file,
 * "<model name>.paramctrl"), and makes the undo steps of edits that involve links between markers.
 */
object ParamCtrlGroupLoader {
    /**
     * Extension of the controller file. load compares it without regard to case.
     */
    const val EXTENSION = "paramctrl"

    /** The parameter controller file of the model [modelFile]. */
    fun fileFor(modelFile: File): File = File(modelFile.absoluteFile.parentFile, modelFile.nameWithoutExtension + "." + EXTENSION)

    /** Reads the controllers saved beside [modelFile] into [set]; false when there is no such file or it cannot be read. */
    fun load(modelFile: File, set: ParamCtrlGroupSet): Boolean {
        // A path that already has the extension is read as it is. Any other path is taken as the
        // model file, and the file beside it is read, e.g. "dir/hero.model" gives
        // "dir/hero.paramctrl".
        val file = if (modelFile.extension.equals(EXTENSION, true)) modelFile else fileFor(modelFile)
        if (!file.exists()) return false
        return try {
            // A file holding anything other than a set is treated as absent. [set] is touched only
            // after the whole file was read, so a failed read leaves it as it was.
            val loaded = UUSerialize.deserializeFromFile(file) as? ParamCtrlGroupSet ?: return false
            set.replaceWith(loaded)
            true
        } catch (e: Exception) {
            // Read errors are logged and reported as false, not thrown.
            AppLogger.error("parameter controller file not read : ${file.path} : ${e.message}")
            false
        }
    }

    /** Reads the controllers saved beside the model of [track] into it and refits its attributes. */
    fun load(track: IParamCtrlSupportedTrackSource): Boolean {
        val modelFile = track.modelSourceFile ?: return false
        val loaded = load(modelFile, track.paramCtrlGrpSet)
        // Attributes are refitted only when the set was actually replaced.
        if (loaded) track.resetAttrParamCtrlGroup()
        return loaded
    }

    /** Exports the controllers of [track] to the file chosen (over [window]); the file beside its model is proposed. */
    fun loadInWindow(track: IParamCtrlSupportedTrackSource, window: CWindow): Boolean {
        val chooser = JFileChooser(track.modelSourceFile?.parentFile)
        track.modelSourceFile?.let { chooser.selectedFile = fileFor(it) }
        // Cancelling the dialog writes nothing and returns false.
        if (chooser.showSaveDialog(window.jWindow) != JFileChooser.APPROVE_OPTION) return false
        return save(chooser.selectedFile ?: return false, track.paramCtrlGrpSet)
    }

    /** Writes the controllers of [set] to [file]. */
    fun save(file: File, set: ParamCtrlGroupSet): Boolean = UUSerialize.serializeToFile(file, set)

    /** Undo of the whole controller set of a track: made before a change, it brings the set back. */
    fun toUndoable(set: ParamCtrlGroupSet): ACUndoable =
        SnapshotUndo("ParamCtrl", { set.deepCopy(CopyParam.backupParam) }, { set.reinit(it, CopyParam.backupParam) })

    /**
     * Removes the links of the other markers of [scene] that follow [marker] (which is being
     * removed); the undo puts them back.
     */
    fun createRemoveUndo(marker: AParamCtrlMarkerSource, scene: CSceneSource): ACUndoable =
        unlink(scene) { it.targetParamCtrlMarkerGuid == marker.guid }

    /**
     * Removes the links of markers that follow markers of [track] (which is being removed from its
     * scene); the undo puts them back. Null when the track is in no scene.
     */
    fun createTargetLinkUndo(track: ICMvTrack_Source): ACUndoable? {
        val scene = track.get_sceneSource() ?: return null
        return unlink(scene) { it.targetTrackGuid == track.guid }
    }

    /**
     * The matching links are cleared at once. The returned undo gives each marker back its own
     * assessor object, and its redo clears them again.
     */
    private fun unlink(scene: CSceneSource, matches: (AParamCtrlTargetAssessor) -> Boolean): ACUndoable {
        // Markers of every supported track in the scene are searched, since a marker of any track
        // may follow the marker or track in question.
        val unlinked = scene.allParamCtrlTrackSource
            .flatMap { it.paramCtrlGrpSet.paramCtrlMarkerList }
            .mapNotNull { m -> m.paramCtrlTargetAssessor?.takeIf(matches)?.let { m to it } }
        // The links are cleared before the undo is built, so the caller gets a change already
        // made. With no match the undo holds an empty list and does nothing.
        for ((m, _) in unlinked) m.paramCtrlTargetAssessor = null
        val group = GroupUndo("Unlink ParamCtrl Markers")
        group.addEdit(com.telvifen.undo.LambdaUndo("Unlink ParamCtrl Markers", unlinked, { list ->
            for ((m, assessor) in list) m.paramCtrlTargetAssessor = assessor
        }, { list ->
            for ((m, _) in list) m.paramCtrlTargetAssessor = null
        }))
        return group
    }
}
