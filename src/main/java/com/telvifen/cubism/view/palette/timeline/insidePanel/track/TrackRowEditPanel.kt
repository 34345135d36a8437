/*
 * Draws one track's row in the timeline editor and handles mouse input on it. The constructor
 * stores the track, builds a folding pane whose top strip is a custom-painted component, and
 * routes that component's mouse callbacks to the private handlers below. Press, drag and release
 * share the inherited dragType and the prevDraggingPos field. A press decides whether the gesture
 * edits the track's workspace, moves the selected keys or draws a selection rectangle; drags then
 * apply frame deltas, and release finishes that mode. Painting reads frame ranges from a border
 * object built from the track and layers backgrounds, waveform, repeat marks, keys and handles in
 * a fixed order.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.track

import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.core.CMvMovieInfo
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Scene_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.SoundTrackItem
import com.telvifen.cubism.doc.animation.movie.track.isSourceValid
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection
import com.telvifen.cubism.view.palette.timeline.Utils.FrameRate
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineTooltip
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.Utils.WorkspaceController
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel.WorkspaceBoundary
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopRangeDrawer
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.MultiResImage
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.ui.CPainter
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.Priority
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.event.ButtonStateUtil
import com.telvifen.ui.event.MouseEventBinder
import com.telvifen.util.log.AppLogger
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities
import jp.lanlanex.framework.progress.basic.BasicProgressMonitor
import jp.lanlanex.movie.audio.AudioClip
import jp.lanlanex.movie.quicktime.MovieSoundLevel
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.IntRange
import kotlin.ranges.step

/**
 * The track's concrete type (sound, scene or Live2D model source) selects different painting,
 * click and selection behaviour below.
 */
class TrackRowEditPanel(track: ICMvTrack_Source) : ATrackRowEditPanel() {
    /**
     * Custom-painted strip that forms the row's visible top; initGui hooks its repaint callback to
     * paint_exe and attaches the mouse handlers to its Swing component.
     */
    override val paintComp: CCustomPaintComponent = CCustomPaintComponent()

    /**
     * Frame under the mouse at the last press or drag. mouseDragged subtracts it from the current
     * frame to get the step delta, e.g. last 40 and now 43 gives 3, then stores 43.
     */
    private var prevDraggingPos: Int = 0
    /**
     * Must be assigned before a double click away from any user data key reaches mouseClicked,
     * which clicks this panel's expand button; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var trackRowPanel: TrackRowPanel

    /**
     * Concatenates every effect's attribute list in effect order, so effects holding two and three
     * attributes give five, the first effect's first. The !! throws if the effect list holds a
     * null entry.
     */
    public override fun getAttrList(): Array<ICMvAttr> {
        // 全エフェクトの属性リストを作り、エフェクト順に連結する
        val list: MutableCollection<ICMvAttr> = ArrayList<ICMvAttr>()

        for (e in this.track.effectManager.effectList) {
            // 属性リストをArrayListに追加
            list.addAll(e!!.attrList.toList())
        }

        return list.toTypedArray()
    }

    /**
     * Frame positions that updateSelection walks to pick the keys lying inside the selection
     * rectangle.
     */
    val trackKeys: List<Int>
        // 属性のキー位置リスト
        get() {
            return this.intensionalKeys
        }


    /**
     * The handlers for click, press, drag and release stop early or skip their edits when this is
     * false.
     */
    override fun isEditable(): Boolean {
        return track.editableInHierarchy
    }

    /**
     * Order matters: track and childVBox are set before initGui reads them, and jComponent is
     * taken from the folding pane only after initGui has filled it.
     */
    init {
        this.track = track
        this.childVBox = CVBox()
        this.initGui()
        this.jComponent = this.foldingPane.jFoldingPanel
        // For sound tracks the sound level is fetched, and requested again with a progress monitor
        // when none is returned. Both Exception and NoClassDefFoundError are caught and logged, so
        // a failing audio path does not stop the row from being built.
        if (track is CMvTrack_JavaSoundTrack_Source) {
            try {
                val trackSource: CMvTrack_JavaSoundTrack_Source =
                    track as CMvTrack_JavaSoundTrack_Source
                var soundLevel: MovieSoundLevel? = trackSource.getSoundLevel()

                if (soundLevel == null) {
                    soundLevel = trackSource.getSoundLevel(BasicProgressMonitor())
                }
            } catch (ex: Exception) {
                AppLogger.error("NoClassDefFoundError: $ex")
            } catch (ex: NoClassDefFoundError) {
                AppLogger.error("NoClassDefFoundError: $ex")
            }
        }
    }

