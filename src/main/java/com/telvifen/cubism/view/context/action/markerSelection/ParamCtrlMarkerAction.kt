/*
 * Drives mouse interaction with parameter-control markers in the scene view: adding single-point
 * markers on art meshes, drawing two-point line markers, removing the nearest marker, and
 * selecting or dragging marker points. ParamCtrlActionFactory creates one ParamCtrlActionHandler
 * per action. On every event the handler works out a ParamCtrlActionState from modifier keys, tool
 * mode, drag status and what lies under the cursor, and uses it both to choose the cursor and to
 * dispatch press, drag, release and move. A line marker needs a press, then a drag, then a
 * release: the press stores the start point in hoverTarget, and later state checks and finishLine
 * read it. Document edits are collected into group undos, and executeWithUndo then refreshes
 * selection, view and timeline.
 */
package com.telvifen.cubism.view.context.action.markerSelection

import com.telvifen.cursor.CursorSet
import com.telvifen.cubism.doc.animation.movie.track.IHoverAbleForAnimation
import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlRef
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupLoader
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.PointDragHelper
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.LineParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.ParamCtrlMarkerHelper
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.SinglePointParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint.ArtMeshParamCtrlPoint
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.animation.ui.CUIUtil
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextActionD
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtil
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ToolGroup_ParamCtrl
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ToolMode_ParamCtrl_Add
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ToolMode_ParamCtrl_Line
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ToolMode_ParamCtrl_Select
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ToolMode_ParamCtrl_Sub
import com.telvifen.type.CTrackGuid
import com.telvifen.type.Guid
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import java.awt.Color

@Suppress( "NAME_SHADOWING" )
object ParamCtrlMarkerAction : ContextActionD {
  /**
   * Registers the factory as the single provider for this context action.
   */
  override fun providers(): List<ActionProvider<out ActionContext>> = listOf( ParamCtrlActionFactory )

