/*
 * Bound to the arrow tool mode, this action selects parameter-control markers under the mouse on
 * the canvas, cycles through overlapping ones on repeated presses, and drags the selected ones.
 * ParamCtrlMarkerSelectTool decides at press time whether a ParamCtrlMarkerDragAction is created
 * or an empty action. The drag action then sorts each event through determineDragState. A press
 * selects or clears, a drag moves markers inside one undo group, a hover shows a marker name, and
 * a release or onEnd finishes the drag. The dragStarted and clearOnRelease fields carry state from
 * the press to the release of one gesture.
 */
package com.telvifen.cubism.view.context.action.markerSelection

import com.telvifen.cursor.CursorSet
import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlSelectRef
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupUpdater
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.ParamCtrlMarkerUtil
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlSceneInstance
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlTrackSourceProvider
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.ui.SelectionChangeNotifier
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextActionD
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineSelectionUtil
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Arrow

object ParamCtrlMarkerAction2 : ContextActionD {

    override val actions: List<ActionProvider<out ActionContext>> = listOf(ParamCtrlMarkerSelectTool)

    /**
     * Keeps only selected points that are ParamCtrlSelectRef and whose owner marker shows its icon
     * at the current time, so hidden markers are neither moved nor counted as a selection. The
     * `as` cast throws ClassCastException if sceneSource is not an IParamCtrlTrackSourceProvider.
     */
    fun getSelectedMarkers(actionManager: MovieTrackActionManager): List<ParamCtrlSelectRef> =
        actionManager.selection.selectedPoints
            .filterIsInstance<ParamCtrlSelectRef>()
            .filter {
                ParamCtrlMarkerUtil.isCurrentShowIconImage(
                    it.owner,
                    actionManager.sceneSource as IParamCtrlTrackSourceProvider,
                    actionManager.currentTime
                )
            }

    // Picks the hit marker following the currently selected one, wrapping around to the first
    private fun findNextMarkerSource(actionManager: MovieTrackActionManager): AParamCtrlMarkerSource? {
        // Returns null when the scene view context is not a CEViewContext_SceneView.
        val sceneViewContext = actionManager.sceneViewContext as? CEViewContext_SceneView ?: return null
        val scene = sceneViewContext.sceneInstance
        // Candidates are taken in track order and then marker-list order, and that order fixes the
        // cycle. Select-locked markers, markers not showing their icon, and markers whose nearest
        // canvas point is missing or outside the hit test at the mouse are all dropped.
        val markers = sceneViewContext.sceneSource.allTracks
            .filterIsInstance<IParamCtrlSupportedTrackSource>()
            .flatMap { it.paramCtrlGrpSet.paramCtrlMarkerList }
            .filter {
                !it.isSelectLock &&
                        ParamCtrlMarkerUtil.isCurrentShowIconImage(
                            it,
                            scene.source as IParamCtrlTrackSourceProvider,
                            scene.currentTime
                        )
            }
            .filter {
                val nearest = it.getNearestCanvasPos(
                    actionManager.mouseCanvasPos,
                    scene as IParamCtrlSceneInstance
                )
                nearest != null &&
                        ParamCtrlMarkerUtil.isHitCanvasPos(actionManager, nearest)
            }
        val selectedMarkerGuids = actionManager.selection.selectedPoints
            .filterIsInstance<ParamCtrlSelectRef>()
            .map { it.owner.guid }
        // If several selected markers are candidates, the first in list order sets the base. With
        // candidates [A, B, C]: B selected gives index 1 and returns C; C selected gives 2, and
        // 2+1 equals the size 3, so the base resets to -1 and A is returned; with none selected,
        // indexOfFirst gives -1 and A is returned. With no candidates, -1+1 equals the size 0, so
        // getOrNull(0) returns null.
        var baseIndex = markers
            .indexOfFirst { selectedMarkerGuids.contains(it.guid) }
        if (baseIndex + 1 == markers.size) {
            baseIndex = -1
        }
        return markers.getOrNull(baseIndex + 1)
    }

