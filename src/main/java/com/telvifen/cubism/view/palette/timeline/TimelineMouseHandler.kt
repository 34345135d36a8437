/*
 * Handles mouse input on the timeline palette's track rows. A double click expands or collapses a
 * group row. A press selects a track and may open a context menu. A drag sets a cursor showing
 * whether the spot under the pointer accepts a drop, and a release moves the dragged track. The
 * press stores the row in pressedWidget, which mouseDragged compares against and mouseReleased
 * reads as the drag source before clearing it. A move relocates both the row panel and its edit
 * panel in the Swing boxes, and moves the track between parents through a grouped undo of two
 * UndoAddOrRemove_Track steps.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.type.CCursor
import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.FrameStrip
import com.telvifen.cubism.doc.animation.CSceneEditMode
import com.telvifen.cubism.doc.animation.io.IMotion3Exportable
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Scene_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Linked
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.UndoAddOrRemove_Track
import com.telvifen.cubism.doc.animation.movie.track.isSourceValid
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.ui.dialog.SceneTrackDialog
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.group.GroupRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.group.GroupRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackStateButton
import com.telvifen.cursor.CursorSet
import com.telvifen.type.CTrackGuid
import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.container.CAbstractPane
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.swingImpl.UserSizeButton
import com.telvifen.util.UiThreads

import java.awt.Color
import java.awt.Component
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.SwingUtilities
import javax.swing.border.LineBorder

/**
 * The controller supplies the scroll pane, track row box, edit row box, movie source and undo
 * grouping that every handler here works through; the companion helpers reach it as
 * controller.controller.
 */
class TimelineMouseHandler(val controller: InternalCtrl_TimelinePalette) : MouseAdapter() {
    /**
     * Chosen by getDropPosition from the pointer's vertical offset inside the target row. INSIDE
     * puts the track into a group's children only for group targets; for plain track rows and root
     * drops it is computed exactly like INSERT_BOTTOM.
     */
    enum class DropPosition {
        INSERT_TOP,
        INSERT_BOTTOM,
        INSIDE;
    }

    /**
     * Holds the row resolved to ARowPanel level by the last press, or null when the press hit
     * anything else, including the bare scroll pane. Each non-null release clears it.
     */
    private var pressedWidget: CWidget? = null
    /**
     * Holds the row whose visible and editable flags the first updateStateIcon call after reset
     * captured. Later calls copy those flags onto other rows until reset sets this back to null.
     */
    private var highlightedPanel: AParentRowPanel? = null

    override fun mouseClicked(mouseEvent: MouseEvent?) {
        if (mouseEvent == null) {
            return
        }

        // A double click runs the row's own expandButton, so expanding reuses that button's
        // action. refreshExpandButton and consume run for every non-null click, single or double.
        if (isDoubleLeftClick(mouseEvent)) {
            val widget = findWidgetAt(mouseEvent, true)
            if (widget is AParentRowPanel) {
                widget.expandButton?.doClick()
            }
        }

        controller.refreshExpandButton()
        mouseEvent.consume()
    }

    /**
     * No mouse button is tested, so a double click with any button passes, as long as no earlier
     * listener consumed the event.
     */
    private fun isDoubleLeftClick(mouseEvent: MouseEvent): Boolean {
        return mouseEvent.clickCount == 2 && !mouseEvent.isConsumed
    }

    override fun mousePressed(mouseEvent: MouseEvent?) {
        if (mouseEvent == null) {
            return
        }

        // Resolving to the enclosing row panel means a press on a row's buttons or labels counts
        // as pressing that row.
        pressedWidget = findWidgetAt(mouseEvent, true)

        val draggedPanel = pressedWidget as? ATrackRowPanel
        // Only an ATrackRowPanel with a non-null trackSource gets its track selected; other
        // presses select nothing.
        draggedPanel?.trackSource?.let { TimelineUtils.selectTrack(it) }

        // TimelineState.refresh runs after the selection change only when the animator onion-skin
        // preview setting is on.
        if (AppSetting.tool.onionskinSetting.previewEnabled_animator.get()) {
            TimelineState.refresh()
        }

        // Both press and release call showPopupMenu, because Swing reports isPopupTrigger on press
        // on some platforms and on release on others. The method returns at once when the flag is
        // false.
        showPopupMenu(mouseEvent)

        super.mousePressed(mouseEvent)
    }