    /**
     * After the base press setup, dragType is forced to NO, so a workspace drag starts only when
     * workspaceEditOnPress later finds a handle or bar under the cursor.
     */
    override fun setupFlagsOnPress(e: MouseEvent?) {
        super.setupFlagsOnPress(e)
        this.dragType = WorkspaceBoundary.NO
    }

    /**
     * Resetting dragType on release ends any workspace drag, so the next move or press starts from
     * the no-boundary state.
     */
    override fun setupFlagsOnRelease() {
        super.setupFlagsOnRelease()
        this.dragType = WorkspaceBoundary.NO
    }


    /**
     * キー位置の追加/削除
     */
    protected fun addOrRemoveKey(e: MouseEvent, pos: Int) {
        //キーを選択
        TimelineUtils.selectRange(pos, pos, this.orderNumber, this.orderNumber)

        // The key is first selected as a one-frame, one-row range. The toggle is bracketed by
        // commitTrackEdit and finishEdit so it forms a single track edit, and the frame is
        // reselected as the key position afterwards.
        TrackEditUtils.commitTrackEdit(this.track)

        // キーを追加／削除
        AttrSelection.addOrRemoveKey(this.track, pos)

        // Keep finishEdit paired with the commitTrackEdit above if the toggle step changes.
        TrackEditUtils.finishEdit()
        TimelineState.resetFlags()

        //  キー位置フレームを選択
        TimelineState.selectKey(pos)
    }

    /**
     * GUIDs of the objects selected in modeling mode of the document behind the track's current
     * model instance. A track that is not a Live2D model source, any missing link, or an inactive
     * form animation handler gives an empty list rather than null.
     */
    val selectedObjectGuids: List<CParameterControllableGuid>
        get() {
            val currentInstance = (this.track as? CMvTrack_Live2DModel_Source)?.model?.currentInstance

            // フォームアニメーションが有効なモデルで選択中のオブジェクトのGUID
            return currentInstance
                ?.takeIf { it.formAnimationHandler.isActive() }
                ?.source?.document?.editMode_modeling?.selector?.selectedObjects
                ?.map { it.guid }
                ?: emptyList()
        }


        /**
         * A double click that is not consumed and reports no left button down either opens the
         * user data dialog, when a user data key is on the clicked frame, or toggles the row's
         * expansion. Other clicks on a valid, editable track, right clicks excepted, update the
         * selection and start a sound preview from the current frame: this track's own audio for
         * sound tracks, or every sound track inside the scene for scene tracks.
         */
        private fun mouseClicked(e: MouseEvent?) {
            if (e == null) return
            val mousePos: Int = this.calMousePosition(e.x)
            // ダブルクリックでユーザデータダイアログ表示
            if (e.clickCount == 2 && !e.isConsumed && !ButtonStateUtil.isLeftButtonDown(e)) {
                // ユーザデータ位置ならダイアログを表示する
                if (track.userData.keys.contains(mousePos)) {
                    // The dialog runs between commitTrackEdit and finishEdit, so changes made in
                    // it are recorded as one track edit.
                    TrackEditUtils.commitTrackEdit(this.track)
                    this.showUserDataDlg(this.track, mousePos)
                    TrackEditUtils.finishEdit()
                } else {
                    // ユーザデータ位置以外の場合は、ツリーを展開
                    this.trackRowPanel.expandButton.doClick()
                }
            } else {
                if (!isSourceValid(this.track)) {
                    return
                }
                if (!this.isEditable()) {
                    return
                }
                // Right clicks are consumed here and leave the selection as it is; the context
                // menu comes from the press and release handlers instead.
                if (SwingUtilities.isRightMouseButton(e)) {
                    e.consume()
                    return
                }
                this.updateSelectAreaOnClick(e, mousePos, this.orderNumber)

                val soundTrackSource = track as? CMvTrack_JavaSoundTrack_Source
                if (soundTrackSource != null) {
                    FrameRate.playSound(
                        SoundTrackItem(soundTrackSource, null), TimelineState.currentFrame(), 333L
                    )
                }

                val sceneTrackSource = track as? CMvTrack_Scene_Source
                if (sceneTrackSource != null) {
                    // シーン内のサウンドトラックを別スレッドで再生
                    thread {
                        for (trackItem in sceneTrackSource.resourceSceneSource.allSoundTracks) {
                            FrameRate.playSound(
                                trackItem,
                                TimelineState.currentFrame(),
                                333L
                            )
                        }
                        Thread.sleep(333L)
                    }
                }
            }


            // Reached only by a double click or by a single click that passed the validity,
            // editability and right-button checks; the early returns above skip this reset.
            TimelineState.resetFlags()
        }

