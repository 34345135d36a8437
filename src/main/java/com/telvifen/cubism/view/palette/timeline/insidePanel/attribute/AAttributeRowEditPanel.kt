package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.ICValueSequence
import com.telvifen.cubism.doc.animation.movie.effect.attr.xy.ICXY_ValueSequence
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor.GraphEditor
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopRangeDrawer
import com.telvifen.ui.CPainter
import com.telvifen.undo.GroupUndo
import java.awt.event.MouseEvent

/**
 * Edit row of one attribute: its keys on the frames of the timeline. Keys are selected by a click
 * or an area drag, moved by a drag (together with the selected keys of the other rows) and added or
 * removed with Ctrl + click; every change is one undo step.
 */
abstract class AAttributeRowEditPanel : AParentRowEditPanel() {

    private var attrValue: ICMvAttr? = null

    /** The attribute of the row. */
    var attr: ICMvAttr
        /**
         * Reading attr before it is set fails with an error. keyTrack reads attrValue directly, so
         * it gives null instead.
         */
        @JvmName("attrValue") get() = attrValue ?: error("the attribute of the row is not set")
        @JvmName("attrValueSet") set(value) {
            attrValue = value
        }

    fun getAttr(): ICMvAttr = attr

    fun setAttr(value: ICMvAttr) {
        attr = value
    }

    private var rowPanel: AAttributeRowPanel? = null

    /** The row of the name column paired with this one. */
    var attributeRowPanel: AAttributeRowPanel
        @JvmName("attributeRowPanelValue") get() = rowPanel ?: error("the row of the edit row is not set")
        @JvmName("attributeRowPanelValueSet") set(value) {
            rowPanel = value
        }

    fun setAttributeRowPanel(value: AAttributeRowPanel) {
        attributeRowPanel = value
    }

    /** The value sequence of a float attribute (or of a point attribute) drawn by the row. */
    protected var valueSeq: ICValueSequence? = null
    protected var valueSeqPt: ICXY_ValueSequence? = null

    @JvmName("setValueSeq_")
    fun setValueSeq(seq: ICValueSequence) {
        valueSeq = seq
    }

    @JvmName("setValueSeqPt_")
    fun setValueSeqPt(seq: ICXY_ValueSequence?) {
        valueSeqPt = seq
    }

    /** Sets the value of the attribute at a frame from the value field of the row. */
    val draggingHandler = KeyValueDragger()

    override fun getAttrList(): Array<ICMvAttr> = arrayOf(attr)

    override val keyTrack: ICMvTrack_Source? get() = attrValue?.track

    override fun isEditable(): Boolean = attr.isEditable && attr.track.editableInHierarchy

    /** Paints the row: the workspace, the selection, the frame step lines and the keys. */
    open fun paint_exe(painter: CPainter) {
        val comp = paintComp
        paintSummary(painter, comp)
        drawAttrFrameStepLine(painter, attr, 0, comp.width)
    }

    /** Draws the frame step lines of [attr] ([x], [w]: the horizontal part drawn). */
    open fun drawAttrFrameStepLine(g: CPainter, attr: ICMvAttr, x: Int, w: Int) {
        drawFrameStepLineWithCMvAttrI(g, attr, x, paintComp.height)
    }

    fun _mouseClicked(e: MouseEvent?) = keyMouseClicked(e)
    fun _mousePressed(e: MouseEvent?) = keyMousePressed(e)
    fun _mouseDragging(e: MouseEvent?) = keyMouseDragged(e)
    fun _mouseRelease(e: MouseEvent?) = keyMouseReleased(e)
    fun _mouseMoved(e: MouseEvent?) = keyMouseMoved(e)

    /**
     * Keys a value at a frame while the value field of the row is dragged: [bindAttr] the attribute
     * of the row, [setTarget] another one (the second of a combined row).
     */
    class KeyValueDragger {
        private var target: ICMvAttr? = null

        fun bindAttr(attr: ICMvAttr) {
            target = attr
        }

        fun setTarget(attr: ICMvAttr) {
            target = attr
        }

        /** Sets [value] at [frame] (adding a key there); [isRelease] ends the change. */
        fun drag(frame: Int, value: Double, isRelease: Boolean) {
            // Only float attributes take a dragged value. Any other target is ignored.
            val attr = target as? CMvAttrF ?: return
            if (!attr.isEditable) return
            attr.setValueAuto(frame, value)
            // Mid-drag values are only marked pending. The graph editor and the key marks update
            // on release.
            TrackEditUtils.markPending()
            if (isRelease) {
                GraphEditor.updateAttr(attr)
                TimelineUtils.refreshKeys()
            }
        }
    }