    /**
     * マウスボタンを離したときの処理
     */
    override fun mouseReleased(mouseEvent: MouseEvent?) {
        if (mouseEvent == null) {
            return
        }

        showPopupMenu(mouseEvent)

        // ドラッグ中カーソルを元に戻す
        controller.trackRowBox().cursor =
            CubismSettings
                .defaultCursor()
                .toCCursorForComponent(controller.trackRowBox().jComponent) ?: CCursor.defaultCursor()

        // Resolved without isGetParent, so the drop target may be the scroll pane itself, which
        // lets a drop onto empty scroll area reach the root branch below.
        val newTrackRowPanel = findWidgetAt(mouseEvent)
        // Both selectedTrack and droppedPanel come from pressedWidget. When the press was not on
        // an ATrackRowPanel they are null, and the release only clears pressedWidget.
        val selectedTrack = (pressedWidget as? ATrackRowPanel)?.trackSource
        val droppedPanel = pressedWidget as? ATrackRowPanel

        if (newTrackRowPanel != null && selectedTrack != null && droppedPanel != null && pressedWidget != null) {
            // Dropping a row onto itself, or onto a component inside it such as a group's own
            // child, clears pressedWidget and returns without any rebuild or refresh.
            if (droppedPanel == newTrackRowPanel || droppedPanel.jComponent.isAncestorOf(
                    newTrackRowPanel.jComponent as Component?
                )
            ) {
                pressedWidget = null
                return
            }

            // The drop position is computed before any panel is removed, because getDropPosition
            // reads the target's current on-screen location.
            val dropPosition = getDropPosition(mouseEvent, newTrackRowPanel)

            // Rows that pass this component-ancestry test, but are not groups, are moved into
            // rootTrack by the second branch.
            val isInRoot =
                ((newTrackRowPanel.parent?.parent?.jComponent)?.parent == controller.scrollPane().jComponent)

            // Group targets are tested first, so a top-level group also takes this branch rather
            // than the root branch.
            if ((newTrackRowPanel is GroupRowPanel)) {
                val targetTrackRowPanel = newTrackRowPanel
                // The dragged row, together with its indent wrapper if it has one, is detached
                // before the new panel indices are used.
                removePanelFromParent(droppedPanel)
                // トラックの移動処理
                val newPos: Int = when (dropPosition) {
                    // For INSERT_TOP, the index is the target's index in its parent, minus one
                    // when the dragged track is an earlier sibling, because removing it shifts the
                    // target up. Example: with siblings [A,B,C], dragging A above C gives 2−1=1;
                    // after A's removal [B,C] becomes [B,A,C].
                    DropPosition.INSERT_TOP -> targetTrackRowPanel.track.parent!!.childTracks.indexOf(
                        targetTrackRowPanel.track
                    ) - (if (targetTrackRowPanel.track.parent == selectedTrack.parent
                                && selectedTrack.parent!!.childTracks.indexOf(selectedTrack) <
                                selectedTrack.parent!!.childTracks.indexOf(targetTrackRowPanel.track)
                    ) 1 else 0)

                    // The value 1 is the slot used for both panel inserts into the group's child
                    // boxes. The track insert further down uses index 0 for INSIDE.
                    DropPosition.INSIDE -> 1
                    // The target's index plus one places the track after it. When the dragged
                    // track is an earlier sibling, the plain index already does this. Example:
                    // with [A,B,C], dragging A below B gives 1; after removal [B,C] becomes
                    // [B,A,C].
                    DropPosition.INSERT_BOTTOM -> {
                        if ((targetTrackRowPanel.track.parent == selectedTrack.parent
                                    && selectedTrack.parent!!.childTracks.indexOf(
                                selectedTrack
                            ) < selectedTrack.parent!!.childTracks.indexOf(targetTrackRowPanel.track))
                        ) {
                            targetTrackRowPanel.track.parent!!.childTracks.indexOf(targetTrackRowPanel.track)
                        } else {
                            targetTrackRowPanel.track.parent!!.childTracks.indexOf(targetTrackRowPanel.track) + 1
                        }
                    }
                }

                // The row's companion panel in the edit row box is moved alongside the row panel.
                val dropPanel = droppedPanel.absTrackRowEditPanel

                // When set, addedOffset replaces newPos for both the edit panel insert and the row
                // panel insert.
                var addedOffset: Int? = null
                dropPanel.parent!!.remove(dropPanel as CWidget)

                when (dropPosition) {
                    DropPosition.INSERT_TOP -> {
                        if (targetTrackRowPanel.parent!! is CVBox) {
                            // targetTrackRowPanelの親がCVBoxのとき、位置を1つずらす
                            addedOffset = newPos + 1
                        }
                        // The edit panel is inserted beside the target's groupRowEditPanel, in
                        // that panel's parent container.
                        targetTrackRowPanel.groupRowEditPanel.parent!!.add(dropPanel as CWidget, addedOffset ?: newPos)
                    }

                    DropPosition.INSERT_BOTTOM -> targetTrackRowPanel.groupRowEditPanel.parent!!.add(
                        dropPanel as CWidget,
                        newPos
                    )

                    DropPosition.INSIDE -> targetTrackRowPanel.groupRowEditPanel.childVBox!!.add(dropPanel as CWidget, 1)
                }

                // Picks the container that receives the row panel. It gets the same index
                // (addedOffset or newPos) as the edit panel insert, so both columns receive the
                // insert at matching positions.
                val targetContainer: CContainer = when (dropPosition) {
                    DropPosition.INSERT_TOP -> targetTrackRowPanel.parent!! as? CVBox ?: targetTrackRowPanel.parent!!.parent!!

                    DropPosition.INSERT_BOTTOM -> targetTrackRowPanel.parent!!
                    DropPosition.INSIDE -> targetTrackRowPanel.childVbox
                }

                // A row going straight into the track row box is added bare. Anywhere else it is
                // wrapped in an HBox behind a 16-pixel indent spacer, which is the wrapper
                // removePanelFromParent later strips.
                val hBoxledPanel: CAbstractPane =
                    if (targetContainer == controller.trackRowBox()) {
                        droppedPanel as CAbstractPane
                    } else {
                        val hBox = CHBox().apply {
                            // 前段に少し空間を設ける
                            +CSpacer().apply {
                                prefWidth = 16
                                backgroundColor = TimelineColors.indentColor()
                            }
                            setHgrow(droppedPanel as CWidget, FillPolicy.ALWAYS)
                            +(droppedPanel as CWidget)
                        }

                        hBox as CAbstractPane
                    }

                // 予定位置に入れる
                targetContainer.add(hBoxledPanel as CWidget, addedOffset ?: newPos)

                // トラックの移動
                val targetParentTrack = selectedTrack.parent!!
                // One undo group covers two steps: removal from the old parent at its current
                // index, then insertion into the new parent. This order matches newPos, which was
                // already adjusted for the index shift the removal causes.
                val buoy = controller.createGroupUndo()
                buoy += UndoAddOrRemove_Track(targetParentTrack, selectedTrack, targetParentTrack.getChildPos(selectedTrack), false, false)
                    .forceRedo()
                buoy += UndoAddOrRemove_Track(
                    when (dropPosition) {
                        // INSIDE makes the track the group's first child at index 0; the other
                        // positions insert at newPos in the target's parent.
                        DropPosition.INSERT_TOP, DropPosition.INSERT_BOTTOM -> targetTrackRowPanel.track.parent!!
                        DropPosition.INSIDE -> targetTrackRowPanel.track
                    }, selectedTrack, if (dropPosition === DropPosition.INSIDE) 0 else newPos, true
                )
                    .forceRedo()
                // This branch registers PaletteRefreshAction as the undo/redo listener; the root
                // and nested branches pass PaletteRedrawAction and PaletteSyncAction.
                buoy.doUpdate_and_addUndoRedoListener(PaletteRefreshAction(this))

                // After the model change, the track rows are rebuilt and both boxes are
                // revalidated so Swing lays them out again.
                controller.updateTrackRows()

                controller.trackRowBox().revalidate()
                controller.editRowBox().revalidate()
            } else if ((newTrackRowPanel is CScrollPane) || isInRoot) {
                removePanelFromParent(droppedPanel)

                val moveOffset: Int
                if (newTrackRowPanel is CScrollPane) {
                    // The same −1 is passed to both box inserts and to the rootTrack insert.
                    moveOffset = -1
                } else {
                    val groupTrack = (newTrackRowPanel as? GroupRowPanel)?.track
                    // Group targets were taken by the first branch, so in practice this resolves
                    // to the TrackRowPanel's track.
                    val targetTrack = if (newTrackRowPanel is GroupRowPanel && groupTrack != null) groupTrack else (newTrackRowPanel as TrackRowPanel).track
                    moveOffset = when (dropPosition) {
                        // This repeats the sibling adjustment, using indices in
                        // rootTrack.childTracks. Example: with root [A,B,C], dragging C above A
                        // gives 0, since C is not earlier, and produces [C,A,B].
                        DropPosition.INSERT_TOP -> controller.movieSource().rootTrack.childTracks.indexOf(targetTrack) -
                                (if (targetTrack.parent == selectedTrack.parent && selectedTrack.parent!!.childTracks.indexOf(
                                        selectedTrack
                                    ) < selectedTrack.parent!!.childTracks.indexOf(targetTrack)) 1 else 0)

                        DropPosition.INSERT_BOTTOM, DropPosition.INSIDE ->
                            if ((targetTrack.parent == selectedTrack.parent && selectedTrack.parent!!.childTracks.indexOf(
                                    selectedTrack
                                ) < selectedTrack.parent!!.childTracks.indexOf(targetTrack))
                            ) {
                                controller.movieSource().rootTrack.childTracks.indexOf(targetTrack)
                            } else {
                                controller.movieSource().rootTrack.childTracks.indexOf(targetTrack) + 1
                            }
                    }
                }

                val dropPanel = droppedPanel.absTrackRowEditPanel

                // Both panels go in at moveOffset with no indent wrapper, because editRowBox and
                // trackRowBox are the top-level containers.
                dropPanel.parent!!.remove(dropPanel as CWidget)
                controller.editRowBox().add(dropPanel as CWidget, moveOffset)
                controller.trackRowBox().add(droppedPanel as CWidget, moveOffset)

                val targetParentTrack = selectedTrack.parent!!
                val buoy = controller.createGroupUndo()
                buoy += UndoAddOrRemove_Track(targetParentTrack, selectedTrack, targetParentTrack.getChildPos(selectedTrack), false, false)
                    .forceRedo()
                buoy += UndoAddOrRemove_Track(controller.movieSource().rootTrack, selectedTrack, moveOffset, true)
                    .forceRedo()
                buoy.doUpdate_and_addUndoRedoListener(PaletteRedrawAction(this))

                controller.updateTrackRows()
                controller.trackRowBox().revalidate()
                controller.editRowBox().revalidate()
            } else if ((newTrackRowPanel is TrackRowPanel)) {
                val targetTrackRowPanel = newTrackRowPanel
                removePanelFromParent(droppedPanel)
                // トラックの移動処理
                val newPos: Int = when (dropPosition) {
                    DropPosition.INSERT_TOP -> targetTrackRowPanel.track.parent!!.childTracks.indexOf(
                        targetTrackRowPanel.track
                    ) - (if (targetTrackRowPanel.track.parent == selectedTrack.parent
                                && selectedTrack.parent!!.childTracks.indexOf(selectedTrack) <
                                selectedTrack.parent!!.childTracks.indexOf(targetTrackRowPanel.track)
                    ) 1 else 0)

                    // INSIDE and INSERT_BOTTOM share the after-target index here, including the
                    // earlier-sibling adjustment.
                    DropPosition.INSIDE, DropPosition.INSERT_BOTTOM -> if ((targetTrackRowPanel.track.parent == selectedTrack.parent
                                && selectedTrack.parent!!.childTracks.indexOf(
                            selectedTrack
                        ) < selectedTrack.parent!!.childTracks.indexOf(targetTrackRowPanel.track))
                    ) targetTrackRowPanel.track.parent!!.childTracks.indexOf(targetTrackRowPanel.track) else targetTrackRowPanel.track.parent!!.childTracks.indexOf(
                        targetTrackRowPanel.track
                    ) + 1
                }

                // The guid of the target track's parent is looked up in the edit panel tree. The
                // one-slot array ret serves as the out parameter of the recursive
                // findGroupRowPanel search.
                val parentOffset = targetTrackRowPanel.track.parent?.guid
                val ret = arrayOfNulls<GroupRowPanel>(1)
                findGroupRowPanel(parentOffset, ret, TimelineState.editPanelBox())
                // Here the row is always wrapped with the 16-pixel indent spacer, because its new
                // container is a group's child box.
                val hBox = CHBox().apply {
                    // 前段に少し空間を設ける
                    +CSpacer().apply {
                        prefWidth = 16
                        backgroundColor = TimelineColors.indentColor()
                    }
                    setHgrow(droppedPanel as CWidget, FillPolicy.ALWAYS)
                    +(droppedPanel as CWidget)
                }

                val dropPanel = droppedPanel.absTrackRowEditPanel

                dropPanel.parent!!.remove(dropPanel as CWidget)
                // Both panels go in at newPos + 1, one past the track index. This matches the
                // group branch, where INSIDE uses panel slot 1 for track index 0.
                ret[0]!!.groupRowEditPanel.childVBox!!.add(dropPanel as CWidget, newPos + 1)

                ret[0]!!.childVbox.add(hBox as CWidget, newPos + 1)

                val targetParentTrack = selectedTrack.parent!!
                val buoy = controller.createGroupUndo()
                buoy += UndoAddOrRemove_Track(targetParentTrack, selectedTrack, targetParentTrack.getChildPos(selectedTrack), false, false)
                    .forceRedo()

                // The insert target is the group track found by the search, at newPos.
                buoy += UndoAddOrRemove_Track(ret[0]!!.track, selectedTrack, newPos, true)
                    .forceRedo()
                buoy.doUpdate_and_addUndoRedoListener(PaletteSyncAction(this))

                controller.updateTrackRows()

                controller.trackRowBox().revalidate()
                controller.editRowBox().revalidate()
            }

            // These steps run whenever the self-drop return was not taken, even if the target
            // matched none of the three branches.
            pressedWidget = null
            TimelineState.rebuild(scroll = false, tracks = true)
            controller.refreshTimeline()
            super.mouseReleased(mouseEvent)

            // Scene instances are reset last, after the timeline rebuild and refresh.
            controller.movie().source.resetSceneInstances()
        } else {
            pressedWidget = null
        }
    }