        // マウスが押された
        private fun mousePressed(e: MouseEvent?) {
            // Flags are set up before the null check, so even a null event leaves dragType at NO.
            this.setupFlagsOnPress(e)
            if (e == null) return
            TimelineState.beginPress()
            if (!isSourceValid(this.track)) return

            val mousePos: Int = this.calMousePosition(e.x)

            // Stored before any early return, so later drag deltas are measured from the press
            // frame.
            this.prevDraggingPos = mousePos

            // Computed before the selection may be cleared below, so a press on an already
            // selected key keeps the selection and can start dragging it.
            val isPosInKeyMargin: Boolean =
                this.containsKeyListMargin(this.selectedKeys, mousePos)

            // マウスホイールでスクロールされた場合は何もしない
            if (this.scrollByWheelOnPress(e)) {
                return
            }

            if (!this.isEditable()) {
                return
            }

            // A popup trigger opens the context menu listing the attributes that can be added or
            // removed; button 3 without a popup trigger ends the press.
            if (e.isPopupTrigger) {
                // コンテキストメニュー.
                this.showPopupMenu(e, this.track, this.attrListForAddOrRemove)
                TimelineState.setPopupShown(true)
                e.consume()
                return
            } else if (e.button == 3) {
                return
            }


            // シフトクリック時の処理
            if (this.updateSelectAreaWithShiftOnPress(e, mousePos, this.orderNumber)) {
                return
            }

            // Reached only by a press that is not a popup, not button 3 and not a shift selection.
            // The track is locked before every remaining path: key toggle, workspace drag, key
            // drag or selection rectangle.
            TimelineUtils.lockTrack(this.track)

            // Ctrl & クリック キー追加/削除 (シフト+Ctrl+左クリックでもキーを追加する)
            if (this.isCtrlPressWithLeftClickIgnoreShiftPressState(e)) {
                // キー追加/削除
                this.addOrRemoveKey(e, mousePos)
                // A Ctrl press ends after the toggle, so it never also starts a workspace or key
                // drag.
                return
            }

            // ワークスペース変更
            this.workspaceEditOnPress(e)
            // A press on a workspace handle or bar keeps dragType set and skips key selection, so
            // the following drags edit the workspace.
            if (this.dragType != WorkspaceBoundary.NO) {
                return
            }


            // A press away from the selected keys replaces the selection with the single frame
            // under the cursor; a press on them keeps a multi-key selection intact for dragging.
            if (!isPosInKeyMargin) {
                TimelineUtils.clearKeys()
                TimelineState.selectKey(mousePos)
            }

            // キーを移動開始 (キーを選択)
            if (this.startDraggingSelectKeys(mousePos, this.track)) {
                // When the press lands on selected keys, the shared key-drag state starts at this
                // frame; otherwise the press anchors a new selection rectangle.
                AAttributeRowEditPanel.startKeyDrag(mousePos)
            } else {
                // キー選択エリアを指定する
                this.updateSelectAreaOnPress(e, mousePos, this.orderNumber)
            }

            // Runs only on the key-drag and selection paths; the earlier returns leave the flags
            // to mouseReleased.
            TimelineState.resetFlagsAll()
        }

        // マウスが離された
        private fun mouseReleased(e: MouseEvent?) {
            // On an editable track the release finishes whichever mode the press started, checked
            // in this order: workspace edit, key drag, then selection rectangle. Non-editable
            // tracks and button 3 go straight to the resets.
            if (e != null && this.isEditable()) {
                // ポップアップトリガーならコンテキストメニューを表示
                if (e.isPopupTrigger) {
                    // コンテキストメニュー
                    this.showPopupMenu(e, this.track, this.attrListForAddOrRemove)
                    e.consume()
                } else if (e.button != 3) {
                    // WorkSpaceエリア変更
                    if (this.dragType != WorkspaceBoundary.NO) {
                        this.workspaceEditOnRelease(e)
                    } else if (this.isDraggingSelectKeys()) {
                        // キー移動解除
                        AAttributeRowEditPanel.finishKeyDrag()
                    } else {
                        // キー選択エリアが指定された場合はキーを選択する
                        this.updateSelectAreaOnRelease()
                    }
                }
            }

            // Cleanup runs on every release, null or not, editable or not, so dragType and pending
            // timeline state never carry into the next gesture.
            this.setupFlagsOnRelease()
            TimelineState.resetFlags()
            TimelineState.clearPending()
        }