  /**
   * hoverTarget is a field of this instance, so a line start stored on press is seen by the drag
   * and release events that reach the same handler.
   */
  class ParamCtrlActionHandler(
      private val action: ActionDefinition
  ) : AbstractActionOption() {
    override val title: ActionCategory = ActionCategory.defaultCategory()
    override fun isContinuous(): Boolean = true

    // The order of checks decides the state. The sub modifier wins over everything, even a drag in
    // progress. Next comes an ongoing point drag, then the add or select modifier or the Select
    // tool, and only after that the tool mode. For example, holding the sub modifier in the Add
    // tool with a point under the cursor gives CAN_SUB.
    private fun resolveState( manager: MovieTrackActionManager): ParamCtrlActionState {
      // Both lookups run on every call, including branches that ignore their results.
      val selectablePoint = findNextSelectablePoint( manager )
      val hit = findTopHitArtMesh( manager )
      if ( manager.isSubModifierDown() )
        return if ( selectablePoint != null ) ParamCtrlActionState.CAN_SUB else ParamCtrlActionState.WILL_SUB
      if ( PointDragHelper.isDragging() )
        return ParamCtrlActionState.POINT_DRAG
      if ( manager.isAddModifierDown() || manager.isSelectModifierDown() || manager.toolMode == ToolMode_ParamCtrl_Select ) {
        val points = collectSelectedMarkerPoints( manager )
        // isNearCursor is asked about the drag start, so canMove becomes true only once the cursor
        // has left the neighbourhood of where the drag began.
        val canMove = ParamCtrlMarkerHelper.isNearCursor( manager, manager.dragStartPos ).not()
        // True when some selected, active point lies near the position where the drag started, not
        // near the current cursor.
        val hitsOnPoint = points.any { point ->
          ParamCtrlMarkerHelper.isNearPos( manager, point.pos, manager.dragStartPos )
        }
        // A drag starts only when all four conditions hold, for example pressing on a selected
        // point and then moving past the near threshold with the button held; otherwise the
        // gesture counts as selection.
        if ( points.isNotEmpty() && canMove && manager.isMouseDragged() && hitsOnPoint ) {
          return ParamCtrlActionState.POINT_DRAG
        }
        return ParamCtrlActionState.SELECT
      }
      return when ( manager.toolMode ) {
        ToolMode_ParamCtrl_Add -> {
          if ( hit != null )
            ParamCtrlActionState.CAN_ADD
          else
            ParamCtrlActionState.WILL_ADD
        }
        // With no stored start, the first two checks fail because isHoverPointInside returns false
        // and getHoverDrawableId returns null, so the outcome depends only on the hit. With a
        // start stored, ending on the start itself or off a mesh of the start's track gives
        // LINE_ERROR.
        ToolMode_ParamCtrl_Line -> {
          when {
            isHoverPointInside( manager ) ->
              ParamCtrlActionState.LINE_ERROR
            getHoverDrawableId( manager ) != null ->
              ParamCtrlActionState.CAN_LINE_END
            hoverTarget != null ->
              ParamCtrlActionState.LINE_ERROR
            hit != null ->
              ParamCtrlActionState.CAN_LINE_START
            else ->
              ParamCtrlActionState.WILL_LINE_START
          }
        }
        ToolMode_ParamCtrl_Sub -> {
          if ( selectablePoint != null )
            ParamCtrlActionState.CAN_SUB
          else
            ParamCtrlActionState.WILL_SUB
        }
        else -> ParamCtrlActionState.ILLEGAL
      }
    }

    // WILL_ADD, MOVE and ILLEGAL fall through to the default cursor. WILL_LINE_START shows the add
    // cursor even with no mesh under the cursor.
    override fun getDefaultSetting( context: ActionContext): CursorSet {
      val manager = context as MovieTrackActionManager
      return when ( resolveState( manager ) ) {
        ParamCtrlActionState.POINT_DRAG -> CubismSettings.moveCursor()
        ParamCtrlActionState.LINE_ERROR -> CubismSettings.errorCursor()
        ParamCtrlActionState.WILL_SUB -> CubismSettings.defaultCursor()
        ParamCtrlActionState.CAN_SUB -> CubismSettings.subCursor()
        ParamCtrlActionState.WILL_LINE_START,
        ParamCtrlActionState.CAN_ADD,
        ParamCtrlActionState.CAN_LINE_START,
        ParamCtrlActionState.CAN_LINE_END -> CubismSettings.addCursor()
        ParamCtrlActionState.SELECT -> CubismSettings.selectCursor()
        else -> CubismSettings.defaultCursor()
      }
    }

    // The state is resolved once per event and then drives exactly one branch for the event kind.
    override fun apply( context: ActionContext) {
      val manager = context as MovieTrackActionManager
      val state = resolveState( manager )
      if ( context.isMousePressed() ) {
        when ( state ) {
          // These states do nothing on press: selection waits for the release, and dragging is
          // handled by drag events.
          ParamCtrlActionState.MOVE,
          ParamCtrlActionState.SELECT,
          ParamCtrlActionState.POINT_DRAG -> Unit
          ParamCtrlActionState.CAN_LINE_START -> lineStart( manager )
          ParamCtrlActionState.CAN_ADD -> addMarkerAt( manager )
          // The marker removed comes from findNearestMarker, not from the point used to resolve
          // the state; hover and the whole selection are cleared afterwards.
          ParamCtrlActionState.CAN_SUB -> {
            removeSelectedMarker( manager )
            clearHoveringState( manager )
          }
          else -> clearHoveringState( manager )
        }
        // Runs after every press, including presses that made no change.
        refreshSelection( manager )
      } else if ( context.isMouseDragged() ) {
        when ( state ) {
          // While dragging over a valid end mesh, the preview line from the stored start is drawn
          // and the end mesh is highlighted.
          ParamCtrlActionState.CAN_LINE_END -> updateLineDrag( manager )
          ParamCtrlActionState.POINT_DRAG -> PointDragHelper.drag( manager )
          else -> manager.selector2.clearHoveringObject()
        }
      } else if ( context.isMouseReleased() ) {
        when ( state ) {
          // Any other release leaves hoverTarget set, so later line-mode states are still judged
          // against that start until finishLine or a new start replaces it.
          ParamCtrlActionState.CAN_LINE_END -> finishLine( manager )
          ParamCtrlActionState.SELECT -> {
            // With no point near the cursor, both hover and selection are cleared, and the early
            // return skips the rest of apply.
            val nextPoint = findNextSelectablePoint( manager ) ?: run {
              clearHoveringState( manager )
              return
            }
            selectPoint( manager, nextPoint )
          }
          // A release always ends a point drag that resolveState still reports.
          ParamCtrlActionState.POINT_DRAG -> PointDragHelper.endDrag( manager )
          else -> manager.selector2.clearHoveringObject()
        }
      } else if ( context.isMouseMoved() ) {
        // Mouse moves only update hover feedback and never change the document.
        when ( state ) {
          ParamCtrlActionState.CAN_ADD,
          ParamCtrlActionState.CAN_LINE_START -> hoverArtMesh( manager )
          ParamCtrlActionState.CAN_SUB -> hoverNearestMarker( manager )
          ParamCtrlActionState.SELECT -> hoverNextSelectablePoint( manager )
          else -> manager.selector2.clearHoveringObject()
        }
      }
    }

    // Ends any point drag and clears hover no matter which state the action was in, after the base
    // class has run its own end handling.
    override fun onEnd( context: ActionContext) {
      val manager = context as MovieTrackActionManager
      super.onEnd( context )
      PointDragHelper.endDrag( manager )
      manager.selector2.clearHoveringObject()
    }

    // Remembers the first point of a line marker; unlike findTopHitArtMesh, any track's topmost visible art mesh is used
    private fun lineStart( manager: MovieTrackActionManager) {
      // Without hit objects nothing is stored, and any previous hoverTarget stays.
      val hits = manager.getHitObjects() ?: return
      val objects = hits.filterIsInstance<ParamCtrlTrackInstance>()
        .flatMap { track ->
          track.hitTestObjectCache.map {
            Triple( track, it.first, it.second )
          }
        }
      if ( objects.isEmpty() )
        return
      // Only meshes with non-zero opacity count, and the one with the largest third value wins
      // across every hit track. For example, with values 2 on one track and 5 on another, 5 is
      // chosen.
      val hit = objects.filter {
        it.first.getArtMeshEntity( it.second )?.hasNonZeroOpacity() == true
      }.maxByOrNull { it.third } ?: return
      val (track, artMeshId, _) = hit
      // Maps the canvas mouse position into the track's local space, going through a 3D vector and
      // back to 2D.
      val localPos = track.canvasToTrackMat.transformVector3( manager.mousePos.toVector3() ).toVector2()
      // If no point can be created, hoverTarget keeps its old value.
      val artMeshPoint = ArtMeshParamCtrlPoint.create( track, artMeshId, localPos ) ?: return
      hoverTarget = Pair( track.controllableTrackSource.trackGuid, artMeshPoint )
      // Turns the marker display on if it is off, so the new start point can be seen.
      showMarkers( manager )
    }

    // Converts the stored start point back to canvas space and tests it against the cursor. It
    // returns false when there is no start or its track instance is missing.
    private fun isHoverPointInside( manager: MovieTrackActionManager): Boolean {
      val trackGuid = hoverTarget?.first ?: return false
      val point = hoverTarget?.second ?: return false
      val trackInstance = manager.sceneInstance().getParamCtrlTrackInstance( trackGuid ) ?: return false
      val canvasPos = trackInstance.trackToCanvasMat.transformVector2( point.getReferenceLocalPos( trackInstance ) )
      return ParamCtrlMarkerHelper.isNearCursor( manager, canvasPos )
    }

    // Returns the top-hit mesh only if it lies on the same track as the stored start, which
    // confines a line marker to one track.
    private fun getHoverDrawableId( manager: MovieTrackActionManager): CDrawableId? {
      val target = hoverTarget ?: return null
      val hit = findTopHitArtMesh( manager ) ?: return null
      if ( hit.first.controllableTrackSource.trackGuid != target.first )
        return null
      return hit.second
    }

    // getHoverDrawableId has already checked that the end mesh is on the start's track before
    // anything is built.
    private fun finishLine( manager: MovieTrackActionManager) {
      val artMeshId = getHoverDrawableId( manager ) ?: return
      val trackGuid = hoverTarget?.first ?: return
      val trackInstance = manager.sceneInstance().getParamCtrlTrackInstance( trackGuid ) ?: return
      val localPos = trackInstance.canvasToTrackMat.transformVector3( manager.mousePos.toVector3() ).toVector2()
      val endPoint = ArtMeshParamCtrlPoint.create( trackInstance, artMeshId, localPos ) ?: return
      val paramTrack = trackInstance.controllableTrackSource
      val paramCtrlGrpSet = paramTrack.paramCtrlGrpSet
      // The !! accesses depend on the null check above; nothing in this method resets hoverTarget
      // before the end.
      val pointName = hoverTarget!!.second.getPointName( paramTrack )
      val marker = LineParamCtrlMarkerSource( trackGuid, hoverTarget!!.second, endPoint, pointName )
      // Both points, the marker and its effect attributes are collected under one undo group
      // before executeWithUndo runs the refresh block.
      val undo = manager.createGroupUndo( "Add ParamCtrlMarker" )
      undo += paramCtrlGrpSet.addParamCtrlPoint( hoverTarget!!.second )
      undo += paramCtrlGrpSet.addParamCtrlPoint( endPoint )
      undo += paramCtrlGrpSet.addParamCtrlMarker( marker )
      undo += paramTrack.orAddParamCtrlGrpEffect.addParamCtrlMarkerAttrs( marker )
      manager.executeWithUndo {
        manager.selectionSync().refresh()
        manager.refreshView()
        TimelineUtil.resetTrackSources( listOf( paramTrack ) )
      }
      // Clears the existing selection first, so the new end point is selected starting from an
      // empty selection.
      clearHoveringState( manager )
      val ref = ParamCtrlRef( marker, endPoint, trackInstance )
      val trackSource = trackInstance.controllableTrackSource.trackSource
      trackSource.selection.pointSelector.select( ref, false )
      manager.selector2.addSelectedDefault( trackSource.selection )
      manager.sceneViewContext.repaintCanvas()
      refreshSelection( manager )
      // Resetting hoverTarget makes the next press start a new line instead of extending this one.
      hoverTarget = null
    }

    private fun updateLineDrag( manager: MovieTrackActionManager) {
      previewLine( manager )
      hoverArtMesh( manager )
    }

    // Draws nothing unless a start point is stored.
    private fun previewLine( manager: MovieTrackActionManager) {
      val point = hoverTarget?.second ?: return
      val trackGuid = hoverTarget?.first ?: return
      ParamCtrlMarkerHelper.showLinePreview( manager, point, trackGuid )
    }

    // Wraps the top-hit mesh in a temporary hover object. Its guid falls back to the entity guid
    // when the art mesh has none, and its name color comes from the current theme.
    private fun hoverArtMesh( manager: MovieTrackActionManager) {
      val hit = findTopHitArtMesh( manager ) ?: return
      val artMeshEntity = hit.first.getArtMeshEntity( hit.second ) ?: return
      val selection = hit.first.controllableTrackSource.trackSource.selection
      // The getters read the captured artMeshEntity each time they are called, not once when the
      // object is created.
      selection.setHoverTargetObject( object : IHoverAbleForAnimation {
        override val hoverGuid: Guid
          get() = artMeshEntity.artMeshGuid ?: artMeshEntity.entity.entityGuid
        override val hoverName: String
          get() = artMeshEntity.entity.entityName
        override val hoverNameColor: Color
          get() = FlatLaFCommon.theme.textHighlightColor()
      } )
      manager.selector2.setHoveringObject( selection )
    }

    private fun hoverNearestMarker( manager: MovieTrackActionManager) {
      val marker = findNearestMarker( manager ) ?: return
      hoverMarker( manager, marker )
    }

    private fun hoverNextSelectablePoint( manager: MovieTrackActionManager) {
      val ref = findNextSelectablePoint( manager ) ?: return
      hoverMarker( manager, ref.markerSource )
    }

    // When marker names are turned off in settings, hover is cleared instead of set. A null source
    // returns without clearing.
    private fun hoverMarker( manager: MovieTrackActionManager, source: AParamCtrlMarkerSource?) {
      if ( !AppSetting.tool.paramCtrlSetting.isShowMarkerName ) {
        manager.selector2.clearHoveringObject()
        return
      }
      val marker = source ?: return
      val trackInstance = manager.sceneInstance().getParamCtrlTrackInstance( marker.trackGuid ) ?: return
      val selection = trackInstance.controllableTrackSource.trackSource.selection
      selection.setHoverTargetObject( marker )
      manager.selector2.setHoveringObject( selection )
    }

    // Start point of the line marker being drawn
    private var hoverTarget: Pair<CTrackGuid, ArtMeshParamCtrlPoint>? = null

    // WILL_* means the tool could act but nothing suitable is under the cursor, and CAN_* means a
    // target is present. ILLEGAL covers tool modes other than the four handled ones.
    enum class ParamCtrlActionState {
      SELECT,
      POINT_DRAG,
      WILL_ADD,
      CAN_ADD,
      WILL_SUB,
      CAN_SUB,
      WILL_LINE_START,
      CAN_LINE_START,
      CAN_LINE_END,
      LINE_ERROR,
      MOVE,
      ILLEGAL
    }
  }