    /**
     * ドラッグ中のときの処理
     */
    override fun mouseDragged(mouseEvent: MouseEvent?) {
        if (mouseEvent == null) {
            return
        }
        // Resolved without isGetParent, so hovering empty scroll area yields the scroll pane and
        // shows the drop-allowed cursor.
        val newTrackRowPanel = findWidgetAt(mouseEvent)

        // Equality is checked first, so hovering the pressed row shows the drag cursor. When both
        // values are null, for example a drag that began off a row and is over nothing, the drag
        // cursor also shows.
        val cursorSet: CursorSet = if (newTrackRowPanel == pressedWidget) {
            // ドラッグ移動元
            dragSourceCursor
        } else if (newTrackRowPanel is GroupRowPanel || newTrackRowPanel is CScrollPane || newTrackRowPanel is TrackRowPanel) {
            // ドロップ可
            dropAllowedCursor
        } else {
            dropForbiddenCursor
        }
        // The chosen cursor stays until mouseReleased restores the default cursor on the track row
        // box.
        controller.trackRowBox().cursor = cursorSet.toCCursorForComponent(controller.trackRowBox().jComponent) ?: CCursor.defaultCursor()

        super.mouseDragged(mouseEvent)
    }

    /**
     * Starts from the deepest Swing component under the event point and climbs through
     * findWidgetUnder to the first ARowPanel or the scroll pane. isGetParent narrows the result to
     * ARowPanel, which turns a scroll-pane hit into null.
     */
    private fun findWidgetAt(mouseEvent: MouseEvent, isGetParent: Boolean = false): CWidget? {
        val deepest = SwingUtilities.getDeepestComponentAt(mouseEvent.component, mouseEvent.x, mouseEvent.y)
        if (deepest != null) {
            val widget = findWidgetUnder(this, deepest)
            return if (isGetParent) widget as? ARowPanel else widget
        }
        return null
    }

