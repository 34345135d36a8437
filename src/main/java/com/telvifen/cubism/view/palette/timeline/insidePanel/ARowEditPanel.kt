/*
 * Provides the shared base for timeline rows that show and edit keyframes. It turns mouse X into
 * frame numbers using the timeline origin and scale, and it sizes the key hit margin by zoom.
 * Range selection, key dragging and drag-scrolling all go through TimelineState, AutoScroller and
 * the drag flags in the companion object, and those flags are shared by every row. Subclass mouse
 * handlers reset the flags with setupFlagsOnPress, update the selection through the
 * updateSelectArea and startDraggingSelectKeys helpers, and clear it with setupFlagsOnRelease.
 * Each right-click menu action wraps its document change between TrackEditUtils.commitTrackEdit
 * and finishEdit, then refreshes the view.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection
import com.telvifen.cubism.view.palette.timeline.Utils.AutoScroller
import com.telvifen.cubism.view.palette.timeline.Utils.FrameSeeker
import com.telvifen.cubism.view.palette.timeline.Utils.KeyFrameLinePainter
import com.telvifen.cubism.view.palette.timeline.Utils.SelectedAttrManager
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.dialog.FadeSettingPanel
import com.telvifen.cubism.view.palette.timeline.dialog.LipSyncDialog
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopAnimationState
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopRangeDrawer
import com.telvifen.cubism.view.palette.timeline.loopAnimation.MinusScrollSettings
import com.telvifen.res.cursor.CursorIcon
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.type.CArrayList
import com.telvifen.type.CCursor
import com.telvifen.type.CInsets
import com.telvifen.ui.CPainter
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.WidgetLookup
import com.telvifen.ui.container.CAbstractPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextArea
import com.telvifen.ui.event.ButtonStateUtil
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.CSeparatorMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.DebugUtil
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import java.awt.Rectangle
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.math.floor

/**
 * キーフレームを編集するパネルの基底クラス.
 */
abstract class ARowEditPanel : CAbstractPane() {

    /**
     * These flags live in the companion, so there is one copy for all row panels. A press or
     * release in any row resets the drag state that every other row reads.
     */
    companion object {
        // ドラッグ開始前にマウスが押されているかどうか.
        var pressedBeforeDragging = false

        // 選択範囲をドラッグ中かどうか.
        var isDraggingSelectionArea = false

        // 選択中のキーをドラッグで移動中かどうか.
        var isDraggingMoveKeys = false

        /**
         * Takes a snapshot of the scene, workspace and track frame bounds, with exclusive ends. If
         * attr is given and has a track, that track is used instead of the track argument.
         * Example: with workspaceStart 10 and getWorkspaceEnd(true) returning 59, the result has
         * uiWorkStart 10 and uiWorkEnd 60. With no current scene the values stay at duration 0,
         * work 0..1.
         */
        fun createPaintBorder(
            attr: ICMvAttr? = null,
            track: ICMvTrack_Source? = null,
        ): PaintBorder {
            // This local hides the attr parameter and holds a track, not an attribute. It is the
            // attribute's track when that is non-null, otherwise the track argument, and it may
            // still be null.
            val attr = attr?.track ?: track
            var uiDuration = 0
            var uiWorkStart = 0
            // The end defaults are 1 rather than 0, so with start 0 the exclusive range still
            // covers frame 0.
            var uiWorkEnd = 1
            var uiTrackStart = 0
            var uiTrackEnd = 1
            var trackDuration = 0
            val scene = TimelineState.currentScene
            if (scene != null) {
                uiDuration = scene.movieInfo.aeDuration
                uiWorkStart = scene.movieInfo.workspaceStart
                // Adding 1 turns the inclusive last workspace frame into an exclusive end, as
                // endFrame() documents.
                uiWorkEnd = scene.movieInfo.getWorkspaceEnd(true) + 1
            }
            if (attr != null) {
                uiTrackStart = attr.start
                // The track end is stored exclusive here as well. For a track with end 99,
                // uiTrackEnd is 100, and getEndFrame() subtracts the 1 again to return 99.
                uiTrackEnd = attr.end + 1
                trackDuration = attr.duration
            }
            return PaintBorder(
                uiDuration,
                uiWorkStart,
                uiWorkEnd,
                uiTrackStart,
                uiTrackEnd,
                trackDuration
            )
        }

        /**
         * Holds values copied when createPaintBorder ran, so it does not follow later changes to
         * the scene or track.
         */
        data class PaintBorder(
            val uiDuration: Int,
            val uiWorkStart: Int,
            val uiWorkEnd: Int,
            val uiTrackStart: Int,
            val uiTrackEnd: Int,
            val trackDuration: Int,
        ) {
            /**
             * These accessor functions return exactly the properties of the same name.
             */
            fun uiWorkStart(): Int = uiWorkStart
            fun uiWorkEnd(): Int = uiWorkEnd
            fun uiTrackStart(): Int = uiTrackStart
            fun uiTrackEnd(): Int = uiTrackEnd
            fun trackDuration(): Int = trackDuration

            /** The frame after the end of the scene. */
            fun uiSceneEnd(): Int = uiDuration

            /** The frame after the end of the workspace. */
            fun endFrame(): Int = uiWorkEnd

            /** The last frame of the track. */
            fun getEndFrame(): Int = uiTrackEnd - 1
        }

        /** The frames of [track] (or of the track of [attr]) and of the scene shown ([createPaintBorder]). */
        fun getFrameRange(attr: ICMvAttr? = null, track: ICMvTrack_Source? = null): PaintBorder = createPaintBorder(attr, track)

        const val START_OFFSET_X_FRAME_STEP_LINE = 0
    }