        // マウスが入った
        private fun mouseEntered(e: MouseEvent?) {
            if (e == null) return
            if (!isSourceValid(this.track)) {
                return
            }
            // Entering a valid row updates the row order used for selection, then starts a tooltip
            // that follows the cursor.
            this.updateSelectOrderNumberOnEnter(this.orderNumber)

            TimelineTooltip.startHover()
            TimelineTooltip.setText(this.getTrackToolTipText(e))
            TimelineTooltip.followMouse(e)
        }

        // マウスが出た
        private fun mouseExited(e: MouseEvent?) {
            // Hover ends on each exit, even for an invalid track that never started it.
            TimelineTooltip.stopHover()
        }

        // マウスが移動した
        private fun mouseMoved(e: MouseEvent?) {
            if (e == null) return
            // All three workspace zones show the workspace cursor; elsewhere the base cursor
            // update applies. The tooltip is refreshed on every move.
            val dragState: WorkspaceBoundary = this.getWorkspaceDragType(e.x)
            when (dragState) {
                WorkspaceBoundary.WORKSPACE_START -> this.setMouseCursorIcon(CubismSettings.workspaceCursor())
                WorkspaceBoundary.WORKSPACE_END -> this.setMouseCursorIcon(CubismSettings.workspaceCursor())
                WorkspaceBoundary.WORKSPACE -> this.setMouseCursorIcon(CubismSettings.workspaceCursor())
                WorkspaceBoundary.NO -> this.updateMouseCursor(e)
                else -> {}
            }

            TimelineTooltip.setText(this.getTrackToolTipText(e))
            TimelineTooltip.followMouse(e)
        }

        // マウスがドラッグされた
        private fun mouseDragged(e: MouseEvent?) {
            if (e == null) return
            TimelineTooltip.setText(this.getTrackToolTipText(e))
            TimelineTooltip.followMouse(e)

            if (!isSourceValid(this.track)) {
                return
            }
            val mousePos: Int = this.calMousePosition(e.x)
            // The delta is taken before the wheel and editability checks, so prevDraggingPos
            // follows the cursor even while scrolling and no jump builds up when editing resumes.
            val delta: Int = mousePos - this.prevDraggingPos
            this.prevDraggingPos = mousePos

            // マウスホイールでスクロールされた場合対応
            if (this.scrollByWheelOnDragging(e)) {
                return
            }

            if (!this.isEditable()) {
                return
            }

            // 右ボタン／ポップアップのドラッグは対応しない
            if (SwingUtilities.isRightMouseButton(e)) {
                return
            } else if (e.isPopupTrigger) {
                return
            }

            // WorkSpaceエリア変更
            if (this.dragType != WorkspaceBoundary.NO) {
                // resetFlagsAll is given the workspace-changed flag as it stood before this drag
                // step, and is called only when the step applied a change.
                val oldChanged: Boolean = TimelineState.isWorkspaceChanged()
                if (this.workspaceEditOnDragging(e, delta, mousePos)) {
                    TimelineState.resetFlagsAll(workspaceChanged = oldChanged)
                }
            } else if (this.isDraggingSelectKeys()) {
                // ドラッグキー移動
                TimelineState.setMoveKeys(true)
                // Key drag: sets the move-keys flag and begins the drag, then moves the shared
                // dragged keys to the current frame; a full flag reset follows only when dragKeys
                // reports a change.
                TimelineUtils.beginDrag()
                val opKeys = AAttributeRowEditPanel.dragKeys(
                    mousePos
                )
                if (opKeys) {
                    TimelineState.resetFlagsAll()
                }
            } else {
                // キー選択エリアを更新する
                this.updateSelectAreaOnDragging(e, mousePos)
            }
        }

        // x 座標に近いワークスペースのつまみ・バーを判定する
        private fun getWorkspaceDragType(x: Int): WorkspaceBoundary {
            // Hit tests run in order and the first match wins: the start handle at offset -5.0
            // from the track start, then the end handle at offset 5.0 from the track end, both
            // within 6 px, then the bars at offsets -26.0 and 26.0 within 8 px. sqrt of a square
            // is the absolute distance, e.g. x 100 against a handle at 104 gives 4, under 6.
            val dragState = ARowEditPanel.createPaintBorder(track = this.track)
            val uiTrackStart: Int = dragState.uiTrackStart()
            val uiTrackEnd: Int = dragState.uiTrackEnd()

            val startHandleX: Int = LoopRangeDrawer.toPixels(uiTrackStart, -5.0)
            if (sqrt(((x - startHandleX) * (x - startHandleX)).toFloat()) < 6f) {
                return WorkspaceBoundary.WORKSPACE_START
            }
            val endHandleX: Int = LoopRangeDrawer.toPixels(uiTrackEnd, 5.0)
            if (sqrt(((x - endHandleX) * (x - endHandleX)).toFloat()) < 6f) {
                return WorkspaceBoundary.WORKSPACE_END
            }
            val startBarX: Int = LoopRangeDrawer.toPixels(uiTrackStart, -26.0)
            if (sqrt(((x - startBarX) * (x - startBarX)).toFloat()) < 8f) {
                return WorkspaceBoundary.WORKSPACE
            }
            // The end bar is never placed left of workspaceWidth() - 24, e.g. with width 800 a
            // track whose end maps to 300 still gets a bar at 776.
            val endBarX: Int = max(
                LoopRangeDrawer.toPixels(uiTrackEnd, 26.0),
                TimelineState.workspaceWidth() - 24
            )
            return if (sqrt(((x - endBarX) * (x - endBarX)).toFloat()) < 8f) {
                WorkspaceBoundary.WORKSPACE
            } else {
                WorkspaceBoundary.NO
            }
        }


