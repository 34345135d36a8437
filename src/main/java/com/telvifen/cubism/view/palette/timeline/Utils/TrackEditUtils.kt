/*
 * Opens, closes and cancels undoable timeline edits, and trims, shifts and bakes effect results
 * into tracks. Each opening path refuses when AppContext already reports an edit. Otherwise it
 * sets that flag, starts a GroupUndo on the current edit mode and appends a CustomObjectEmptyUndo
 * carrying caller data, then announces UNDO_BEGIN. One of finishEdit, cancelEdit or
 * finishOrCancelEdit must close the edit, and the shared pending flag, set by markPending, decides
 * whether finishOrCancelEdit commits or discards it. The trim and shift helpers rewrite frame
 * positions in place, while recalcAttrValues samples parameter curves through an effect
 * calculation and refits them.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CubismApp
import com.telvifen.cubism.doc.animation.io.IMotion3Exportable
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect_Calculation
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrI
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CBezierPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CIntSequence
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.effect.attr.xy.CXY_TNSSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Scene_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.isSourceValid
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor.GraphEditor
import com.telvifen.util.MathUtil
import com.telvifen.undo.CustomObjectEmptyUndo
import com.telvifen.undo.GroupUndo
import com.telvifen.util.UUOption
import jp.lanlanex.ui.event.UiEvent
import kotlin.math.max
import kotlin.math.min
import app.text.Messages

object TrackEditUtils {
    val instance get() = this

    /**
     * Only read and written through getEditing and setEditing; the edit methods below check and
     * set AppContext's editing flag instead.
     */
    private var editing = false
    var currentSource: ICMvTrack_Source? = null
        set(value) {
            field = value
        }
    /**
     * Records whether the open edit changed anything worth keeping; every begin, finish and cancel
     * path resets it so a mark never leaks into the next edit.
     */
    private var pending = false

    fun getEditing(): Boolean = editing

    fun setEditing(value: Boolean) {
        editing = value
    }

    /**
     * Adds the track, effect and, for Live2D sources, all-frame keyform undo data of one track,
     * and recurses into a group's link-valid children only when trackOnly is true.
     */
    private fun collectTrackUndo(
            undo: GroupUndo,
            trackSource: ICMvTrack_Source,
            trackOnly: Boolean,
    ) {
        undo += trackSource.handler.prepareTrackUndo()
        undo += trackSource.handler.prepareEffectUndo()
        val sourceL2D = trackSource as? CMvTrack_Live2DModel_Source
        val keyforms = sourceL2D?.formAnimationSet?.prepareUndoForAllFrames()
        undo += keyforms
        if (trackOnly) {
            val sourceGroup = trackSource as? CMvTrack_Group_Source
            if (sourceGroup != null) {
                for (child in sourceGroup.linkValidChildTracks) {
                    collectTrackUndo(undo, child, trackOnly)
                }
            }
        }
    }

    /**
     * Returns false without touching state when there is no edit mode, an edit is already open, or
     * no track is found; true means the caller owns an open edit.
     */
    fun beginTrackEdit(
            trackSource: ICMvTrack_Source? = null,
            setSceneInstance: Boolean = false,
            undoData: Any? = null,
    ): Boolean {
        val editMode = AppContext.getDocument().getCurrentEditMode() ?: return false
        if (AppContext.isEditing()) {
            return false
        }
        // Tracks come from the selected attribute rows plus the given source, deduplicated, so a
        // source that is also selected is recorded once; for rows A, A and trackSource A the list
        // is just [A].
        val selectedTracks =
                AppContext
                        .getSelectedRows()
                        .map {
                            val track = (it as? AAttributeRowEditPanel)?.getAttr()?.track
                            track
                        }
                        .plus(trackSource)
                        .distinct()
                        .filterNotNull()
        if (selectedTracks.isEmpty()) {
            return false
        }
        AppContext.setEditingFlag(true)
        pending = false
        val undo = editMode.beginEdit(Messages.translate("CUB3-1148"))
        for (track in selectedTracks) {
            // Passing false keeps group children out of the snapshot; only the listed tracks are
            // recorded.
            collectTrackUndo(undo, track, false)
        }
        // Only the first track's scene is recorded, so the track list and scene undo cover one
        // scene even when the selection spans several.
        val sceneSource = selectedTracks.firstOrNull()?.get_sceneSource()
        if (sceneSource != null) {
            undo += sceneSource.handler.prepareTrackListUndo()
            undo += sceneSource.handler.prepareSceneUndo()
        }
        // Runs on undo and redo, restoring the palette's scene instance when asked, announcing
        // UNDO_EXECUTE and redrawing rows and timeline so the view matches the restored data.
        undo.addUndoRedoListener {
            if (setSceneInstance) {
                AppContext.getActivePalette()
                        .setSceneInstance(AppContext.getActiveScene()!!, true)
            }
            AppContext.undoAction(UndoAction.UNDO_EXECUTE)
            TimelineUtils.refreshRows()
            AppContext.refreshTimeline()
        }
        // Appended last so getLastCustomUndo can recover undoData from the entry once the edit is
        // on the undo list.
        val customUndo = CustomObjectEmptyUndo()
        customUndo.setCustomObject(undoData)
        undo += customUndo
        AppContext.undoAction(UndoAction.UNDO_BEGIN)
        return true
    }

    /**
     * Despite the name, opens an edit for one track; it stays open until finishEdit or cancelEdit,
     * and does nothing when no edit mode exists or one is already open.
     */
    fun commitTrackEdit(
            trackSource: ICMvTrack_Source,
            setSceneInstance: Boolean = false,
            trackOnly: Boolean = false,
            undoData: Any? = null,
    ) {
        val editMode = AppContext.getDocument().getCurrentEditMode() ?: return
        if (AppContext.isEditing()) {
            return
        }
        AppContext.setEditingFlag(true)
        pending = false
        val undo = editMode.beginEdit(Messages.translate("CUB3-1148"))
        // trackOnly is forwarded, so true also records every link-valid child of a group track.
        collectTrackUndo(undo, trackSource, trackOnly)
        val sceneSource = trackSource.get_sceneSource()
        if (sceneSource != null) {
            undo += sceneSource.handler.prepareTrackListUndo()
            undo += sceneSource.handler.prepareSceneUndo()
        }
        undo.addUndoRedoListener {
            if (setSceneInstance) {
                AppContext.getActivePalette()
                        .setSceneInstance(AppContext.getActiveScene()!!, true)
            }
            AppContext.undoAction(UndoAction.UNDO_EXECUTE)
            TimelineUtils.refreshRows()
            AppContext.refreshTimeline()
        }
        val customUndo = CustomObjectEmptyUndo()
        customUndo.setCustomObject(undoData)
        undo += customUndo
        AppContext.undoAction(UndoAction.UNDO_BEGIN)
    }

    /**
     * Wraps a caller-built GroupUndo inside a new edit named after it; the caller's callback runs
     * before UNDO_EXECUTE on every undo and redo.
     */
    fun beginEditWith(groupUndo: GroupUndo, undoData: Any? = null, onUndoAction: (() -> Unit)? = null
    ) {
        val editMode = AppContext.getDocument().getCurrentEditMode() ?: return
        if (AppContext.isEditing()) {
            return
        }
        AppContext.setEditingFlag(true)
        pending = false
        val undo = editMode.beginEdit(groupUndo.getUndoName())
        undo += groupUndo
        undo.addUndoRedoListener {
            onUndoAction?.invoke()
            AppContext.undoAction(UndoAction.UNDO_EXECUTE)
        }
        val customUndo = CustomObjectEmptyUndo()
        customUndo.setCustomObject(undoData)
        undo += customUndo
        AppContext.undoAction(UndoAction.UNDO_BEGIN)
    }

    /**
     * Commits through endEdit with the optional update callback only when an edit is open, but
     * always clears the editing flag.
     */
    fun finishEdit(onEndAction: ((UiEvent) -> Unit)? = null) {
        if (AppContext.isEditing()) {
            val editMode = AppContext.getDocument().getCurrentEditMode()
            editMode?.endEdit(updateFunc = onEndAction)
            AppContext.undoAction(UndoAction.UNDO_END)
        }
        AppContext.setEditingFlag(false)
        pending = false
    }

    /**
     * Ends the open edit with true as endEdit's argument and announces UNDO_CANCEL; unlike
     * finishEdit it leaves the flag alone when no edit is open.
     */
    fun cancelEdit() {
        if (AppContext.isEditing()) {
            val editMode = AppContext.getDocument().getCurrentEditMode()
            editMode?.endEdit(true)
            AppContext.setEditingFlag(false)
            AppContext.undoAction(UndoAction.UNDO_CANCEL)
        }
        pending = false
    }

    fun markPending() {
        pending = true
    }

    /**
     * Commits when markPending was called since the edit began, otherwise discards it, so a drag
     * that changed nothing leaves no undo entry.
     */
    fun finishOrCancelEdit(onEndAction: ((UiEvent) -> Unit)? = null) {
        if (AppContext.isEditing()) {
            if (pending) {
                finishEdit(onEndAction)
            } else {
                cancelEdit()
            }
        }
        pending = false
    }

    /**
     * Reads the entry just before the manager's current position, the most recently applied one;
     * at position 0 getOrNull(-1) yields null, as does a non-group entry.
     */
    fun getLastGroupUndo(): GroupUndo? {
        val editMode =
                AppContext.getDocument().getCurrentEditMode() ?: return null
        val undoManager = editMode.getLinkedUndoManager() ?: return null
        return undoManager.getUndoList().getOrNull(undoManager.getCurrentPos() - 1) as? GroupUndo
    }

    /**
     * Searches only the top-level entries of that group, returning the first
     * CustomObjectEmptyUndo, the one the begin paths append.
     */
    fun getLastCustomUndo(): CustomObjectEmptyUndo? {
        val groupUndo = getLastGroupUndo() ?: return null
        return groupUndo.getEditList().filterIsInstance<CustomObjectEmptyUndo>().firstOrNull()
    }

    /**
     * Turns an absolute new start into a frame delta, for example start 10 and minStart 14 giving
     * +4; null sources are ignored.
     */
    fun trimStart(trackSource: ICMvTrack_Source?, minStart: Int) {
        if (trackSource == null) {
            return
        }
        val delta = minStart - trackSource.start
        trimStartAt(trackSource, minStart, delta)
    }

    fun trimStartAt(trackSource: ICMvTrack_Source, minStart: Int, delta: Int) {
        // Skips a track whose start is not before its end when the requested start lies beyond
        // that end.
        if (trackSource.start >= trackSource.end && minStart > trackSource.end) {
            return
        }
        // Caps the move so at least one frame remains: with duration 20 a delta of 30 becomes 19,
        // leaving duration 1.
        val clipped = min(trackSource.duration - 1, delta)
        val sceneSource = trackSource as? CMvTrack_Scene_Source
        if (sceneSource != null) {
            val adjusted =
                    if (!sceneSource.isTimeRemapped()) {
                        // A scene without time remapping cannot move its start earlier than its
                        // startFrame: start 10 and startFrame 4 give minDelta -6, so a delta of
                        // -10 becomes -6, start 4 and duration plus 6.
                        val minDelta = sceneSource.startFrame - sceneSource.start
                        val maxDelta = sceneSource.duration - 1
                        if (clipped < minDelta) {
                            minDelta
                        } else if (clipped > maxDelta) {
                            maxDelta
                        } else {
                            clipped
                        }
                    } else {
                        clipped
                    }
            // Start and duration change by the same amount so the end frame stays put.
            sceneSource.setStart(sceneSource.start + adjusted)
            sceneSource.setDuration(sceneSource.duration - adjusted)
        } else {
            trackSource.start += clipped
            trackSource.duration -= clipped
        }
    }

    /**
     * Turns an absolute new end into a delta, for example end 30 and maxEnd 25 giving -5; null
     * sources are ignored.
     */
    fun trimEnd(trackSource: ICMvTrack_Source?, maxEnd: Int) {
        if (trackSource == null) {
            return
        }
        val delta = maxEnd - trackSource.end
        trimEndAt(trackSource, maxEnd, delta)
    }

    fun trimEndAt(trackSource: ICMvTrack_Source, maxEnd: Int, delta: Int) {
        // Skips a track whose start is not before its end when the requested end lies before its
        // start.
        if (trackSource.start >= trackSource.end && maxEnd < trackSource.start) {
            return
        }
        // Caps shrinking so at least one frame remains: with duration 8 a delta of -20 becomes -7,
        // leaving duration 1.
        val clipped = max(1 - trackSource.duration, delta)
        val sceneSource = trackSource as? CMvTrack_Scene_Source
        if (sceneSource != null) {
            val adjusted =
                    if (!sceneSource.isRepeat() && !sceneSource.isTimeRemapped()) {
                        val minDelta = 1 - trackSource.duration
                        // A scene that neither repeats nor is time-remapped cannot extend past its
                        // resource scene's end: end 50 and resourceSceneEndFrame 60 cap a delta of
                        // 20 at 10.
                        val maxDelta = sceneSource.resourceSceneEndFrame - sceneSource.end
                        if (clipped < minDelta) {
                            minDelta
                        } else if (clipped > maxDelta) {
                            maxDelta
                        } else {
                            clipped
                        }
                    } else {
                        clipped
                    }
            // Only duration changes, so the start stays fixed and the end moves.
            sceneSource.setDuration(sceneSource.duration + adjusted)
        } else {
            trackSource.duration += clipped
        }
    }

    fun shiftTrack(trackSource: ICMvTrack_Source, frame: Int, recursive: Boolean = false) {
        shiftTrackData(frame, recursive, trackSource)
    }

    /**
     * Records the row's order range and the track's start and end in AppContext, flags a drag, and
     * seeds the frame guides at start minus duration and at end, or end + 1 when includeChildren
     * is false.
     */
    fun startRowDrag(trackSource: ICMvTrack_Source, includeChildren: Boolean = true) {
        val layout = TimelineUtils.findRowPanel(trackSource) ?: return
        AppContext.setOrderA(layout.getOrderNumber())
        AppContext.setOrderB(layout.getLastChildOrderNumber())
        AppContext.setStartB(trackSource.start)
        AppContext.setEndB(trackSource.end)
        AppContext.setDragging(true)
        TimelineUtils.beginDrag()
        DragFrameGuide.clear(false)
        DragFrameGuide.addFrame(trackSource.start - trackSource.duration)
        DragFrameGuide.addFrame(if (includeChildren) trackSource.end else trackSource.end + 1)
        TimelineUtils.repaintRows()
    }

    /**
     * Bakes lip sync into the exported key parameter curves whose ids the effect drives; returns
     * quietly when there is no lip sync, key parameter or attribute list, and opens no undo edit
     * itself.
     */
    fun applyLipSyncExport(exportable: IMotion3Exportable) {
        val lipSync = exportable.lipSync ?: return
        val paramAttrs =
                exportable
                        .keyParam
                        ?.attrList
                        ?.filter { it.id in lipSync.getEffectParameterAttrIds() }
                        as? List<CMvAttrF>
                        ?: return
        recalcAttrValues(paramAttrs, exportable.trackSource, lipSync)
    }

    /**
     * Same bake as applyLipSyncExport, driven by the eye blink effect's parameter ids.
     */
    fun applyEyeBlinkExport(exportable: IMotion3Exportable) {
        val eyeBlink = exportable.eyeBlink ?: return
        val paramAttrs =
                exportable
                        .keyParam
                        ?.attrList
                        ?.filter { it.id in eyeBlink.effectParameterAttrIds }
                        as? List<CMvAttrF>
                        ?: return
        recalcAttrValues(paramAttrs, exportable.trackSource, eyeBlink)
    }

    /**
     * When the model has no lip sync effect, shows a hint built from translated text and the
     * product's display name and changes nothing.
     */
    fun applyLipSync(trackSource: CMvTrack_Live2DModel_Source) {
        val lipSync = trackSource.lipSyncEffect
        if (lipSync == null) {
            val title = Messages.translate("CUB3-1692")
            val body =
                    String.format(
                            Messages.translate("CUB3-4356"),
                            CubismApp.Env.Product.getDisplayName()
                    )
            UUOption.showHint(
                    "$title\n$body",
                    Messages.translate("CUBI-0003"),
                    "HintLipSyncSetting",
                    false,
                    false,
            )
            return
        }
        val paramAttrs =
                trackSource
                        .keyParamEffect
                        ?.attrList
                        ?.filter { it.id in lipSync.getEffectParameterAttrIds() }
                        as? List<CMvAttrF>
                        ?: return
        // Opens the undo edit before values change so the bake and the clearing below form one
        // undo step, which finishEdit then commits regardless of the pending flag.
        commitTrackEdit(trackSource)
        recalcAttrValues(paramAttrs, trackSource, lipSync)
        // Once its result is written into the parameter curves, every attribute of the lip sync
        // effect is cleared.
        for (attr in lipSync.attrList) {
            attr.clearValue()
        }
        finishEdit()
        AppContext.refreshTimeline()
    }

    // Samples each curve three times per frame, applies the effect inside the track range
    // and refits the samples into a new bezier sequence.
    private fun recalcAttrValues(
            paramAttrs: List<CMvAttrF>,
            trackSource: ICMvTrack_Source,
            calculation: ICMvEffect_Calculation,
    ) {
        for (attr in paramAttrs) {
            // Samples below read the untouched attr.valueData while fitting writes into this copy,
            // which replaces it only after all samples exist.
            val workingSequence = attr.valueData!!.copy()!! as CMutableSequence
            // The sampling span reaches the last key frame when it lies on or past the track end
            // (the frame after the track), so keys after the track are refitted too and not cut
            // off.
            val keyLast =
                    if (attr.getKeyFrames().isNotEmpty() &&
                                    attr.getKeyFrames().last() >= trackSource.end
                    ) {
                        attr.getKeyFrames().last() + 1
                    } else {
                        trackSource.end
                    }
            // Three samples per frame from frame 0: keyLast 10 gives frameCount 27, so 28 samples
            // at frames 0, 1/3, 2/3 up to 9.0.
            val frameCount = (keyLast - 1) * 3
            val values =
                    DoubleArray(frameCount + 1) { index ->
                        val frame = index / 3.0
                        // Converts the frame to seconds with the movie's fps, the time base passed
                        // to the effect calculation.
                        val time = frame / trackSource.sceneSource.movieInfo.fps
                        var value = (attr.valueData!! as CMutableSequence).getDoubleValue(frame)
                        val frameFloat = frame.toDouble()
                        // The effect only alters samples from the track's start to its end
                        // inclusive; samples outside keep the curve's own value.
                        if (frame <= trackSource.end.toDouble() &&
                                        trackSource.start.toDouble() <= frameFloat
                        ) {
                            value =
                                    calculation.calcDoubleValue(
                                            attr.id,
                                            value,
                                            attr.rangeMin,
                                            attr.rangeMax,
                                            attr.valueData!!.getBaseValue(),
                                            time,
                                            false,
                                            0.0,
                                    )
                        }
                        value
                    }
            // Refits the samples into the working copy's points, using the same three samples per
            // frame as above and 0.005 as the other argument.
            workingSequence.fitSamples(values, 3, 0.005)
            attr.valueData = workingSequence
        }
    }

    /**
     * Moves a value by the change of a position with both ends floored at 0: delta 5 and clipPos 8
     * add 3, while delta -4 and clipPos 2 add only 2.
     */
    private fun offsetValue(delta: Int, clipPos: Int, value: Double): Double {
        return value + (max(clipPos, 0) - max(delta, 0))
    }

    /**
     * The anchor's shift is applied to both handles too, so the curve keeps its shape around the
     * key.
     */
    private fun offsetBezierPoint(delta: Int, clipPos: Int, pt: CBezierPt) {
        val anchorBefore = pt.anchor.doubleValue
        pt.anchor.doubleValue = offsetValue(delta, clipPos, pt.anchor.doubleValue)
        val deltaValue = pt.anchor.doubleValue - anchorBefore
        pt.next?.let { ctrl -> ctrl.doubleValue = ctrl.doubleValue + deltaValue }
        pt.prev?.let { ctrl -> ctrl.doubleValue = ctrl.doubleValue + deltaValue }
    }

    /**
     * Moves a track and everything timed inside it by dFrame; tracks not editable in the hierarchy
     * or not valid are left untouched, along with their children.
     */
    private fun shiftTrackData(dFrame: Int, withChildTracks: Boolean, source: ICMvTrack_Source) {
        if (!source.editableInHierarchy || !isSourceValid(source)) {
            return
        }
        source.start += dFrame
        (source as? CMvTrack_JavaSoundTrack_Source)?.let { it.startFrame += dFrame }
        (source as? CMvTrack_Scene_Source)?.let { it.setStartFrame(it.startFrame + dFrame) }
        val src = source
        for (effect in src.getEffectManager().getEffectList()) {
            for (attr in effect!!.getAttrList()) {
                when (attr) {
                    is CMvAttrF -> {
                        // For frame-valued attributes the key values are frame numbers too, so
                        // they are shifted as well as the key positions.
                        val bezierFrame = GraphEditor.isFrameValueAttr(attr)
                        (attr.getValueData() as? CMutableSequence)?.let { sequence ->
                            for (pt in sequence.getPoints()) {
                                val oldPos = pt.getPos()
                                pt.setPos(pt.getPos() + dFrame)
                                // Both handles move with their key so the curve keeps its shape in
                                // time.
                                pt.next?.let {
                                    it.posF = it.posF + dFrame
                                    it.pos = it.pos + dFrame
                                }
                                pt.prev?.let {
                                    it.posF = it.posF + dFrame
                                    it.pos = it.pos + dFrame
                                }
                                if (bezierFrame) {
                                    offsetBezierPoint(oldPos, oldPos + dFrame, pt)
                                }
                            }
                            // Key handles are refreshed and the sequence marked dirty and updated
                            // so cached curve data reflects the new positions.
                            GraphEditor.refreshKeyHandles(attr)
                            sequence.setDirty()
                            sequence.forceUpdate()
                        }
                    }
                    is CMvAttrI -> {
                        (attr.valueData as? CIntSequence)?.let { sequence ->
                            for (pt in sequence.points) {
                                pt.setPos(pt.getPos() + dFrame)
                            }
                            sequence.setDirty()
                        }
                    }
                    is CMvAttrPt -> {
                        val sequence = attr.getValueData()!! as CXY_TNSSequence
                        for (pt in sequence.points) {
                            pt.pos = pt.pos + dFrame
                        }
                        sequence.setDirty()
                    }
                    else -> {
                        // Attribute types other than float, int and point sequences are not
                        // expected here; the assertion only fires when JVM assertions are enabled.
                        assert(false) { Messages.translate("CUB3-0943") }
                    }
                }
            }
        }
        // Live2D parameter groups keep frame-step keys in separate int sequences outside the
        // effect list, so they are moved here.
        if (src is CMvTrack_Live2DModel_Source) {
            src.keyParamEffect?.getParameterGroupList()?.mapNotNull {
                        it.getAttrFrameStep()?.valueData as? CIntSequence
                    }
                    ?.forEach { sequence ->
                        for (pt in sequence.points) {
                            pt.pos = pt.pos + dFrame
                        }
                        sequence.setDirty()
                    }
        }
        (src as? CMvTrack_Live2DModel_Source)?.let { scene ->
            scene.formAnimationSet?.let { animSet ->
                animSet.getAllKeyformsForObjects()?.flatMap {
                            it.framePosKeyformList.asSequence().toList()
                        }
                        ?.forEach {
                            val f = it.framePos + dFrame
                            it.framePos = f
                        }
            }
        }
        // User data attached to the track moves by the same offset.
        src.moveAllUserData(dFrame)
        if (withChildTracks) {
            (src as? CMvTrack_Group_Source)?.let {
                // Recursion covers all childTracks, not only link-valid ones, and keeps
                // withChildTracks so whole nested groups move together.
                for (child in it.childTracks) {
                    shiftTrackData(dFrame, withChildTracks, child)
                }
            }
        }
    }

    /**
     * Ends a workspace drag on a track row: the edit opened on its first drag is committed when the
     * drag changed the track, else cancelled.
     */
    fun finishWorkspaceEdit() {
        finishOrCancelEdit()
        WorkspaceController.endDrag()
    }
}