    /**
     * The origin's screen location, converted to trackRowBox coordinates, anchors the row lookups.
     * The first call after reset stores the row at that point as highlightedPanel. Later calls
     * find the row under the pointer and copy the highlighted track's visible or editable flag
     * onto it.
     */
    fun updateStateIcon(
        mouseEvent: MouseEvent,
        type: TrackStateButton.TrackState,
        origin: CWidget,
        panel: ATrackRowPanel? = null,
    ) {
        // The method returns when origin reports no screen location.
        val p = origin.locationOnScreen?.jpoint ?: return

        // p is converted in place, so afterwards it is the origin's offset within trackRowBox.
        SwingUtilities.convertPointFromScreen(p, controller.trackRowBox().jComponent as Component?)

        val shouldSet = highlightedPanel == null
        if (shouldSet) {
            // When no row is found, the method returns and highlightedPanel stays null, so the
            // next call tries again.
            highlightedPanel = findRowPanelAt(mouseEvent.component, p) ?: return
        }

        val highlightedTrack = (highlightedPanel as? GroupRowPanel)?.track ?:
                ((highlightedPanel) as? TrackRowPanel)?.track ?: return

        // Both flags are read from the highlighted track; these values are what every later row
        // receives.
        val visibleState = highlightedTrack.visible
        val editableState = highlightedTrack.editable

        var targetTrackRowPanel: AParentRowPanel? = panel
        var trackToModify = highlightedTrack
        var trackRowPanel: AParentRowPanel? = highlightedPanel

        if (!shouldSet) {
            // The lookup point is the event's x,y shifted by p. The panel argument matters only on
            // the first call, because this branch overwrites it.
            targetTrackRowPanel = findRowPanelAt(mouseEvent.component, Point(mouseEvent.x + p.x, mouseEvent.y + p.y))
            trackRowPanel = targetTrackRowPanel
            trackToModify = (targetTrackRowPanel as? GroupRowPanel)?.track ?:
                (targetTrackRowPanel as? TrackRowPanel)?.track ?: return
        }

        // A row is changed on the first call, or when its track's guid differs from the
        // highlighted track's. Passing back over the highlighted row changes nothing.
        if (shouldSet || (trackToModify.guid != highlightedTrack.guid)) {
            when(type) {
                TrackStateButton.TrackState.VISIBLE -> {
                    // On the first call this writes the track's own value back, so only the icons
                    // are refreshed.
                    trackToModify.visible = visibleState

                    val visibleStateButton: TrackStateButton? = when (targetTrackRowPanel) {
                        is TrackRowPanel -> targetTrackRowPanel.visibleStateButton
                        is GroupRowPanel -> targetTrackRowPanel.visibleStateButton
                        else -> null
                    }

                    // On the first call the target is the panel argument, which defaults to null,
                    // so updateVisible runs only when a panel was passed.
                    visibleStateButton?.updateVisible()
                }
                TrackStateButton.TrackState.EDITABLE -> {
                    // Only the flag changes here; updateStateIconInternal then sets the icon.
                    trackToModify.editable = editableState
                }
                else -> return
            }

            updateStateIconInternal(trackRowPanel, type)

            // The canvas is repainted so the flag change shows in the view.
            controller.completePack().repaintCanvas()
        }
    }