  /**
   * All four definitions use the same key text, one for each tool mode in the ParamCtrl group.
   */
  object ParamCtrlActionFactory : ActionProvider<MovieTrackActionManager> {
    override val toolModes: List<ActionDefinition> = listOf(
      ActionDefinition( ActionCategory.toolCategory(), "(Ctrl)+(Alt)+(Shift)+MouseLeft", ToolMode_ParamCtrl_Select ),
      ActionDefinition( ActionCategory.toolCategory(), "(Ctrl)+(Alt)+(Shift)+MouseLeft", ToolMode_ParamCtrl_Line ),
      ActionDefinition( ActionCategory.toolCategory(), "(Ctrl)+(Alt)+(Shift)+MouseLeft", ToolMode_ParamCtrl_Sub ),
      ActionDefinition( ActionCategory.toolCategory(), "(Ctrl)+(Alt)+(Shift)+MouseLeft", ToolMode_ParamCtrl_Add )
    )

    /**
     * When parameter-control points are selected in the ParamCtrl tool group, hover and selection
     * are cleared and re-synced before the handler is built. Each call returns a fresh handler, so
     * hoverTarget starts as null.
     */
    override fun createAction( manager: MovieTrackActionManager, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption {
      if (
        manager.toolGroup == ToolGroup_ParamCtrl &&
        manager.selector2.selectedPoints.any { it is ParamCtrlRef }
      ) {
        clearHoveringState( manager )
        manager.selectionSync().refresh()
      }
      return ParamCtrlActionHandler( definition )
    }
  }