    /**
     * View本体.
     */
    abstract val paintComp: CCustomPaintComponent

    /**
     * 選択されているキーのリスト.
     */
    val selectedKeys = CArrayList<Int>()

    /**
     * ワークスペース境界の種類.
     */
    enum class WorkspaceBoundary {
        NO,
        WORKSPACE,
        WORKSPACE_START,
        WORKSPACE_END
    }

    /**
     * 行の並び順の番号.
     */
    var orderNumber = 0x7FFFFFFF

    /**
     * By default this returns the same list object as selectedKeys, not a copy, so changing it
     * changes selectedKeys unless a subclass overrides it.
     */
    open val selectedAttributeKeys: CArrayList<Int>
        get() = selectedKeys

    abstract val intensionalKeys: List<Int>

    /**
     * Each subclass supplies these key lists. Nothing in this class reads intensionalKeys,
     * draggingKeys or draggingOtherKeys.
     */
    abstract val draggingKeys: List<Int>

    abstract val draggingOtherKeys: List<Int>

    /**
     * Returns this row's own orderNumber unless a subclass overrides it.
     */
    open fun getLastChildOrderNumber(): Int =
        orderNumber

    var childVBox: CVBox? = null

    /**
     * setupFlagsOnPress sets these and setupFlagsOnRelease clears them. While they are null,
     * scrollByWheelOnDragging returns false and does not scroll.
     */
    var mouseStartX: Int? = null
    var mouseStartY: Int? = null

    /**
     * 表示倍率に応じたキーの当たり判定幅を返す.
     */
    fun getFixedDraggingArea(): Int {
        // Scale is in pixels per frame, since calMousePosition divides by it. A higher zoom
        // therefore gets a margin with fewer frames, so the margin stays between roughly 8 and 24
        // pixels for scales from 1 up to 8. For example, scale 1.5 gives 12 frames (18 px) and
        // scale 5 gives 3 frames (15 px). A scale below 1, or 8 and above, falls to 1 frame.
        val scale = TimelineState.scale.toDouble()
        return if (1 <= scale && scale < 2) {
            12
        } else if (2 <= scale && scale < 3) {
            8
        } else if (3 <= scale && scale < 4) {
            5
        } else if (4 <= scale && scale < 6) {
            3
        } else if (6 <= scale && scale < 8) {
            2
        } else {
            1
        }
    }

    /**
     * マウス押下時のフレーム位置.
     */
    var mousePressedPosition = 0

    var fadeInTimeFrame: Int? = null

    var fadeOutTimeFrame: Int? = null

    /**
     * Evaluated on each read from the current scale, so a later zoom change is reflected here as
     * it is in getFixedDraggingArea().
     */
    val fixedDraggingAreaForHit: Int
        get() = getFixedDraggingArea() + 1

    /**
     * フレーム値とX座標値の変換
     * @param x フレーム相当のX座標
     * @return フレーム値
     */
    fun calMousePosition(x: Int): Int {
        // Adding 0.5 and then taking floor rounds to the nearest frame, and it also floors
        // positions left of the origin instead of cutting them toward zero. Example with originX
        // 40 and scale 4: x 52 gives 3 + 0.5, which floors to 3. x 36 gives −1 + 0.5, which floors
        // to −1.
        val f = (x - TimelineState.originX) / TimelineState.scale + 0.5f
        return floor(f).toInt()
    }