    /**
     * Performs two bounded climbs. findDeepestPanel walks up from component until a UserSizeButton
     * lies at the point, and findParentRowPanel walks up from that button to an AParentRowPanel.
     * Each gives up with null after depth further levels.
     */
    private fun findRowPanelAt(component: Component?, point: Point, depth: Int = 10): AParentRowPanel? {
        return findParentRowPanel(depth, findDeepestPanel(this, depth, point, component, 0), 0)
    }

    /**
     * Track rows take the icon matching their button's isOn state. Group rows show the eye or
     * blank icon for visibility, and the lock icon when the track is not editable. Any other
     * TrackState changes nothing.
     */
    private fun updateStateIconInternal(trackRowPanel: AParentRowPanel?, type: TrackStateButton.TrackState) {
        when (type) {
            TrackStateButton.TrackState.VISIBLE -> if (trackRowPanel is TrackRowPanel) {
                trackRowPanel.visibleStateButton.icon =
                    if (trackRowPanel.visibleStateButton.isOn())
                        trackRowPanel.visibleStateButton.icon_on
                    else trackRowPanel.visibleStateButton.icon_off
            } else if (trackRowPanel is GroupRowPanel) {
                trackRowPanel.visibleStateButton.icon =
                    if (trackRowPanel.track.visible) TimelineIcons.eyeIcon()
                    else TimelineIcons.blankIcon()
            }

            TrackStateButton.TrackState.EDITABLE -> if (trackRowPanel is TrackRowPanel) {
                trackRowPanel.editableStateButton.icon =
                    if (trackRowPanel.editableStateButton.isOn())
                        trackRowPanel.editableStateButton.icon_on
                    else trackRowPanel.editableStateButton.icon_off
            } else if (trackRowPanel is GroupRowPanel) {
                trackRowPanel.editableStateButton.icon =
                    if (!trackRowPanel.track.editable) TimelineIcons.lockIcon()
                    else TimelineIcons.blankIcon()
            }

            else -> {}
        }
    }