    object ParamCtrlMarkerSelectTool : ActionProvider<MovieTrackActionManager> {

        override val actions: List<ActionDefinition> = listOf(
            ActionDefinition(
                ActionCategory.paramCtrlMarkerSelect(),
                "(Ctrl)+(Alt)+(Shift)+MouseLeft",
                ToolMode_Arrow
            )
        )

        override fun createAction(
            actionManager: MovieTrackActionManager,
            actionDefinition: ActionDefinition,
            isActionOnLabel: Boolean
        ): AbstractActionOption? {
            // With the arrow tool, a selection holding non-marker points is dropped first
            if (actionManager.currentToolGroup == ToolGroup_Arrow &&
                actionManager.selection.selectedPoints.any { it !is ParamCtrlSelectRef }
            ) {
                actionManager.selection.clearSelection()
                actionManager.selection.clearHoveringObject()
                actionManager.selectionListener.onSelectionCleared()
            }

            // A drag action is returned when a marker is under the mouse, or when nothing is hit
            // but visible markers are already selected, so that a press off the markers can still
            // drag them. Only with neither is an empty action created.
            return if (findNextMarkerSource(actionManager) != null) {
                ParamCtrlMarkerDragAction(actionDefinition)
            } else if (getSelectedMarkers(actionManager).isEmpty()) {
                createEmptyAction("no select and hit.")
            } else {
                ParamCtrlMarkerDragAction(actionDefinition)
            }
        }
    }

