/*
 * Turns mouse input on the timeline header row into playback, workspace, marker and onion-skin
 * edits, and keeps its drag state on the HeaderRowEditPanel it was built with. A press pauses
 * playback, hit-tests the row and stores the winning DragType; for most drag types it also opens
 * an edit through TimelineUtils. A left release commits a moved marker or onion-skin marker,
 * clears every drag field and closes the edit. Double-clicks in marker mode open the marker text
 * editor, and entering the row in marker mode starts a tooltip that leaving stops.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.headerPanel

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineTooltip
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.WorkspaceController
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopRangeDrawer
import com.telvifen.ui.event.ButtonStateUtil
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

class HeaderRowMouseHandler internal constructor(private val hp: HeaderRowEditPanel): MouseAdapter() {

	override fun mousePressed(e: MouseEvent?) {
		e ?: return

		TimelineState.pausePlayback()

		// The pressed frame is kept as the starting drag position, and the play head jumps to it
		// if no handle is hit.
		var mouse: Int = hp.calMousePosition(e.x)
		hp.prevDraggingPos = mouse
		// Set the popup menu for this panel
		if (TimelineState.isMarkerMode()) {
			hp.showPopupMenu(e)
		} else {
			hp.showOnionSkinMarkerPopupMenu(e)
		}

		// A right-button press only flags the button state and never picks a drag type or opens an
		// edit, which is why the right-button release returns early.
		if (SwingUtilities.isRightMouseButton(e)) {
			TimelineState.setRightButtonPressed(true)
		} else {
			val workspaceEnd = ARowEditPanel.createPaintBorder().endFrame()
			// Workspace start, workspace end and the current frame are converted to pixels so the
			// hit tests below can compare them with the raw mouse coordinates.
			val workspaceStartX = LoopRangeDrawer.toPixels(hp.scene.movieInfo.workspaceStart)
			val durationEndX = LoopRangeDrawer.toPixels(workspaceEnd)
			val position = LoopRangeDrawer.toPixels(TimelineState.currentFrame())
			// Marker positions are looked up before the chain. The hit tests then run in the order
			// below and the first match wins, so a press that touches both the workspace start
			// handle and a marker drags the workspace start.
			val markerPos: Int? = hp.getMarkerPosition(e.x, e.y)
			val onionSkinMarkerPos: Int? = hp.getOnionSkinMarkerPosition(e.x, e.y)
			// ワークスペース開始部分のマウスイベントかどうか
			if(hp.isWorkspaceStartMouseEvent(e.x, e.y, workspaceStartX)) {
				hp.dragType = HeaderRowEditPanel.DragType.WORKSPACE_START
				TimelineUtils.beginEdit(hp.scene.loopMotionEditAssist)
			}
			// 指定されたdurationのマウスイベントかどうか
			else if(hp.isDurationMouseEvent(e.x, e.y)) {
				hp.dragType = HeaderRowEditPanel.DragType.DURATION_END
				// Duration drags start the workspace controller with the raw pixel x, while
				// whole-workspace drags below pass the pressed frame instead.
				WorkspaceController.startDurationDrag(e.x)
				TimelineUtils.beginEdit(hp.scene.loopMotionEditAssist)
			}
			// ワークスペース終了部分のマウスイベントかどうか
			else if(hp.isWorkspaceEndMouseEvent(e.x, e.y, durationEndX)) {
				hp.dragType = HeaderRowEditPanel.DragType.WORKSPACE_END
				TimelineUtils.beginEdit(hp.scene.loopMotionEditAssist)
			}
			// 選択されているワークスペース画間かどうか
			else if(hp.isWholeWorkspaceMouseEvent(e.x, e.y, workspaceStartX, durationEndX)) {
				hp.dragType = HeaderRowEditPanel.DragType.WORKSPACE_ALL
				WorkspaceController.startWorkspaceDrag(mouse)
				TimelineUtils.beginEdit(hp.scene.loopMotionEditAssist)
			}
			// 全キーの移動かどうか
			else if (hp.isAllKeyMouseEvent(e.x, e.y)) {
				hp.dragType = HeaderRowEditPanel.DragType.MOVE_ALL
				// Moving all keys opens a named edit instead of passing the scene's
				// loopMotionEditAssist flag as the other drags do.
				TimelineUtils.beginNamedEdit()
			}
			// マーカーを動かすかどうか
			else if (markerPos != null && hp.isMarkerMouseEvent(e.x, e.y, position)) {
				hp.dragType  = HeaderRowEditPanel.DragType.MARKER
				// The saved frame and text let the release move the text to the drop frame.
				hp.beforeDragMarker = Pair(markerPos, hp.scene.marker[markerPos]!!)
				TimelineUtils.beginEdit(hp.scene.loopMotionEditAssist)
			}
			// オニオンスキン開始を動かすかどうか
			else if(hp.isOnionSkinStartMouseEvent(e.x, e.y, position)) {
				hp.dragType  = HeaderRowEditPanel.DragType.ONIONSKIN_RANGE_START
			}
			// オニオンスキン終了を動かすかどうか
			else if(hp.isOnionSkinEndMouseEvent(e.x, e.y, position)) {
				hp.dragType  = HeaderRowEditPanel.DragType.ONIONSKIN_RANGE_END
			}
			// オニオンスキンのマーカーを移動するかどうか
			else if(onionSkinMarkerPos != null && hp.isOnionSkinMarkerMouseEvent(e.x, e.y, position)) {
				hp.dragType = HeaderRowEditPanel.DragType.ONIONSKIN_MARKER
				// Only the original frame is saved, since onion-skin markers are stored as bare
				// frames.
				hp.beforeDragOnionSkinMarker = onionSkinMarkerPos
				TimelineUtils.beginEdit(hp.scene.loopMotionEditAssist)
			}
			else {
				hp.dragType = HeaderRowEditPanel.DragType.PLAY_BAR
				if (ButtonStateUtil.isRightButtonDown(e)) {
					// When ButtonStateUtil reports the right button down, the play head snaps to
					// the frame the scene returns as the nearest marker for the current mode.
					// Dividing MarkerGridPixel by the frame width turns the pixel tolerance into
					// frames. With no marker in range, the pressed frame is kept.
					val scale = TimelineState.frameWidth()
					val newMouse = TimelineState.pixelToFrame(e.x.toFloat())
					hp.scene.getNearestMarkerFrame(TimelineState.isMarkerMode(), newMouse, HeaderRowEditPanel.MarkerGridPixel / scale)?.let { mouse = it }
				}
				TimelineState.setCurrentFrame(mouse, true)
				TimelineState.updateView()
			}
		}
		super.mousePressed(e)
	}

	override fun mouseReleased(e: MouseEvent?) {
		e ?: return

		if (TimelineState.isMarkerMode()) {
			hp.showPopupMenu(e) // Set the popup menu for this panel
		} else {
			hp.showOnionSkinMarkerPopupMenu(e)
		}

		if (SwingUtilities.isRightMouseButton(e)) {
			TimelineState.finishMouseAction()
			return
		} else {
			// A marker move is committed only when both the original and the drop frame are known.
			// The old key and any marker already at the drop frame are removed before the text is
			// written, so a dropped marker replaces one already there. Example: dragging "A" from
			// frame 10 onto frame 20, which holds "B", leaves only 20 -> "A".
			if (hp.beforeDragMarker != null && hp.draggedMarkerPos != null) {
				val text = hp.beforeDragMarker!!.second
				hp.scene.marker.remove(hp.beforeDragMarker!!.first)
				hp.scene.marker.remove(hp.draggedMarkerPos!!)
				hp.scene.marker[hp.draggedMarkerPos!!] = text
			} else if (hp.beforeDragOnionSkinMarker != null && hp.draggedOnionSkinMarkerPos != null) {
				// Removing the drop frame before adding it keeps a single entry there even when an
				// onion-skin marker already sat on that frame; the scene view canvas is then
				// repainted to show the change.
				hp.scene.onionSkinMarker.remove(hp.beforeDragOnionSkinMarker!!)
				hp.scene.onionSkinMarker.remove(hp.draggedOnionSkinMarkerPos!!)
				hp.scene.onionSkinMarker.add(hp.draggedOnionSkinMarkerPos!!)
				TimelineState.palette.sceneView?.repaintCanvas()
			}
			// Every left release clears all drag fields, so a later press cannot commit a stale
			// marker move.
			hp.dragType = HeaderRowEditPanel.DragType.NO
			hp.beforeDragMarker = null
			hp.draggedMarkerPos = null
			hp.beforeDragOnionSkinMarker = null
			hp.draggedOnionSkinMarkerPos = null
			TimelineUtils.endEdit()

			WorkspaceController.endDrag()
			TimelineState.redraw()
		}
		super.mouseReleased(e)
		TimelineState.finishMouseAction()
	}

	override fun mouseClicked(e: MouseEvent?) {
		e ?: return

		val i = hp.calMousePosition(e.x)
		// Only a double-click that no other listener has consumed, landing on a frame that holds a
		// marker, opens the marker editor; the event is consumed afterwards in every case.
		if (TimelineState.isMarkerMode() && e.clickCount == 2 && !e.isConsumed) {
			i.let {
				val k = hp.scene.marker.keys.firstOrNull { it == i }
				if (k != null) {
					HeaderRowEditPanel.editMarker(k)
				}
			}
		}
		e.consume()
		super.mouseClicked(e)
	}

	/*-- マウスが出入りした時
	-*/
	override fun mouseEntered(e: MouseEvent?) {
		e ?: return

		// The tooltip follows the mouse and shows the panel's text only in marker mode, while
		// leaving the row always stops the hover.
		if (TimelineState.isMarkerMode()) {
			TimelineTooltip.startHover()
			TimelineTooltip.followMouse(e)
			TimelineTooltip.setText(hp.getToolTipText(e))
		}
		super.mouseEntered(e)
	}

	override fun mouseExited(e: MouseEvent?) {
		TimelineTooltip.stopHover()
	}
}