    /**
     * Checks isPopupTrigger as well as the right button, so the platform's own popup gesture also
     * opens the menu.
     */
    protected fun isPopupMouseButton(e: MouseEvent): Boolean =
        SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger


    /**
     * ARowEditPanelの右クリックメニュー.
     */
    protected fun showPopupMenu(
        e: MouseEvent,
        /* 編集対象となるトラック. */
        track: ICMvTrack_Source,
        /* 同時に編集対象となるアトリビュートのリスト. */
        attrList: List<ICMvAttr>,
    ) {
        // The frame is computed once, when the menu opens. Every action below works on the frame
        // that was right-clicked, not on where the pointer is when an item is chosen.
        val mousePos = calMousePosition(e.x)
        val contextMenu = ContextMenu()

        //CUB3-0763
        CMenuItem(Messages.translate("CUB3-0763")).also {
            // Selects a single cell at the clicked frame in this row. Group tracks are committed
            // with trackOnly and selected by track. Other tracks are selected by their attribute
            // list. Both cases pass true to AttrSelection.select, and the view is refreshed at the
            // frame afterwards.
            it.addOnAction {
                TimelineUtils.selectRange(
                    mousePos,
                    mousePos,
                    orderNumber,
                    orderNumber
                )
                if (track is CMvTrack_Group_Source) {
                    TrackEditUtils.commitTrackEdit(track, trackOnly = true)
                    AttrSelection.select(track, mousePos, true)
                    TrackEditUtils.finishEdit()
                } else {
                    TrackEditUtils.commitTrackEdit(track)
                    // toList() hands AttrSelection a new list, separate from the caller's
                    // attrList.
                    AttrSelection.select(attrList.toList(), mousePos, true)
                    TrackEditUtils.finishEdit()
                }
                TimelineState.refreshView()
                TimelineState.refreshAt(mousePos)
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        //MOVI-0118
        CMenuItem(Messages.translate("MOVI-0118")).also {
            it.addOnAction {
                // The mode is toggled first, then the branch depends on whether
                // SelectedAttrManager has selected attributes. If none are selected, this does the
                // same single-cell selection as the item above but passes false. Otherwise it only
                // clears the manager's selection.
                SelectedAttrManager.toggleMode()
                if (SelectedAttrManager.selectedAttrs.isEmpty()) {
                    TimelineUtils.selectRange(
                        mousePos,
                        mousePos,
                        orderNumber,
                        orderNumber
                    )
                    if (track is CMvTrack_Group_Source) {
                        TrackEditUtils.commitTrackEdit(track, trackOnly = true)
                        AttrSelection.select(track, mousePos, false)
                        TrackEditUtils.finishEdit()
                    } else {
                        TrackEditUtils.commitTrackEdit(track)
                        AttrSelection.select(attrList.toList(), mousePos, false)
                        TrackEditUtils.finishEdit()
                    }
                    TimelineState.refreshView()
                    TimelineState.refreshAt(mousePos)
                } else {
                    SelectedAttrManager.clearSelection()
                }
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        contextMenu.addMenuItem(CSeparatorMenuItem())

        //CUB3-0765
        CMenuItem(Messages.translate("CUB3-0765")).also {
            it.addOnAction {
                // This item passes true to toggleMode; the item below calls toggleMode without an
                // argument.
                SelectedAttrManager.toggleMode(true)
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        //MOVI-0130
        CMenuItem(Messages.translate("MOVI-0130")).also {
            it.addOnAction {
                SelectedAttrManager.toggleMode()
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        //CUB3-0767
        CMenuItem(Messages.translate("CUB3-0767")).also {
            it.addOnAction {
                SelectedAttrManager.clearAll()
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        contextMenu.addMenuItem(CSeparatorMenuItem())

        //CUB3-1845
        CMenuItem(Messages.translate("CUB3-1845")).also {
            it.addOnAction {
                UUOption.showHintOnce(
                    Messages.translate("CUB3-1846"),
                    Messages.translate("CUBI-0003"),
                    "keyframeEditingReverseKeys",
                    false
                )
                // Collects the names of attributes that could not be reversed, so the user can be
                // told about them after the loop.
                val nonReverseKeys = CArrayList<String>()
                SelectedAttrManager.toggleMode()
                if (SelectedAttrManager.selectedAttrs.isEmpty()) {
                    TrackEditUtils.commitTrackEdit(track)
                    // Attributes that are not editable are skipped without being reported.
                    attrList.filter {
                        it.isEditable
                    }.forEach {
                        // Only float attributes with no linked_keyFormsForObject are reversed
                        // around the clicked frame. Every other editable attribute is added to the
                        // report list. The code requires valueData to be a non-null
                        // CMutableSequence; otherwise the !! or the cast throws.
                        if (it is CMvAttrF && it.linked_keyFormsForObject == null) {
                            (it.valueData!! as CMutableSequence).reverseDoubleValue(mousePos)
                        } else {
                            nonReverseKeys.add(it.name)
                        }
                    }
                    TrackEditUtils.finishEdit()
                    TimelineState.getTimelineWidget().repaint()
                } else {
                    // When the manager already has selected attributes, nothing is reversed here
                    // and all of their names are reported.
                    nonReverseKeys.addAll(SelectedAttrManager.getSelectedNames())
                }
                // The information message appears only if at least one name was collected.
                if (nonReverseKeys.isNotEmpty()) {
                    UUOption.showInformationOnFrame(nonReverseKeys.joinToString() + Messages.translate(
                        "CUB3-1847"
                    ))
                }
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        //CUB3-1848
        CDlgMenuItem(Messages.translate("CUB3-1848")).also {
            it.setToolTipText(Messages.translate("CUB3-1849"))
            it.addOnAction {
                SelectedAttrManager.resetToDefault()
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        //CUB3-4148
        CMenuItem(Messages.translate("CUB3-4148")).also {
            it.addOnAction {
                SelectedAttrManager.flipValues()
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        // The logging items are added only in developer mode.
        if (DebugUtil.isDeveloperMode()) {
            contextMenu.addMenuItem(CSeparatorMenuItem())

            contextMenu.addMenuItem(
                CMenuItem(Messages.translate("CUB3-2929"), onAction = { SelectedAttrManager.logSelectedKeys() })
            )

            contextMenu.addMenuItem(
                CMenuItem(Messages.translate("CUB3-2930"), onAction = { SelectedAttrManager.logSelectedNonFloatKeys() })
            )

        }

        // This separator is added whether or not the developer items were.
        contextMenu.addMenuItem(CSeparatorMenuItem())

        //----ここまでデベロッパー

        //CUB3-1850
        CDlgMenuItem(Messages.translate("CUB3-1850")).also {
            it.addOnAction {
                TrackEditUtils.commitTrackEdit(track)
                // The user data dialog is opened between commitTrackEdit and finishEdit, like the
                // other edits in this menu, and the view is refreshed afterwards.
                showUserDataDlg(track, mousePos)
                TrackEditUtils.finishEdit()
                TimelineState.refreshView()
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        //CUB3-1851
        CMenuItem(Messages.translate("CUB3-1851")).also {
            // The item is enabled only when user data exists at the clicked frame.
            it.isEnabled = track.userData.containsKey(mousePos)
            it.addOnAction {
                TrackEditUtils.commitTrackEdit(track)
                track.userData.remove(mousePos)
                TrackEditUtils.finishEdit()
                TimelineState.refreshView()
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        contextMenu.addMenuItem(CSeparatorMenuItem())

        //CUBI-1547
        CDlgMenuItem(Messages.translate("CUBI-1547")).also {
            it.addOnAction {
                TrackEditUtils.commitTrackEdit(track)
                // The fade dialog receives both the track and the attribute list, and it is shown
                // inside the same commit/finish pair as the other edits.
                FadeSettingPanel(track, attrList).showDialog()
                TrackEditUtils.finishEdit()
                TimelineState.refreshView()
            }
        }.run {
            contextMenu.addMenuItem(this)
        }

        //CUB3-4206
        CDlgMenuItem(Messages.translate("CUB3-4206")).also {
            it.addOnAction {
                val pack = TimelineState.getPack()
                val mainFrameCtrl = pack.mainFrameCtrl
                val parent = mainFrameCtrl.mainFrame
                // Only Live2D model tracks can open the lip sync dialog. Any other track gets an
                // information message on the main frame, and the action returns.
                val l2dModel = track as? CMvTrack_Live2DModel_Source
                if (l2dModel == null) {
                    UUOption.showInformation(
                        Messages.translate("CUB3-4178"),
                        window = parent
                    )
                    return@addOnAction
                }
                // If the scene source has no document, the action ends silently.
                l2dModel.sceneSource
                    .document?.let { document ->
                        LipSyncDialog(
                            pack,
                            l2dModel,
                            document.animationContent,
                            parent
                        ).show()
                    }
            }

        }.run {
            contextMenu.addMenuItem(this)
        }


        // The !! and the cast require that the event's component maps to a CCustomPaintComponent.
        // The menu opens at the event coordinates relative to that widget.
        val widget =
            WidgetLookup.findWidgetCopy(e.component)!! as CCustomPaintComponent
        contextMenu.show(widget, e.x, e.y)
    }

    /**
     * ユーザーデータダイアログを表示する.
     */
    fun showUserDataDlg(track: ICMvTrack_Source, pos: Int) {
        // Builds a modal OK/Cancel dialog with a label, a help link and a text area filled with
        // the user data stored at pos. The dialog's window bounds are looked up under the
        // ARowEditPanel_usr key.
        val dlg: OkCancelDialog
        val box: CVBox
        val area: CTextArea
        dlg =
            OkCancelDialog(Messages.translate("CUB3-1852"))
        dlg.jDialog.setModal(true)
        box = CVBox()
        area = CTextArea()
        val label = CLabel()
        label.jLabel.border = BorderFactory.createEmptyBorder(20, 20, 0, 0)
        label.text = Messages.translate("CUB3-1644")
        with(box) { +label }
        val pane = AppContext.Links.createLinkPane(
            "<a href = %s>" + Messages.translate("CUB3-1649") + "</a>",
            AppContext.Links.Urls.helpUrl()
        )
        pane.setPadding(CInsets(5, 14, 0, 0))
        with(box) { +pane }
        area.jScrollPane.border = BorderFactory.createEmptyBorder(10, 20, 10, 20)
        area.jTextArea.border =
            BorderFactory.createLineBorder(FlatLaFCommon.getTheme().getLineColor())
        area.setPrefHeight(150)
        area.setPrefWidth(330)
        // A frame with no entry shows empty text. A stored value must be a String, or the cast
        // throws.
        area.text = (track.userData[pos] ?: "") as String
        box.setVgrow(area, FillPolicy.ALWAYS)
        with(box) { +area }
        dlg.setOnConfirm {
            // Confirming with empty text removes the entry instead of storing an empty string.
            // Cancelling leaves userData unchanged.
            if (area.text.length > 0) {
                track.userData[pos] = area.text
            } else {
                track.userData.remove(pos)
            }
        }
        dlg.setContent(box)
        GuiUtils.bringWindowsToFront(dlg)
        dlg.pack()
        WindowShowHelper.showAtBounds(dlg, BoundsKeyManager.BoundsKey.ARowEditPanel_usr)
    }

    /**
     * Returns true only if the row is visible and both selection ends are set. _orderNumber, when
     * given, replaces this row's own number in the visibility check. The frame range is inclusive
     * and works in either direction. Example: start 20 and end 12 select key 15 but not key 21.
     */
    fun checkKeyIsSelected(key: Int, _orderNumber: Int? = null): Boolean {
        if (!TimelineUtils.isVisibleFrame(_orderNumber ?: this.orderNumber)) {
            return false
        }
        val intValue = TimelineState.getSelectionStartKey() ?: return false
        val intValue1 = TimelineState.getSelectionEndKey() ?: return false
        if (intValue <= intValue1) {
            if (key >= intValue && key <= intValue1) {
                return true
            }
        } else {
            if (key >= intValue1 && key <= intValue) {
                return true
            }
        }
        return false
    }

    /**
     * The viewport moves by the distance from the press point to the current pointer. Dragging 30
     * px to the right makes (mouseStartX − e.x) equal −30, which moves the view position 30 px
     * left. The method returns true when it handled the event as a scroll.
     */
    fun scrollByWheelOnDragging(e: MouseEvent): Boolean {
        // 中ボタン, またはスペースキー(32)を押しながらの左ボタンでスクロールする
        if (!SwingUtilities.isMiddleMouseButton(e)
            && !(GuiUtils.isKeyPressed(32) && SwingUtilities.isLeftMouseButton(e))
        ) {
            return false
        }
        // If no press was recorded, the method returns false so the caller can handle the event
        // another way.
        mouseStartX ?: return false
        mouseStartY ?: return false
        val viewport = TimelineState.getViewport()
        val viewPosition = viewport.viewPosition
        viewPosition.translate(mouseStartX!! - e.x, mouseStartY!! - e.y)
        TimelineState.getTimelineWidget().jPanel
            .scrollRectToVisible(Rectangle(viewPosition, viewport.size))
        paintComp.cursor = CubismSettings.getScrollCursor().createCursor(paintComp.jComponent)
        return true
    }

    /**
     * Uses the same button test as scrollByWheelOnDragging. On press it only switches to the
     * scroll cursor and returns true.
     */
    fun scrollByWheelOnPress(e: MouseEvent): Boolean {
        if (!SwingUtilities.isMiddleMouseButton(e)
            && !(GuiUtils.isKeyPressed(32) && SwingUtilities.isLeftMouseButton(e))
        ) {
            return false
        }
        paintComp.cursor = CubismSettings.getScrollCursor().createCursor(paintComp.jComponent)
        return true
    }

    protected abstract fun isEditable(): Boolean

    /**
     * Every flag is reset first. With a non-null event, the method then records the press point
     * and its frame and sets pressedBeforeDragging. With a null event it only resets, and
     * mousePressedPosition stays 0.
     */
    protected open fun setupFlagsOnPress(e: MouseEvent?) {
        TimelineState.setDragging(false)
        mouseStartX = null
        mouseStartY = null
        pressedBeforeDragging = false
        isDraggingSelectionArea = false
        isDraggingMoveKeys = false
        mousePressedPosition = 0
        e?.let {
            mouseStartX = it.x
            mouseStartY = it.y
            mousePressedPosition = calMousePosition(e.x)
            pressedBeforeDragging = true
        }
    }

    /**
     * Clears the same flags as a press does, except that it leaves TimelineState's dragging state
     * and mousePressedPosition alone. It also stops and clears the AutoScroller.
     */
    protected open fun setupFlagsOnRelease() {
        mouseStartX = null
        mouseStartY = null
        pressedBeforeDragging = false
        isDraggingSelectionArea = false
        isDraggingMoveKeys = false
        AutoScroller.stop()
        AutoScroller.clear()
    }

    /**
     * 当たり判定幅の範囲内にあるキーがリストに含まれるかを返す.
     */
    protected fun containsKeyListMargin(keys: List<Int>, pos: Int): Boolean {
        // The margin is read once into a local, because the property's getter recomputes it on
        // every read. The comparison is strictly less than margin + 1. Example at scale 2.5: the
        // margin is 8, so the hit width is 9. A key at 10 hits for pos 18 (distance 8) but not for
        // pos 19.
        val fixedDraggingAreaForHit = this.fixedDraggingAreaForHit
        return keys.firstOrNull { abs((it - pos).toFloat()) < fixedDraggingAreaForHit } != null
    }

    protected open fun startDraggingSelectKeys(
        pos: Int,
        track: ICMvTrack_Source,
        disableContainsSelectKeys: Boolean = false,
    ): Boolean {
        // A press away from every selected key clears the selection. A press near one keeps the
        // selection and arms a key move, unless disableContainsSelectKeys is set. The method
        // returns true only when a move was armed.
        val containsKeyListMargin = containsKeyListMargin(selectedKeys, pos)
        if (!containsKeyListMargin) {
            TimelineUtils.clearSelection()
            TimelineState.refreshAt(pos)
        }
        TimelineUtils.updateSelectedKeys()
        TimelineState.setDragging(false)
        isDraggingSelectionArea = false
        isDraggingMoveKeys = false
        if (containsKeyListMargin && !disableContainsSelectKeys) {
            isDraggingMoveKeys = true
            return true
        }
        return false
    }

    /**
     * Turns on TimelineState dragging only after startDraggingSelectKeys has armed a move.
     */
    protected open fun isDraggingSelectKeys(): Boolean {
        if (isDraggingMoveKeys) {
            TimelineState.setDragging(true)
            return true
        }
        return false
    }

    /**
     * Only a running area selection is extended when the pointer enters another row. Otherwise the
     * end order stays as it is.
     */
    protected fun updateSelectOrderNumberOnEnter(order: Int) {
        if (isDraggingSelectionArea) {
            TimelineState.setSelectionEndOrder(order)
        }
    }

    /**
     * Starts a new area selection. The start key is normalized, the end key is cleared, and both
     * orders are set to this row. Anchor key and order are set from the start, for later
     * shift-clicks. With Shift held, the frame snaps to the first marker whose X is within 15 px
     * of the pointer.
     */
    protected fun updateSelectAreaOnPress(e: MouseEvent, framepos: Int, order: Int) {
        var pos = framepos
        if (ButtonStateUtil.isShiftDown(e)) {
            // Shift押下中は近くのマーカー(15px以内)の位置に合わせる
            val marker = TimelineState.currentScene?.marker?.keys?.firstOrNull {
                abs((e.x - LoopRangeDrawer.frameToX(it)).toFloat()) < 15f
            }
            pos = marker ?: pos
        }
        isDraggingSelectionArea = true
        TimelineState.setDragging(true)
        TimelineState.setSelectionStartKey(MinusScrollSettings.normalizeFrame(pos))
        // Until a drag sets the end key, checkKeyIsSelected returns false for every key.
        TimelineState.setSelectionEndKey(null)
        TimelineState.setSelectionStartOrder(order)
        TimelineState.setSelectionEndOrder(order)
        TimelineUtils.updateSelectedKeys()
        TimelineState.setAnchorKey(TimelineState.getSelectionStartKey())
        TimelineState.setAnchorOrder(TimelineState.getSelectionStartOrder())
    }

    /**
     * Does nothing unless updateSelectAreaOnPress started an area selection. While AutoScroller is
     * scrolling, the seek, the end key and the refresh are not updated from the pointer here.
     */
    protected fun updateSelectAreaOnDragging(e: MouseEvent, framepos: Int) {
        if (!isDraggingSelectionArea) {
            return
        }
        var pos = framepos
        if (ButtonStateUtil.isShiftDown(e)) {
            // Shift押下中は近くのマーカー(15px以内)の位置に合わせる
            val marker = TimelineState.currentScene?.marker?.keys?.firstOrNull {
                abs((e.x - LoopRangeDrawer.frameToX(it)).toFloat()) < 15f
            }
            pos = marker ?: pos
        }
        val scrolling = AutoScroller.isScrolling()
        if (!scrolling) {
            FrameSeeker.seek(pos)
        }
        // The end key is moved only when TimelineState allows the selection to be extended.
        if (TimelineState.canExtendSelection()) {
            if (!scrolling) {
                TimelineState.setSelectionEndKey(MinusScrollSettings.normalizeFrame(pos))
            }
            AutoScroller.update(e)
        }
        // With auto-scroll enabled and playback stopped, the scroller is started for the select
        // area. Otherwise the view is updated with auto-scroll off.
        if (TimelineState.isAutoScrollEnabled() && !TimelineState.getPalette().isPlaying()) {
            if (!scrolling) {
                TimelineState.refreshAt(pos, autoScroll = false)
            }
            AutoScroller.start(e.x, AutoScroller.Target.SelectArea)
        } else {
            TimelineState.updateView(false, autoScroll = false)
        }
    }

    /**
     * Clears the area-drag flag before the loop state and selected keys are recomputed.
     */
    protected fun updateSelectAreaOnRelease() {
        isDraggingSelectionArea = false
        LoopAnimationState.refresh()
        TimelineUtils.updateSelectedKeys()
    }

    /**
     * A Shift+left click selects from the anchor to the clicked cell, falling back to the clicked
     * cell when no anchor is set. Example: anchor frame 5 in row 2 and a click on frame 12 in row
     * 4 select frames 5..12 across rows 2..4. Any other click selects just the clicked cell.
     */
    protected fun updateSelectAreaOnClick(e: MouseEvent, framePos: Int, order: Int) {
        val key = MinusScrollSettings.normalizeFrame(framePos)
        if (isShiftPressWithLeftClick(e)) {
            TimelineUtils.clearSelection()
            val startKey = TimelineState.getAnchorKey() ?: key
            val startOrder = TimelineState.getAnchorOrder() ?: order
            TimelineUtils.selectRange(startKey, key, startOrder, order)
        } else {
            TimelineUtils.clearSelection()
            TimelineUtils.selectRange(key, key, order, order)
        }
    }

    /**
     * Keeps the selection start and moves only its end to the clicked frame and row.
     * isDraggingSelectionArea is set to false, so updateSelectAreaOnDragging ignores the rest of
     * the drag. The method returns false when the press is not Shift+left.
     */
    protected fun updateSelectAreaWithShiftOnPress(e: MouseEvent, framePos: Int, order: Int): Boolean {
        if (!isShiftPressWithLeftClick(e)) {
            return false
        }
        isDraggingSelectionArea = false
        TimelineState.setDragging(true)
        val key = MinusScrollSettings.normalizeFrame(framePos)
        TimelineState.setSelectionEndKey(key)
        TimelineState.setSelectionEndOrder(order)
        TimelineState.refreshAt(key)
        return true
    }

    /**
     * Sets the row's own cursor to the default and gives the key area the given icon. A null icon
     * gives the default cursor to both.
     */
    protected fun setMouseCursorIcon(icon: CursorIcon? = null) {
        paintComp.cursor = CCursor.defaultCursor()
        TimelineState.getPalette().getKeyArea().cursor =
            icon?.createCursor(TimelineState.getPalette().getKeyArea().jComponent) ?: CCursor.defaultCursor()
    }

    /**
     * マウスボタン・修飾キーの押下状態.
     */
    protected enum class PressState {
        /**
         * NONE means not pressed, PRESS means pressed, and BOTH accepts either.
         */
        NONE,
        PRESS,
        BOTH
    }

    /**
     * All seven checks must pass. Any button or key left at its default NONE must be up, so extra
     * modifiers make the result false. Example: Shift+Ctrl+left fails isShiftPressWithLeftClick.
     */
    protected fun checkMouseButtonWithKerPressState(
        event: MouseEvent,
        leftButton: PressState = PressState.NONE,
        rightButton: PressState = PressState.NONE,
        middleButton: PressState = PressState.NONE,
        altKey: PressState = PressState.NONE,
        ctrlKey: PressState = PressState.NONE,
        shiftKey: PressState = PressState.NONE,
        spaceKey: PressState = PressState.NONE,
    ): Boolean {
        // BOTHは押下状態を問わない. それ以外は押下状態が一致するかを調べる.
        fun check(state: PressState, pressed: Boolean): Boolean {
            if (state == PressState.BOTH) {
                return true
            }
            return pressed == (state == PressState.PRESS)
        }
        if (!check(leftButton, SwingUtilities.isLeftMouseButton(event))) {
            return false
        }
        if (!check(rightButton, SwingUtilities.isRightMouseButton(event))) {
            return false
        }
        if (!check(middleButton, SwingUtilities.isMiddleMouseButton(event))) {
            return false
        }
        if (!check(altKey, ButtonStateUtil.isAltDown(event))) {
            return false
        }
        if (!check(ctrlKey, ButtonStateUtil.isCtrlDown(event))) {
            return false
        }
        if (!check(shiftKey, ButtonStateUtil.isShiftDown(event))) {
            return false
        }
        if (!check(spaceKey, GuiUtils.isKeyPressed(32))) {
            return false
        }
        return true
    }

    protected fun isShiftPressWithLeftClick(e: MouseEvent): Boolean =
        checkMouseButtonWithKerPressState(e, leftButton = PressState.PRESS, shiftKey = PressState.PRESS)

    /**
     * Shift may be in either state. Every other button and key besides left and Ctrl must be up.
     */
    protected fun isCtrlPressWithLeftClickIgnoreShiftPressState(e: MouseEvent): Boolean =
        checkMouseButtonWithKerPressState(
            e,
            leftButton = PressState.PRESS,
            ctrlKey = PressState.PRESS,
            shiftKey = PressState.BOTH
        )

    /**
     * Draws on its own copy of the graphics, so the rendering hints do not reach the caller's
     * painter; the copy is disposed at the end. Frame-step mode takes priority over key lines. If
     * the attribute has no int form, nothing is drawn.
     */
    protected fun drawFrameStepLineWithCMvAttrI(painter: CPainter, attr: ICMvAttr?, offsetX: Int = 0, height: Int) {
        val stepPainter = CPainter(painter.graphics.create(), this)
        HiDPIUtils.applyRenderingHints(stepPainter.graphics, false)
        if (TimelineState.isFrameStepMode()) {
            KeyFrameLinePainter.intAttrOf(attr)?.let {
                KeyFrameLinePainter.drawStepLines(stepPainter, it, offsetX, height, TimelineState.originX)
            }
        } else if (KeyFrameLinePainter.isKeyLineVisible()) {
            KeyFrameLinePainter.intAttrOf(attr)?.let {
                KeyFrameLinePainter.drawKeyLines(stepPainter, it, offsetX, height, TimelineState.originX)
            }
        }
        stepPainter.dispose()
    }

    /**
     * Works the same way as the attribute version, but takes the int attribute from the track.
     */
    protected fun drawFrameStepLineWithCMvAttrI(
        painter: CPainter,
        source: ICMvTrack_Source?,
        offsetX: Int = 0,
        height: Int,
    ) {
        val stepPainter = CPainter(painter.graphics.create(), this)
        HiDPIUtils.applyRenderingHints(stepPainter.graphics, false)
        if (TimelineState.isFrameStepMode()) {
            KeyFrameLinePainter.intAttrOfTrack(source)?.let {
                KeyFrameLinePainter.drawStepLines(stepPainter, it, offsetX, height, TimelineState.originX)
            }
        } else if (KeyFrameLinePainter.isKeyLineVisible()) {
            KeyFrameLinePainter.intAttrOfTrack(source)?.let {
                KeyFrameLinePainter.drawKeyLines(stepPainter, it, offsetX, height, TimelineState.originX)
            }
        }
        stepPainter.dispose()
    }

}