    /**
     * highlightedPanelをnullにする。
     */
    fun reset() {
        highlightedPanel = null
    }

    /**
     * Builds a fresh ContextMenu on each trigger: common items first, then one section per type or
     * interface the track source has. For pinned tracks most items are disabled but still shown;
     * the delete item and the scene and bookmark items are always enabled.
     */
    private fun showPopupMenu(mouseEvent: MouseEvent?) {
        mouseEvent ?: return

        if (!mouseEvent.isPopupTrigger) return

        val widget = findWidgetAt(mouseEvent, true) ?: return

        val trackRowPanel = widget as? ATrackRowPanel ?: return

        val trackSource = trackRowPanel.trackSource ?: return

        // A track counts as pinned when isSourceValid rejects its source.
        val isPinnedTrack = !isSourceValid(trackSource)

        val menu = ContextMenu()
        menu.popup.border = LineBorder(Color.gray)

        var menuItem = CMenuItem(
            app.text.Messages.instance
                .translate("CUB3-1700")
        )

        menuItem.setEnabled(!isPinnedTrack)
        menuItem.addOnAction(DuplicateTrackAction(this, trackSource))
        menu.addMenuItem(menuItem)

        menuItem = CMenuItem(Messages.instance.translate("MOVI-0111"))
        menuItem.addOnAction(TrackRowDeleteAction(this, trackSource, trackRowPanel))
        menu.addMenuItem(menuItem)

        // The check item is created early because TrackRenameAction receives it, but it joins the
        // menu only for ICMvTrack_Linked tracks.
        val itemLocked = CCheckMenuItem(Messages.instance.translate("CUB3-2244"))

        // トラック名変更
        menuItem =
            CDlgMenuItem(app.text.Messages.instance.translate("CUB3-1702"))
        menuItem.setEnabled(!isPinnedTrack)
        menuItem.addOnAction(TrackRenameAction(trackSource, trackRowPanel, itemLocked))
        menu.addMenuItem(menuItem)

        // Scene tracks get SceneSwitchAction, a settings dialog item and RefreshSceneAction; none
        // of these checks the pinned state.
        if (trackSource is CMvTrack_Scene_Source) {
            menuItem = CMenuItem(Messages.instance.translate("CUB3-2958"))
            menuItem.addOnAction(SceneSwitchAction(trackSource))
            menu.addMenuItem(menuItem)

            menuItem = CDlgMenuItem(Messages.instance.translate("CUB3-2959"))
            menuItem.addOnAction(OpenSceneTrackSettingsAction(trackSource, this))
            menu.addMenuItem(menuItem)

            menuItem = CDlgMenuItem(Messages.instance.translate("CUB3-2960"))
            menuItem.addOnAction(RefreshSceneAction(this, trackSource))
            menu.addMenuItem(menuItem)
        }

        val track: ICMvTrack_Source = trackSource

        if (track is ICMvTrack_Linked<*>) {
            // The item is checked when the track has not been renamed by the user.
            itemLocked.isSelected = !track.isUserRenamed
            itemLocked.setEnabled(!isPinnedTrack)
            itemLocked.addOnAction(RenameFlagAction(itemLocked, track, trackRowPanel))
            menu.addMenuItem(itemLocked)
        }

        if (track is CMvTrack_Live2DModel_Source) {
            val source = track
            val formEditEffect = source.formEditEffect
            // The FormEditAction item appears only when the model track has a formEditEffect.
            if (formEditEffect != null) {
                // Form Edit
                menuItem = CMenuItem(Messages.instance.translate("CUB3-2814"))
                menuItem.setEnabled(!isPinnedTrack)
                menuItem.addOnAction(FormEditAction(source))
                menu.addMenuItem(menuItem)
            }
        }

        if (track is IMotion3Exportable) {
            // Export
            menu.addSeparator()
            val exportMenuItem =
                CDlgMenuItem(Messages.instance.translate("CUB3-1701"))
            exportMenuItem.setEnabled(!isPinnedTrack)
            exportMenuItem.addOnAction(TrackExportAction(track))
            menu.addMenuItem(exportMenuItem)
        }

        if (InhouseLicense.isInhouseLicensed) {
            // Under an in-house license, a separator is added here only when the export section
            // has not already added one.
            if (track !is IMotion3Exportable) {
                menu.addSeparator()
            }

            if (track is CMvTrack_Live2DModel_Source) {
                val save2darrangementPose = CMenuItem(Messages.instance.translate("CUB3-1691"))
                save2darrangementPose.setEnabled(!isPinnedTrack)
                save2darrangementPose.addOnAction(Live2DModelTrackAction(track))
                menu.addMenuItem(save2darrangementPose)
            }

            val testSwitchChange = CMenuItem(Messages.instance.translate("CUB3-2037"))
            testSwitchChange.setEnabled(!isPinnedTrack)
            testSwitchChange.addOnAction(TrackVisibilityAction(track))
            menu.addMenuItem(testSwitchChange)

            val testChangeSetting = CMenuItem(Messages.instance.translate("CUB3-2038"))
            testChangeSetting.setEnabled(!isPinnedTrack)
            testChangeSetting.addOnAction(TrackStateAction(track))
            menu.addMenuItem(testChangeSetting)
        }

        // The bookmark section starts with a disabled item that serves as a heading.
        if (track is IParameterBookmarkHolder) {
            menu.addSeparator()
            val parameterBookHeader = CMenuItem(Messages.instance.translate("CUB3-3257"))
            parameterBookHeader.setEnabled(false)
            menu.addMenuItem(parameterBookHeader)
            // The translated text is used as a format string, with the track's name as its only
            // argument.
            val removeBookmark = Messages.instance.translate("CUB3-3270")
            menu.addMenuItem(
                CMenuItem(
                    java.lang.String.format(
                        removeBookmark,
                        track.name
                    ), onAction = BookmarkTrackRemoveAction(track, this)
                )
            )
            menu.addMenuItem(
                CMenuItem(
                    Messages.instance.translate("CUB3-3337"),
                    onAction = BookmarkShowAction(track)
                )
            )
            menu.addMenuItem(
                CDlgMenuItem(
                    Messages.instance.translate("CUB3-3338"),
                    onAction = BookmarkCopyAction(this, track)
                )
            )
        }

        if (track is IParamCtrlSupportedTrackSource) {
            menu.addSeparator()

            val paramCtrlEventTrackHeader = CMenuItem(Messages.instance.translate("CUB3-4119"))
            paramCtrlEventTrackHeader.setEnabled(false)
            menu.addMenuItem(paramCtrlEventTrackHeader)

            val paramCtrlEventTrackCreate = CDlgMenuItem(Messages.instance.translate("CUB3-4120"))
            // The ParamCtrl items are enabled only in CSceneEditMode; when appCtrl() is null the
            // test is false, so they stay disabled.
            paramCtrlEventTrackCreate.setEnabled(controller.appCtrl()?.currentEditMode is CSceneEditMode)
            paramCtrlEventTrackCreate.addOnAction(ParamCtrlGroupAction(track))
            menu.addMenuItem(paramCtrlEventTrackCreate)

            val paramCtrlEventTrackExport = CDlgMenuItem(Messages.instance.translate("CUB3-4121"))
            paramCtrlEventTrackExport.setEnabled(controller.appCtrl()?.currentEditMode is CSceneEditMode)
            paramCtrlEventTrackExport.addOnAction(MainFrameTrackAction(this, track))
            menu.addMenuItem(paramCtrlEventTrackExport)
        }

        // The menu opens at the event's own coordinates, relative to the widget that owns the
        // event's component.
        val eventSource = WidgetLookup.findWidget(mouseEvent.component)!! as AbstractSwingWidget
        menu.show(eventSource, mouseEvent.x, mouseEvent.y)
    }