  /**
   * Uses the same top-hit rule as line ends, so the marker lands on the first hit track's winning
   * mesh. If there is no hit or point creation fails, nothing changes.
   */
  fun addMarkerAt( manager: MovieTrackActionManager) {
    val hit = findTopHitArtMesh( manager ) ?: return
    val (track, artMeshId, _) = hit
    val canvasPos = manager.mousePos
    val localPos = track.canvasToTrackMat.transformVector3( canvasPos.toVector3() ).toVector2()
    val artMeshPoint = ArtMeshParamCtrlPoint.create( track, artMeshId, localPos ) ?: return
    val pointName = artMeshPoint.getPointName( track.controllableTrackSource )
    val marker = SinglePointParamCtrlMarkerSource(
      track.controllableTrackSource.trackGuid,
      artMeshPoint,
      pointName
    )
    val paramTrack = track.controllableTrackSource
    val paramCtrlGrpSet = paramTrack.paramCtrlGrpSet
    // The point, the marker and its effect attributes form one undo group, so they are recorded
    // together.
    val undo = manager.createGroupUndo( "Add ParamCtrlMarker" )
    undo += paramCtrlGrpSet.addParamCtrlPoint( artMeshPoint )
    undo += paramCtrlGrpSet.addParamCtrlMarker( marker )
    undo += paramTrack.orAddParamCtrlGrpEffect.addParamCtrlMarkerAttrs( marker )
    manager.executeWithUndo {
      manager.selectionSync().refresh()
      manager.refreshView()
      TimelineUtil.resetTrackSources( listOf( paramTrack ) )
    }
    // The selection is cleared after the commit, so afterwards only the new marker's point is
    // added through the point selector.
    clearHoveringState( manager )
    val ref = ParamCtrlRef( marker, artMeshPoint, track )
    val trackSource = track.controllableTrackSource.trackSource
    showMarkers( manager )
    trackSource.selection.pointSelector.select( ref, false )
    manager.selector2.addSelectedDefault( trackSource.selection )
    manager.sceneViewContext.repaintCanvas()
  }