        private fun workspaceEditOnPress(e: MouseEvent) {
            // ワークスペースがクリックされた
            this.dragType = this.getWorkspaceDragType(e.x)
        }

        /**
         * Returns true only when a non-zero delta was applied to a known boundary. The first drag
         * step opens a track edit when none is running, and the release later calls
         * finishWorkspaceEdit.
         */
        private fun workspaceEditOnDragging(e: MouseEvent, delta: Int, mousePos: Int): Boolean {
            // ワークスペース変更中
            if (this.dragType == WorkspaceBoundary.NO) {
                return false
            }

            if (!TimelineState.isTrackEditing()) {
                // ワークスペース変更開始
                TrackEditUtils.commitTrackEdit(this.track)
            }
            // A zero delta returns false after possibly opening the edit, so the caller skips its
            // flag reset for moves within the same frame.
            if (delta == 0) {
                return false
            }

            var locked = false
            // ロック時はトラックを変更しない
            if (WorkspaceController.isLocked()) {
                locked = true
            } else {
                locked = false
            }

            // start端を直接移動 (マウスアクション)
            if (this.dragType === WorkspaceBoundary.WORKSPACE_START) {
                //ワーク開始位置からマウスポジションまでトリム（切り詰める）
                if (!locked) {
                    // Start handle: trims the track start to the mouse frame, with the step delta
                    // passed along.
                    TrackEditUtils.trimStartAt(this.track, mousePos, delta)
                }
                WorkspaceController.edit(e.x, WorkspaceController.WorkspaceEditType.TrackWorkspaceStart, this.track)
                TrackEditUtils.markPending()
                return true
            }
            // end端を直接移動 (マウスアクション)
            else if (this.dragType === WorkspaceBoundary.WORKSPACE_END) {
                //ワーク終了位置からマウスポジションまでトリム（切り詰める）
                if (!locked) {
                    TrackEditUtils.trimEndAt(this.track, mousePos, delta)
                }
                WorkspaceController.edit(e.x, WorkspaceController.WorkspaceEditType.TrackWorkspaceEnd, this.track)
                TrackEditUtils.markPending()
                return true
            }
            // エリア全体を移動
            else if (this.dragType === WorkspaceBoundary.WORKSPACE) {
                 if (!locked) {
                     // Whole bar: shifts the track by the delta, e.g. a drag from frame 40 to 43
                     // shifts it by 3 frames.
                     TrackEditUtils.shiftTrack(this.track, delta)
                 }
                
                WorkspaceController.edit(e.x, WorkspaceController.WorkspaceEditType.TrackWorkspaceAll, this.track)
                TrackEditUtils.markPending()
                return true
            }

            return false
        }

        private fun workspaceEditOnRelease(e: MouseEvent) {
            TrackEditUtils.finishWorkspaceEdit()
        }

        private fun shiftFAKeys() {
        }

        fun initGui() {
            // Called once from init. The top box is 20 high and lets paintComp grow horizontally,
            // the child box holds the folded rows, and click, press, drag, release, move and enter
            // events go to the handlers above.
            this.paintComp.onRepaint = { painter: CPainter ->
                this.paint_exe(painter)
            }
            this.foldingPane.setTop(CHBox().apply {
                setPrefHeight(20)
                setHgrow(this@TrackRowEditPanel.paintComp, Priority.ALWAYS)
                +this@TrackRowEditPanel.paintComp
            })
            this.foldingPane.setChild(this.childVBox)
            // マウスリスナーの追加
            MouseEventBinder.attachToComponent(
                this.paintComp.jComponent,
                onClick = { e: MouseEvent? -> this.mouseClicked(e) },
                onPressed = { e: MouseEvent? -> this.mousePressed(e) },
                onDragged = { e: MouseEvent? -> this.mouseDragged(e) },
                onReleased = { e: MouseEvent? -> this.mouseReleased(e) },
                onMoved = { e: MouseEvent? -> this.mouseMoved(e) },
                onEntered = { e: MouseEvent? -> this.mouseEntered(e) }
            )
        }