    /**
     * Copies SceneTrackDialog settings onto the source. The resource scene is replaced only when
     * it differs, and the time remap effect is added or removed only when its on/off state
     * changes, so confirming an unchanged dialog adds nothing.
     */
    internal fun applySceneSettings(
        source: CMvTrack_Scene_Source,
        settings: SceneTrackDialog.SceneTrackInfo,
    ) {
        val sceneSource = source.resourceSceneSource
        if (sceneSource != settings.resourceScene) {
            source.replaceResourceScene(settings.resourceScene.guid)
        }

        source.isWorkAreaReferenced = settings.isWorkAreaRefer
        if (!source.isTimeRemapped && settings.isUseTimeRemap) {
            source.addTimeRemapEffect()
        } else if (source.isTimeRemapped && !settings.isUseTimeRemap) {
            source.removeTimeRemapEffect()
        }
    }

    /**
     * Runs FrameStrip.update through UiThreads.invokeAndReturn with the controller's appCtrl,
     * which must be non-null.
     */
    internal fun requestSceneUpdate(source: CMvTrack_Scene_Source) {
        UiThreads.instance.invokeAndReturn {
            FrameStrip.update(controller.appCtrl()!!, source)
        }
    }

    /**
     * Converts both the pointer and the target's origin to screen coordinates, so their difference
     * is the pointer's y offset inside the target. Below 5 gives INSERT_TOP, above 13 gives
     * INSERT_BOTTOM, and 5 to 13 gives INSIDE. Example: a row top at screen y 200 with the pointer
     * at 210 gives 10, so INSIDE.
     */
    private fun getDropPosition(mouseEvent: MouseEvent, newTrackRowPanel: CWidget): TimelineMouseHandler.DropPosition {
        val mousePoint = mouseEvent.point
        SwingUtilities.convertPointToScreen(mousePoint, mouseEvent.component)
        // The point (0,0) in target coordinates is converted in place to the target's screen
        // origin.
        var componentPoint = Point(0, 0)
        SwingUtilities.convertPointToScreen(
            componentPoint,
            newTrackRowPanel.swingComponent
        )

        return if ((mousePoint.y - componentPoint.y < 5)) {
            DropPosition.INSERT_TOP
        } else if (mousePoint.y - componentPoint.y > 13) {
            DropPosition.INSERT_BOTTOM
        } else {
            DropPosition.INSIDE
        }
    }