  /**
   * Considers unlocked markers of every track that are active at the current time. It returns null
   * when there is no scene view or no such marker.
   */
  fun findNearestMarker( manager: MovieTrackActionManager): AParamCtrlMarkerSource? {
    val view = manager.sceneViewContext as? CEViewContext_SceneView ?: return null
    // The factor is 100 divided by the canvas scale, so a scale of 200 gives 0.5; with no scale it
    // is 1. The same factor multiplies every distance.
    val scale = view.getCanvasScale()?.let { 100.0f / it } ?: 1.0f
    val sceneInstance = view.sceneInstance
    val canvasPos = manager.mousePos
    val markers = view.sceneSource.allTracks
      .filterIsInstance<IParamCtrlSupportedTrackSource>()
      .map { it.paramCtrlGrpSet.paramCtrlMarkerList }
      .flatten()
      .filter { marker ->
        !marker.isSelectLock && ParamCtrlMarkerHelper.isActive(
          marker,
          sceneInstance.source,
          sceneInstance.currentTime
        )
      }
    if ( markers.isEmpty() )
      return null
    // A marker with no nearest canvas position counts as Float.MAX_VALUE. The comparison requires
    // strictly greater, so on a tie the earlier marker is kept; for example two markers both at
    // distance 10 keep the first.
    val nearest = markers.reduce { acc, candidate ->
      val distanceAcc = acc.getNearestCanvasPos( canvasPos, sceneInstance )
        ?.let { it.distance( canvasPos ) * scale } ?: Float.MAX_VALUE
      val distanceCandidate = candidate.getNearestCanvasPos( canvasPos, sceneInstance )
        ?.let { it.distance( canvasPos ) * scale } ?: Float.MAX_VALUE
      if ( java.lang.Float.compare( distanceAcc, distanceCandidate ) > 0 )
        candidate
      else acc
    }
    return nearest
  }