    companion object {
        /** The rows whose selected keys are dragged, with those keys. */
        private val dragRows = LinkedHashMap<ARowEditPanel, List<Int>>()
        private var dragStart = 0
        private var dragDelta = 0

        /** The keys of [row] at the frames they are dragged to (empty when it drags none). */
        fun draggedKeysOf(row: ARowEditPanel): List<Int> = dragRows[row]?.map { it + dragDelta } ?: emptyList()

        /** The keys of [row] that stay while others are dragged. */
        fun keptKeysOf(row: ARowEditPanel): List<Int> {
            val dragged = dragRows[row] ?: return emptyList()
            return row.intensionalKeys.filter { it !in dragged }
        }

        /** A drag of the selected keys of every row begins at the frame [pos] (one undo step). */
        fun startKeyDrag(pos: Int) {
            dragRows.clear()
            dragStart = pos
            dragDelta = 0
            for (row in TimelineState.rowEditPanels()) {
                // The keys are copied, so later changes to selectedKeys do not alter what the drag
                // moves.
                if (row.selectedKeys.isNotEmpty()) dragRows[row] = row.selectedKeys.toList()
            }
            // Each track is prepared for undo once, however many of its rows take part.
            val tracks = dragRows.keys.flatMap { attrsOf(it) }.map { it.track }.distinct()
            if (tracks.isEmpty()) return
            val undo = GroupUndo("Move Keys")
            for (track in tracks) {
                undo += track.handler.prepareTrackUndo()
                undo += track.handler.prepareEffectUndo()
            }
            TrackEditUtils.beginEditWith(undo) { TimelineUtils.refreshRows() }
        }

        /** The drag reached [pos]; true when the keys moved. */
        fun dragKeys(pos: Int): Boolean {
            val delta = pos - dragStart
            // An unchanged frame or an empty drag causes no repaint.
            if (delta == dragDelta || dragRows.isEmpty()) return false
            dragDelta = delta
            TimelineState.refreshView()
            return true
        }

        /** Moves the dragged keys by the drag and ends the undo step. */
        fun finishKeyDrag() {
            // The delta is read before it is reset below. A drag that ends on its start frame
            // moves nothing and makes no undo step.
            val delta = dragDelta
            if (delta != 0) {
                for ((row, keys) in dragRows) {
                    for (attr in attrsOf(row)) moveKeys(attr, keys, delta)
                    row.selectedKeys.clear()
                    row.selectedKeys.addAll(keys.map { it + delta })
                }
                // The selection anchors move with the keys, so a Shift range stays on the moved
                // keys.
                TimelineState.getSelectionStartKey()?.let { TimelineState.setSelectionStartKey(it + delta) }
                TimelineState.getSelectionEndKey()?.let { TimelineState.setSelectionEndKey(it + delta) }
                TrackEditUtils.markPending()
            }
            dragRows.clear()
            dragDelta = 0
            TrackEditUtils.finishOrCancelEdit()
            TimelineUtils.refreshKeys()
            TimelineState.refresh()
        }

        /**
         * A combined row moves both of its attributes. The first matching branch wins. Locked
         * attributes, or attributes on tracks that are not editable, keep their keys even when
         * selected.
         */
        private fun attrsOf(row: ARowEditPanel): List<ICMvAttr> = when (row) {
            is CombinedAttributeRowEditPanel -> listOf(row.attr, row.attrSec)
            is AParentRowEditPanel -> row.getAttrList().toList()
            else -> emptyList()
        }.filter { it.isEditable && it.track.editableInHierarchy }

        /** Moves the keys [keys] of [attr] by [delta] frames (keys they land on are replaced). */
        fun moveKeys(attr: ICMvAttr, keys: List<Int>, delta: Int) {
            val own = keys.filter { attr.isKeyFrame(it) }
            if (own.isEmpty()) return
            val seq = attr.valueData
            if (seq is CMutableSequence) {
                val targets = own.map { it + delta }.toSet()
                // The moved points are collected before any position changes, because after the
                // shift `pos in own` would miss them.
                val moved = seq.points.filter { it.pos in own }
                for (pt in moved) {
                    pt.pos = pt.pos + delta
                    // The curve handles move by the same number of frames and keep their values.
                    pt.prev?.let { it.set(it.posF + delta, it.doubleValue) }
                    pt.next?.let { it.set(it.posF + delta, it.doubleValue) }
                }
                // Points already at a target frame are dropped, and the moved ones take their
                // place. For example, keys [2, 5] with a delta of 3 give targets {5, 8}: the old
                // point at 8 goes, the point from 5 moves to 8, and the point from 2 moves to 5.
                seq.points = (seq.points.filter { it in moved || it.pos !in targets }).sortedBy { it.pos }.toTypedArray()
                (attr as? CMvAttrF)?.let { GraphEditor.refreshKeyHandles(it) }
                seq.setDirty()
                seq.forceUpdate()
            } else if (attr is CMvAttrPt) {
                val xy = attr.valueDataXY ?: return
                // Values are read before any key is removed, and every key is removed before any
                // is set. Otherwise, with [2, 5] and a delta of 3, the key set at 5 would then be
                // removed.
                val values = own.associateWith { xy.getPoint(it) }
                own.forEach { xy.removePointAuto(it) }
                for ((frame, p) in values) xy.setPointAuto(frame + delta, p.x, p.y)
                xy.setDirty()
            }
        }

        /** Draws key marks at [keys] ([selected] highlighted) on a row [height] high. */
        fun drawKeys(painter: CPainter, keys: Collection<Int>, selected: Collection<Int>, height: Int) {
            // Centres a 10 px mark. For example, a 16 px row gives y = 3.
            val y = (height - 10) / 2
            // Keys up to two frames past each edge are still drawn, so marks cut by an edge show.
            val first = TimelineState.visibleStart() - 2
            val last = TimelineState.visibleEnd() + 2
            for (key in keys) {
                if (key < first || key > last) continue
                val x = LoopRangeDrawer.toPixels(key, -5.0)
                painter.drawImage(if (key in selected) TimelineIcons.keyHoverIcon() else TimelineIcons.keyNormalIcon(), x, y)
            }
        }
    }
}