    /**
     * Removing the whole indent wrapper, rather than just the row, leaves no empty spacer box
     * behind in the old container.
     */
    private fun removePanelFromParent(droppedPanel: ATrackRowPanel) {
        if (droppedPanel.parent is CHBox) {
            // INSIDE系に付けられた前に空間を挟むHBoxから取り除く
            droppedPanel.parent?.parent?.remove(droppedPanel.parent!!)
        } else {
            // とくにダミーのHBoxが入っていないとき（InsertTop, InsertBottom）
            droppedPanel.parent?.remove(droppedPanel as CWidget)
        }
    }

    /**
     * Searches depth-first through GroupRowEditPanel children, recursing into their childVBox;
     * other children are not descended into. A match goes into ret[0] and its own subtree is
     * skipped, but the scan continues, so the last match found wins.
     */
    private fun findGroupRowPanel(
        parentOffset: CTrackGuid?,
        ret: Array<GroupRowPanel?>,
        container: CContainer?,
    ) {
        if (container == null) return

        val children = container.children ?: return

        for (w in children) {
            if (w is GroupRowEditPanel) {
                val ed = w
                val panel = ed.groupRowPanel ?: continue
                if (parentOffset == panel.track.guid) {
                    ret[0] = panel
                    continue
                }
                findGroupRowPanel(parentOffset, ret, ed.childVBox as CContainer?)
            }
        }
    }

    companion object {
        /**
         * The three cursors are created once and shared by every mouseDragged call.
         */
        private val dropAllowedCursor = CubismSettings.moveCursor() // 移動可能
        private val dropForbiddenCursor = CubismSettings.noDropCursor() // 移動不可能
        private val dragSourceCursor = CubismSettings.dragCursor() // ドラッグ中のやつ

        /**
         * Climbs Swing parents until it meets an ARowPanel or the controller's scroll pane, and
         * returns null on reaching the controller's root pane.
         */
        private fun findWidgetUnder(controller: TimelineMouseHandler, component: Component): CWidget? {
            val widget = WidgetLookup.findWidget(component)
            if (widget != null) {
                if (widget is ARowPanel) return widget
                else if (widget == controller.controller.scrollPane()) return widget
            }

            if (controller.controller.rootPane().swingComponent == component) return null

            return findWidgetUnder(controller, component.parent)
        }

        private fun findDeepestPanel(
            controller: TimelineMouseHandler,
            callLimit: Int,
            mousePosition: Point,
            component: Component?,
            currentCallCount: Int,
        ): UserSizeButton? {
            // When component is null or has no screen location, the origin (0,0) is used.
            var point = component?.locationOnScreen
            if (point == null)
                point = Point()

            SwingUtilities.convertPointFromScreen(point, controller.controller.trackRowBox().jComponent as Component?)
            // mousePosition is in trackRowBox coordinates. Subtracting the component's origin,
            // converted the same way, gives a point relative to component; only a UserSizeButton
            // hit there ends the climb.
            val deepest = SwingUtilities.getDeepestComponentAt(component, mousePosition.x - point.x, mousePosition.y - point.y)
            var ret = if (deepest !is UserSizeButton) null else deepest
            if (ret == null && currentCallCount < callLimit) {
                ret = findDeepestPanel(
                    controller, callLimit, mousePosition, component?.parent, currentCallCount + 1
                )
            }
            return ret
        }

        private fun findParentRowPanel(
            callLimit: Int,
            component: Component?,
            currentCallCount: Int,
        ): AParentRowPanel? {
            // A null component, or one that maps to no AParentRowPanel, moves the search one
            // parent up until callLimit is reached.
            val widget = if (component != null) WidgetLookup.findWidget(component) else null
            var parent = widget as? AParentRowPanel
            if (parent == null && currentCallCount < callLimit) {
                parent = findParentRowPanel(callLimit, component?.parent, currentCallCount + 1)
            }
            return parent
        }
    }
}