  /**
   * Builds (marker, art-mesh point) pairs in track order and then marker-list order, keeping only
   * unlocked, active markers whose point is near the cursor. Points that are not
   * ArtMeshParamCtrlPoint are dropped.
   */
  private fun findNextSelectablePoint( manager: MovieTrackActionManager): ParamCtrlRef? {
    val view = manager.sceneViewContext as? CEViewContext_SceneView ?: return null
    val sceneInstance = view.sceneInstance
    val visibleGuids = view.sceneSource.allTracks
      .filterIsInstance<IParamCtrlSupportedTrackSource>()
      .map {
        it.paramCtrlGrpSet.paramCtrlMarkerList.flatMap { markerSource ->
          markerSource.allParamCtrlPointGuids.mapNotNull { pointGuid ->
            ( it.paramCtrlGrpSet.getParamCtrlPoint( pointGuid ) as? ArtMeshParamCtrlPoint )?.let { point ->
              markerSource to point
            }
          }
        }
      }
      .flatten()
      .filter { ( markerSource, point ) ->
        when {
          markerSource.isSelectLock -> false
          !ParamCtrlMarkerHelper.isActive(
            markerSource,
            sceneInstance.source,
            sceneInstance.currentTime
          ) -> false
          else -> {
            // A marker whose track instance is missing is excluded rather than ending the whole
            // search.
            val trackInstance = sceneInstance.getParamCtrlTrackInstance( markerSource.trackGuid ) ?: return@filter false
            val canvasPos = trackInstance.trackToCanvasMat.transformVector2( point.getReferenceLocalPos( trackInstance ) )
            ParamCtrlMarkerHelper.isNearCursor( manager, canvasPos )
          }
        }
      }
    val selectedGuids = manager.selector2.selectedPoints.filterIsInstance<ParamCtrlRef>().map { it.markerSource.guid }
    // Matching is by marker guid, so for a marker with two points the first pair of that marker is
    // found.
    val selectionIndex = visibleGuids
      .indexOfFirst { ( marker, _ ) -> selectedGuids.contains( marker.guid ) }
    // Take the entry after the selected one, wrapping around to the first
    val cycled = if ( selectionIndex + 1 == visibleGuids.size ) -1 else selectionIndex
    // With 3 entries, a selection at index 0 gives index 1, a selection at index 2 wraps to index
    // 0, and no selection (index -1) gives index 0. With an empty list the result is null.
    val targetMarker = visibleGuids.getOrNull( cycled + 1 ) ?: return null
    val trackInstance = sceneInstance.getParamCtrlTrackInstance( targetMarker.first.trackGuid ) ?: return null
    return ParamCtrlRef( targetMarker.first, targetMarker.second, trackInstance )
  }