    class ParamCtrlMarkerDragAction(
        private val toolInfo: ActionDefinition
    ) : AbstractActionOption() {

        /**
         * Computed anew for each event by determineDragState, never stored.
         */
        enum class DragState {
            MOVE,
            CAN_SELECT,
            ILLEGAL
        }

        private val toolKind = ActionCategory.paramCtrlMarkerDrag()

        override val title: ActionCategory get() = toolKind

        /**
         * Set on the first MOVE drag event so the undo group is opened only once per gesture.
         * finishDrag clears it.
         */
        private var dragStarted = false

        /** A press away from the markers kept the selection for a drag; a release without one clears it. */
        private var clearOnRelease = false

        init {
            isEnabled = true
        }

        /**
         * The cursor follows the same classification as apply. Because MOVE requires a drag event,
         * hovering over a marker gives the select cursor even while markers are selected.
         */
        override fun getDefaultSetting(n: ActionContext): CursorSet {
            return when (determineDragState(n as MovieTrackActionManager)) {
                DragState.CAN_SELECT -> CubismSettings.selectCursor()
                DragState.MOVE -> CubismSettings.moveCursor()
                else -> CubismSettings.defaultCursor()
            }
        }

        override fun apply(n: ActionContext) {
            val actionManager = n as MovieTrackActionManager
            val dragState = determineDragState(actionManager)

            if (n.isPressEvent()) {

                // A press away from any marker clears the whole selection; when visible markers
                // are selected, only at a release without a drag, so a drag moves them. Selecting
                // a marker replaces the selection with that one marker (Shift adds it).
                clearOnRelease = false
                if (dragState == DragState.CAN_SELECT) {
                    selectMarker(actionManager)
                } else if (getSelectedMarkers(actionManager).isEmpty()) {
                    actionManager.selection.clearHoveringObject()
                    actionManager.selection.clearSelection()
                    SelectionChangeNotifier.notifyCleared()
                } else {
                    clearOnRelease = true
                }
                // Runs after every press, whichever branch was taken, so listeners see the
                // selection as left by the press.
                n.selectionListener.onSelectionChanged(actionManager.selection.selectedPoints)
                n.requestUpdate()

            } else if (n.isDragEvent()) {

                // Drag events in any state other than MOVE do nothing.
                if (dragState == DragState.MOVE) {
                    actionManager.selection.clearHoveringObject()
                    val diff = n.dragDelta
                    val selectedMarkers = getSelectedMarkers(actionManager)
                    // Before the first move, one undo group is opened and an undo from every track
                    // instance's handler is added, so the state before the drag is recorded.
                    if (!dragStarted) {
                        val groupUndo = n.beginUndoGroup("ParamCtrlMarker Drag")
                        for (trackInstance in actionManager.trackInstances) {
                            groupUndo += trackInstance.source.handler.createUndo(
                                "ParamCtrlMarker drag parameters"
                            )
                        }
                    }
                    dragStarted = true
                    for (ref in selectedMarkers) {
                        // Each marker's new position is its current goal position on the canvas
                        // plus dragDelta.
                        val targetPos = ref.currentGoalPosOnCanvas + diff
                        ref.moveToCanvas(targetPos)
                    }

                    // Runs once after all selected markers have moved.
                    actionManager.sceneViewContext.paramCtrlDragUpdater.update()
                }
            } else if (n.isMoveEvent()) {

                // On hover, CAN_SELECT shows the name of the marker a press would select next in
                // the cycle, MOVE shows the nearest visible marker, and any other state clears the
                // hover.
                when (dragState) {
                    DragState.CAN_SELECT -> {
                        val selectMarker = findNextMarkerSource(actionManager)
                        showMarkerName(actionManager, selectMarker)
                    }
                    DragState.MOVE -> {
                        val selectMarker = findNearestMarker(actionManager)
                        showMarkerName(actionManager, selectMarker)
                    }
                    else -> {
                        actionManager.selection.clearHoveringObject()
                    }
                }

            } else if (n.isReleaseEvent()) {
                // Example: with visible markers selected, a press off the markers sets
                // clearOnRelease. Releasing without dragging then clears the selection, while
                // dragging first keeps it.
                if (clearOnRelease && !dragStarted) {
                    actionManager.selection.clearHoveringObject()
                    actionManager.selection.clearSelection()
                    SelectionChangeNotifier.notifyCleared()
                    n.selectionListener.onSelectionChanged(actionManager.selection.selectedPoints)
                }
                clearOnRelease = false
                // Runs on every release, with or without a drag, so selected markers are always
                // marked volatile and the timeline refreshed.
                finishDrag(actionManager)
            }
        }

        private fun showMarkerName(
            actionManager: MovieTrackActionManager,
            selectMarker: AParamCtrlMarkerSource?
        ) {
            // With marker names turned off in the settings, any hover is cleared and nothing is
            // shown.
            if (!AppSetting.tool.paramCtrlSetting.isShowMarkerName) {
                actionManager.selection.clearHoveringObject()
                return
            }

            // A null marker, a marker without a track guid, or a guid with no matching track
            // instance returns early and leaves the current hover as it was.
            if (selectMarker == null) return
            val markerTrack =
                selectMarker.trackGuid?.let {
                    actionManager.scene.getParamCtrlTrackInstance(it)
                } ?: return

            val trackSelection = markerTrack
                .controllableTrackSource.trackSource.selection

            // The hover target is set on the track's own selection, and that selection then
            // becomes the hovering object.
            trackSelection.setHoverTargetObject(selectMarker)
            actionManager.selection.setHoveringObject(trackSelection)
        }

        override fun onEnd(n: ActionContext) {
            val actionManager = n as MovieTrackActionManager
            // The superclass end and the group updater run first. The drag is finished here only
            // if a release did not already reset dragStarted.
            super.onEnd(n)
            ParamCtrlGroupUpdater.onActionEnd(actionManager)

            if (dragStarted) {
                finishDrag(actionManager)
            }
        }

        private fun finishDrag(actionManager: MovieTrackActionManager) {
            val selectedMarkers = getSelectedMarkers(actionManager)

            // Each selected visible marker is marked volatile and its track's calculator is
            // invalidated before the modified time and timeline refresh run through
            // executeWithUndo.
            for (ref in selectedMarkers) {
                ref.setVolatile()
                ref.track.jacPCCalculator.invalidate()
            }
            actionManager.executeWithUndo {
                actionManager.doc.updateLastModifiedTime()
                TimelineUtils.refresh()
            }
            dragStarted = false
        }

        private fun determineDragState(actionManager: MovieTrackActionManager): DragState {
            // Order matters: MOVE is checked before CAN_SELECT, so a drag with a selection moves
            // markers even when another marker lies under the mouse.
            return when {
                getSelectedMarkers(actionManager).isNotEmpty() &&
                        actionManager.isDragEvent() -> DragState.MOVE
                findNextMarkerSource(actionManager) != null -> DragState.CAN_SELECT
                else -> DragState.ILLEGAL
            }
        }

        private fun selectMarker(actionManager: MovieTrackActionManager) {
            // Returns without changing the selection if the context is not a scene view or no
            // marker is hit.
            val sceneViewContext = actionManager.sceneViewContext as? CEViewContext_SceneView ?: return
            val scene = sceneViewContext.sceneInstance
            val selectMarker =
                findNextMarkerSource(actionManager) ?: return

            TimelineSelectionUtil.selectMarkers(
                scene,
                listOf(selectMarker),
                actionManager.isAddModifierDown()
            )
            // The marker's rows in the timeline are expanded after it is selected.
            TimelineSelectionUtil.expandRowsWithGuids(listOf(selectMarker))
        }

        /**
         * Unlike findNextMarkerSource, select-locked markers are included and no hit test is
         * applied; the nearest visible marker is chosen regardless of distance.
         */
        private fun findNearestMarker(actionManager: MovieTrackActionManager): AParamCtrlMarkerSource? {
            val sceneViewContext = actionManager.sceneViewContext as? CEViewContext_SceneView ?: return null
            // percent is 100 divided by the canvas scale, or 1 when the scale is null. For
            // example, a scale of 200 gives 0.5, so a canvas distance of 10 counts as 5.
            val percent = sceneViewContext.canvasScale?.let { 100.0f / it } ?: 1.0f
            val scene = sceneViewContext.sceneInstance

            val markers = sceneViewContext.sceneSource.allTracks
                .filterIsInstance<IParamCtrlSupportedTrackSource>()
                .flatMap { it.paramCtrlGrpSet.paramCtrlMarkerList }
                .filter {
                    ParamCtrlMarkerUtil.isCurrentShowIconImage(
                        it,
                        scene.source as IParamCtrlTrackSourceProvider,
                        scene.currentTime
                    )
                }

            if (markers.isEmpty()) return null
            var firstMarker = markers.first()
            // A single candidate is returned without measuring, even if it has no nearest canvas
            // position.
            if (markers.size == 1) return firstMarker

            // A marker whose nearest canvas position is null counts as Float.MAX_VALUE and is
            // picked only if no marker has a smaller distance.
            var min = firstMarker
                .getNearestCanvasPos(actionManager.mouseCanvasPos, scene as IParamCtrlSceneInstance)
                ?.distance(actionManager.mouseCanvasPos)
                ?.times(percent)
                ?: Float.MAX_VALUE

            for (i in 1 until markers.size) {
                val marker = markers[i]
                val distance = marker
                    .getNearestCanvasPos(actionManager.mouseCanvasPos, scene)
                    ?.distance(actionManager.mouseCanvasPos)
                    ?.times(percent)
                    ?: Float.MAX_VALUE
                // The comparison is strict, so ties keep the earlier marker. With distances [5, 3,
                // 3], the second marker is returned.
                if (min.compareTo(distance) > 0) {
                    firstMarker = marker
                    min = distance
                }
            }

            return firstMarker
        }
    }
}