        private fun paint_exe(painter: CPainter) {
            // Paints back to front, so later fills cover earlier ones: loop range, shading after
            // the work end, scene span, track body, grid line, audio span and waveform, repeat
            // marks, selection, step lines, dragged keys, user data keys, handles, move bars, then
            // the loop overlays. Frames become pixels through LoopRangeDrawer.toPixels and spans
            // through frameSpanToPixels.
            HiDPIUtils.applyRenderingHints(painter.graphics)

            val scale: Float = TimelineState.frameScale()
            val dragState = ARowEditPanel.createPaintBorder(track = this.track)

            val wsStart: Int = dragState.uiWorkStart()
            val wsEnd: Int = dragState.uiWorkEnd()
            val sceneEnd: Int = dragState.uiSceneEnd()

            val uiTrackStart: Int = dragState.uiTrackStart()
            val uiTrackEnd: Int = dragState.uiTrackEnd()

            val maxX: Int = this.paintComp.width
            val maxY: Int = this.paintComp.height

            // Starts 50 frames before the visible start, e.g. visible 100 to 300 gives 50..300, so
            // marks whose image begins left of the view still appear.
            val visibleRange: IntRange =
                IntRange(TimelineState.visibleStart() - 50, TimelineState.visibleEnd())

            LoopRangeDrawer.drawLoopRange(painter, 0, maxX, maxY)

            painter.setColor(TimelineColors.themeTertiary)
            // Shades from the work end to the scene end, e.g. work end 120 and scene end 150 shade
            // 30 frames.
            painter.fillRect(
                LoopRangeDrawer.toPixels(wsEnd), 0,
                TimelineState.frameSpanToPixels(sceneEnd - wsEnd),
                maxY
            )

            LoopRangeDrawer.drawLoopEndLine(painter, maxY)

            val movieTrackSource = track
            if ((movieTrackSource is CMvTrack_Scene_Source)) {
                val sceneTrackSource = movieTrackSource
                // Without time remapping, highlights from the start frame to start plus resource
                // duration plus one, e.g. start 10 and duration 50 cover 51 frames ending before
                // 61.
                if (!sceneTrackSource.isTimeRemapped) {
                    val sceneStartFrame: Int = sceneTrackSource.getStartFrame()
                    val sceneEndFrame: Int =
                        sceneTrackSource.getStartFrame() + sceneTrackSource.getResourceSceneDuration() + 1

                    painter.setColor(TimelineColors.sceneTrackRowSelected)
                    painter.fillRect(
                        LoopRangeDrawer.toPixels(sceneStartFrame), 0,
                        TimelineState.frameSpanToPixels(sceneEndFrame - sceneStartFrame),
                        maxY
                    )
                }
            }

            // トラックの背景を表示
            val trackForColor = this.track
            // Body color by type: sound and scene tracks use the scene row colors, all others the
            // plain track row color.
            painter.setColor(
                if (trackForColor is CMvTrack_JavaSoundTrack_Source) {
                    TimelineColors.sceneTrackRow
                } else if (trackForColor is CMvTrack_Scene_Source) {
                    TimelineColors.sceneTrackRowTinted
                } else {
                    TimelineColors.trackRow
                }
            )

            painter.fillRect(
                LoopRangeDrawer.toPixels(uiTrackStart), 0,
                TimelineState.frameSpanToPixels(dragState.trackDuration()),
                maxY
            )

            painter.setColor(TimelineColors.gridRow)
            painter.drawLine(0, maxY - 1, maxX, maxY - 1)

            val soundTrackSource = this.track as? CMvTrack_JavaSoundTrack_Source
            if (soundTrackSource != null) {
                // Repaints the part of the track that has audio. Duration in frames is clip
                // seconds times fps, e.g. 2.5 s at 30 fps is 75. The span runs from the later of
                // start and startFrame to the earlier of startFrame + duration and end + 1. Any
                // failure, such as data that is not an AudioClip, is printed and painting goes on.
                if (soundTrackSource.resourceRef.isValid) {
                    val scene: CSceneSource? = TimelineState.currentScene()
                    if (scene != null) {
                        val movieInfo: CMvMovieInfo? = scene.movieInfo
                        if (movieInfo != null) {
                            try {
                                val duration: Int =
                                    ((soundTrackSource.resourceRef.data as AudioClip)
                                        .durationSeconds() * movieInfo.fps).toInt()
                                val start: Int =
                                    max(soundTrackSource.start, soundTrackSource.startFrame)
                                val end: Int = min(
                                    soundTrackSource.startFrame + duration,
                                    soundTrackSource.end + 1
                                )
                                painter.setColor(TimelineColors.trackRow)
                                painter.fillRect(
                                    LoopRangeDrawer.toPixels(start),
                                    0,
                                    TimelineState.frameSpanToPixels(end - start),
                                    maxY
                                )
                            } catch (ex: Throwable) {
                                ex.printStackTrace()
                            }
                        }
                    }
                }

                // サウンドの波形表示
                painter.setColor(TimelineColors.soundLevel)
                // The waveform falls back to 30 fps without a scene. Magnification is 32768 over
                // the peak volume, the peak floored at 1 and the result clamped to 1..4, e.g. a
                // peak of 16384 gives 2 and a peak of 4000 gives 4.
                val scene: CSceneSource? = TimelineState.currentScene()
                val fps: Double = scene?.movieInfo?.fps ?: 30.0
                val pair = TimelineState.waveRange()
                val vMagni =
                    min(max(32768 / max(soundTrackSource.waveMaxVolume, 1f), 1f), 4f)
                SoundWaveformPainter.draw(
                    soundTrackSource, painter, 0, 10, 10, vMagni,
                    scale, pair, fps.toFloat(), TimelineState.workspaceWidth()
                )
            }

            // リピートフラグON時コマ送りの背景を表示
            val sceneTrackSource = this.track as? CMvTrack_Scene_Source
            // With repeat on, a bar 4 high at y 8 runs from the resource scene end + 1 to the
            // track end + 1, and ticks mark each repeat spaced by the resource length, e.g.
            // resource frames 0..59 give ticks at 60, 120, 180 up to the end. framePast must be
            // positive or step throws IllegalArgumentException.
            if (sceneTrackSource != null) {
                if (this.track.isRepeat) {
                    val sceneDuration: Int = sceneTrackSource.getResourceSceneEndFrame() + 1
                    val sceneEndFrame = sceneTrackSource.getEnd() + 1
                    //背景表示
                    painter.setColor(TimelineColors.sceneRepeatRow)
                    painter.fillRect(
                        LoopRangeDrawer.toPixels(sceneDuration), 8,
                        TimelineState.frameSpanToPixels(sceneEndFrame - sceneDuration), 4
                    )
                    val framePast: Int = sceneDuration - sceneTrackSource.getResourceSceneStartFrame()
                    val sceneRepeatPos: IntArray =
                        (sceneDuration..(this.track as CMvTrack_Scene_Source).end step framePast)
                            .filter { it in visibleRange }
                            .toIntArray()
                    for (repeatPos in sceneRepeatPos) {
                        for (dashList in 0..scale.roundToInt()) {
                            painter.fillRect(
                                LoopRangeDrawer.toPixels(repeatPos), 2,
                                scale.roundToInt(), 18
                            )
                        }
                    }
                }
            }

            // updateSelection, called next, also rebuilds selectedKeys, so the selected key set is
            // refreshed on every repaint.
            painter.setColor(TimelineColors.themeTertiary)

            // キー選択情報がある場合は、選択エリアを表示する
            this.updateSelection(painter)

            // Step lines for this track are drawn at full row height.
            drawFrameStepLineWithCMvAttrI(painter, this.track, height = maxY)

            // ドラッグ中の他のキーを表示
            for (pos in this.draggingOtherKeys.filter { it in visibleRange }) {
                // Dragged keys of other rows and of this row use the default key image at offset
                // -2.0 and y 5, and only frames within visibleRange are drawn.
                val offX: Int = LoopRangeDrawer.toPixels(pos, -2.0)
                painter.drawImage(img_cache_key_default, offX, 5)
            }

            // ドラッグ中のキーを表示
            for (pos in this.draggingKeys.filter { it in visibleRange }) {
                val offX: Int = LoopRangeDrawer.toPixels(pos, -2.0)
                painter.drawImage(img_cache_key_default, offX, 5)
            }


            // ユーザデータ
            for (userDataKeyPos in this.track.userData.keys) {
                // User data keys are drawn for every key, whether visible or not, at offset -3.0
                // and y 3.
                val offX: Int = LoopRangeDrawer.toPixels(userDataKeyPos, -3.0)
                painter.drawImage(img_cache_key_user_data, offX, 3)
            }

            // スクロール用ハンドル表示

            val leftOffX: Int = LoopRangeDrawer.toPixels(uiTrackStart, -10.0)
            // Scene tracks use their own handle images; both kinds place the left handle at offset
            // -10.0 from the track start and the right handle at the track end.
            val rightOffX: Int = LoopRangeDrawer.toPixels(uiTrackEnd)


            if (this.track is CMvTrack_Scene_Source) {
                painter.drawImage(img_cache_scene_handle_left, leftOffX, 0)
                painter.drawImage(img_cache_scene_handle_right, rightOffX, 0)
            } else {
                painter.drawImage(img_cache_handle_left, leftOffX, 0)
                painter.drawImage(img_cache_handle_right, rightOffX, 0)
            }

            // 全体移動バーのアイコン
            val allMoveOffX: Int = LoopRangeDrawer.toPixels(
                uiTrackStart,
                allMoveBarLeftIconOffset
            )

            // The right icon sits at the later of the end offset 10.0 and workspaceWidth() - 33,
            // clamped like the end bar's hit zone.
            painter.drawImage(TimelineIcons.allMoveBar(), allMoveOffX, 2)

            val end: Int = LoopRangeDrawer.toPixels(uiTrackEnd, 10.0)
            val workEnd: Int = TimelineState.workspaceWidth() - 33
            painter.drawImage(TimelineIcons.allMoveBar(), max(end, workEnd), 2)

            // Loop overlays are drawn last so they stay above the track contents.
            LoopRangeDrawer.drawLoopSpan(painter, maxX, maxY, wsEnd, sceneEnd)
            LoopRangeDrawer.drawLoopMarkers(painter, wsStart, 0, maxY)
            LoopRangeDrawer.drawLoopSections(painter, wsStart, 0, maxX, maxY)
        }