  /**
   * Removes the marker returned by findNearestMarker. Point guids that resolve to no point are
   * skipped, and the calculation-order undo and loader undo join the same group before the marker
   * and its effect attributes are removed.
   */
  fun removeSelectedMarker( manager: MovieTrackActionManager) {
    val view = manager.sceneViewContext as? CEViewContext_SceneView ?: return
    val sceneInstance = view.sceneInstance
    val marker = findNearestMarker( manager ) ?: return
    val trackSource = sceneInstance.source.getTrackSource( marker.trackGuid ) as? IParamCtrlSupportedTrackSource ?: return
    val paramCtrlGrpSet = trackSource.paramCtrlGrpSet
    val undo = manager.createGroupUndo( "Remove ParamCtrlMarker" )
    marker.allParamCtrlPointGuids.forEach {
      val point = paramCtrlGrpSet.getParamCtrlPoint( it ) ?: return@forEach
      undo += paramCtrlGrpSet.removeParamCtrlPoint( point )
    }
    undo += sceneInstance.source.paramCtrlCalculationOrderSet.calculationUndo
    undo += ParamCtrlGroupLoader.createRemoveUndo( marker, sceneInstance.source )
    undo += paramCtrlGrpSet.removeParamCtrlMarker( marker )
    undo += trackSource.orAddParamCtrlGrpEffect.removeParamCtrlMarkerAttrs( marker )
    manager.executeWithUndo {
      manager.selectionSync().refresh()
      manager.refreshView()
      TimelineUtil.resetTrackSources( listOf( trackSource ) )
    }
  }

  /**
   * Without the add modifier, both the global selection and the track's point selection are
   * replaced; with it, the new ref is added to what is already selected. The timeline rows for the
   * marker are then expanded.
   */
  private fun selectPoint( manager: MovieTrackActionManager, ref: ParamCtrlRef) {
    val trackSelection = ref.trackInstance.controllableTrackSource.trackSource.selection
    if ( manager.isAddModifierDown().not() ) {
      manager.selector2.clearSelection()
    }
    manager.selector2.addSelectedDefault( trackSelection )
    if ( manager.isAddModifierDown().not() ) {
      trackSelection.pointSelector.clear()
    }
    trackSelection.pointSelector.add( ref )
    manager.selectionSync().onSelectionChanged( manager.selector2.selectedPoints )
    manager.refreshView()
    CUIUtil.refreshPanels()
    TimelineUtil.expandRowsWithGuids( listOf( ref.markerSource ) )
  }

  /**
   * Clears the selection as well as the hover object.
   */
  private fun clearHoveringState( manager: MovieTrackActionManager) {
    manager.selector2.clearHoveringObject()
    manager.selector2.clearSelection()
  }

  private fun refreshSelection( manager: MovieTrackActionManager) {
    manager.selectionSync().onSelectionChanged( manager.selector2.selectedPoints )
    manager.refreshView()
  }

  /**
   * Keeps only selected refs whose marker is active at the current time and calls update on each
   * before returning them, so callers receive refs that have been updated with the manager.
   */
  fun collectSelectedMarkerPoints( manager: MovieTrackActionManager): List<ParamCtrlRef> {
    val selected = manager.selector2.selectedPoints
      .filterIsInstance<ParamCtrlRef>()
      .filter { ParamCtrlMarkerHelper.isActive( it.markerSource, manager.sceneSource(), manager.currentTime() ) }
    selected.forEach { it.update( manager ) }
    return selected
  }

  /**
   * Acts only when the marker display setting is off: it switches the setting on, then updates the
   * canvas and repaints the view component.
   */
  private fun showMarkers( manager: MovieTrackActionManager) {
    if ( !AppSetting.animation.isShowParamCtrlMarker ) {
      AppSetting.animation.isShowParamCtrlMarker = true
      val mainFrameCtrl = manager.sceneViewContext.getCompletePack().mainFrameCtrl
      mainFrameCtrl.canvasCtrl.updateCanvas()
      mainFrameCtrl.viewCtrl.viewComponent().repaint()
    }
  }

  // Topmost visible art mesh of the first hit track under the cursor
  private fun findTopHitArtMesh( manager: MovieTrackActionManager): Triple<ParamCtrlTrackInstance, CDrawableId, Int>? {
    // The track is fixed by the first visible entry in hit order before the maximum is taken. For
    // example, if track A has values 3 and 7 and a later track B has 9, this returns A's 7,
    // whereas lineStart would pick 9.
    val hits = manager.getHitObjects() ?: return null
    val objects = hits.filterIsInstance<ParamCtrlTrackInstance>()
      .flatMap { track ->
        track.hitTestObjectCache.map {
          Triple( track, it.first, it.second )
        }
      }
    val visible = objects.filter {
      it.first.getArtMeshEntity( it.second )?.hasNonZeroOpacity() == true
    }
    if ( visible.isEmpty() )
      return null
    val selectedTrack = visible.first().first
    return visible.filter { it.first == selectedTrack }.maxByOrNull { it.third }
  }

}