        /**
         * 選択範囲を描画し、範囲内のキーを選択キーにする。
         */
        fun updateSelection(painter: CPainter? = null) {
            // Clears selectedKeys first, so a missing selection or a row outside it leaves no keys
            // selected. With a null painter only the key set is rebuilt. The rectangle runs from
            // the smaller to the larger of selectionFrom and selectionTo, so a leftward drag works
            // the same way.
            val scale: Float = TimelineState.frameScale()
            val imgOffset = scale / 2

            this.selectedKeys.clear()

            if (TimelineState.selectionStartKey() == null || TimelineState.selectionEndKey() == null || TimelineState.selectionFrom() == null || TimelineState.selectionTo() == null) {
                // 選択キー範囲が無い場合
                return
            } else if (!TimelineUtils.isSelectedRow(this.orderNumber)) {
                // 選択中の行でなければ処理しない
                return
            }

            // e.g. from 30 to 12 gives 12 and 30; the fill starts half a frame scale left of frame
            // 12.
            val rectStartPos: Int = min(
                TimelineState.selectionFrom()!!,
                TimelineState.selectionTo()!!
            )
            val rectEndPos: Int = max(
                TimelineState.selectionFrom()!!,
                TimelineState.selectionTo()!!
            )

            // 選択範囲を色付けする(左端～右端)
            painter?.setColor(TimelineColors.rowSelectedArea)
            painter?.fillRect(
                LoopRangeDrawer.toPixels(rectStartPos, imgOffset * -1.0),
                0,
                TimelineState.frameSpanToPixels(rectEndPos - rectStartPos, scale.toDouble()),
                this.paintComp.height
            )

            // 範囲内のキーを選択キーにする
            for (startPos in this.trackKeys) {
                // Both ends inclusive: for 12..30, keys at 12 and 30 are selected, one at 31 is
                // not.
                if ((startPos <= rectEndPos && startPos >= rectStartPos)) {
                    this.selectedKeys.add(startPos)
                }
            }
        }

    companion object {
        /**
         * Loaded once when the class initialises and shared by every row's paint.
         */
        private val img_cache_key_default: MultiResImage = TimelineIcons.keyDefault()


        private val img_cache_key_user_data: MultiResImage = TimelineIcons.keyUserData()

        // スクロール用ハンドル
        private val img_cache_handle_left: MultiResImage = TimelineIcons.handleLeft()
        private val img_cache_handle_right: MultiResImage = TimelineIcons.handleRight()

        // シーンのスクロール用ハンドル
        private val img_cache_scene_handle_left: MultiResImage = TimelineIcons.sceneHandleLeft()
        private val img_cache_scene_handle_right: MultiResImage = TimelineIcons.sceneHandleRight()

        // スクロール用ハンドルの表示位置のずれ
        const val dragHandleLeftOffset = -10.0

        /**
         * Offset passed to toPixels for the left move-bar icon in paint_exe.
         */
        const val allMoveBarLeftIconOffset = -33.0
    }
}
