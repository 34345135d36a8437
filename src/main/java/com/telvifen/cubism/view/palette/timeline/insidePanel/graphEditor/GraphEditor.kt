/*
 * Draws the curves of the selected float attributes in a strip under the timeline. Horizontally it
 * uses the key rows' frame mapping (track column width, origin, scale and scroll), so keys line up
 * with them; vertically each attribute is scaled to its own range. selections maps each shown
 * attribute to its key selection, and updateGraphEditor keeps this map in step with the timeline.
 * A press hit-tests the handles of the selected key before keys and, on an editable track, opens a
 * track edit and starts a drag. Each drag event changes the point and marks the edit pending, and
 * release finishes or cancels the edit. Menu edits wrap all selected keys in one commit and finish
 * pair.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_TimeRemap
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CBezierCtrlPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CBezierPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CCurveType
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection
import com.telvifen.cubism.view.palette.timeline.Utils.GraphEditEndRepaint
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.type.CColor
import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.CPainter
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import app.text.Messages
import java.awt.BasicStroke
import java.awt.Color
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Path2D
import kotlin.math.abs

/**
 * Graph editor of the timeline: the curves of the selected float attributes over the frames of
 * the key rows (each attribute scaled to its range), with their keys and bezier handles. A key is
 * selected by a click; a drag moves its value or its handle (one undo step per drag); the context
 * menu sets the curve type or a curve preset of the selected keys.
 */
class GraphEditor : CCustomPaintComponent() {

    /** Curve presets for the segment after a key: where its two handles go (in parts of the segment). */
    object CurvePresets {
        /**
         * Fractions of the segment's frame span and value change. Example: EASE_IN_OUT from frame
         * 10, value 0 to frame 30, value 1 puts the out handle at (18.4, 0) and the in handle at
         * (21.6, 1).
         */
        enum class CurvePresetTarget(val outX: Float, val outY: Float, val inX: Float, val inY: Float) {
            LINEAR(1f / 3, 1f / 3, 2f / 3, 2f / 3),
            EASE_IN(0.42f, 0f, 1f, 1f),
            EASE_OUT(0f, 0f, 0.58f, 1f),
            EASE_IN_OUT(0.42f, 0f, 0.58f, 1f),
        }
    }

    /** Selection of the key points, by attribute shown. */
    private val selections = LinkedHashMap<ICMvAttr, AttrSelection>()

    /**
     * The attribute and part being dragged; set on press only for editable tracks, cleared on
     * release.
     */
    private var dragging: Pair<CMvAttrF, AttrSelection.Selected>? = null

    init {
        prefHeight = 160
        setOnRepaint { paint(it) }
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = onPressed(e)
            override fun mouseDragged(e: MouseEvent) = onDragged(e)
            override fun mouseReleased(e: MouseEvent) = onReleased(e)
        }
        jComponent.addMouseListener(mouse)
        jComponent.addMouseMotionListener(mouse)
    }

    // ------------------------------------------------------------------ attributes shown

    /** Shows the curves of the attributes selected in the timeline. */
    fun updateGraphEditor() {
        // Only float attributes are shown, and none while the timeline is inactive, so every
        // selection is dropped then.
        val attrs = if (TimelineState.isTimelineActive()) TimelineState.selectedAttrs.filterIsInstance<CMvAttrF>() else emptyList()
        val gone = ArrayList<ICMvAttr>()
        forEachSelection(OutsideAttributesCollector(attrs, gone))
        gone.forEach { selections.remove(it) }
        // getOrPut keeps the existing selection of an attribute that is still shown.
        for (attr in attrs) selections.getOrPut(attr) { AttrSelection(attr) }
        forEachSelection(SelectionUpdater)
        repaint()
    }

    /** Selects only the key of [attr] at [frame]. */
    fun setSelectionSingle(attr: ICMvAttr, frame: Int) {
        // Every other selection is cleared, and an entry is created for attr if it had none.
        forEachSelection(SelectionClearer)
        selections.getOrPut(attr) { AttrSelection(attr) }.select(frame)
        repaint()
    }

    fun hasSelectedKeys(): Boolean = selections.values.any { it.selected() != null }

    private fun forEachSelection(visitor: (ICMvAttr, AttrSelection) -> Unit) {
        // Iterates over a snapshot, so a visitor may change the map while it runs.
        for ((attr, selection) in selections.entries.toList()) visitor(attr, selection)
    }

    /** The attributes and frames of the selected keys. */
    private fun selectedKeys(): List<Pair<CMvAttrF, Int>> = selections.mapNotNull { (attr, sel) ->
        val frame = sel.selected()?.frame ?: return@mapNotNull null
        (attr as? CMvAttrF)?.let { it to frame }
    }

    // ------------------------------------------------------------------ coordinates

    /** X of [frame]: the same as in the key rows beside the name column. */
    private fun frameToX(frame: Double): Double {
        // Scroll counts only while the timeline is active. Example: frame 10 at scale 4 with
        // originX 0 and scroll 20 lands 20 px right of the track column.
        val scroll = if (TimelineState.isTimelineActive()) TimelineState.getViewport().viewPosition.x else 0
        return InternalCtrl_TimelinePalette.TRACK_COLUMN_WIDTH + TimelineState.originX + frame * TimelineState.scale - scroll
    }

    private fun xToFrame(x: Int): Double {
        val scroll = if (TimelineState.isTimelineActive()) TimelineState.getViewport().viewPosition.x else 0
        // Inverse of frameToX; the result is a fractional frame.
        return (x - InternalCtrl_TimelinePalette.TRACK_COLUMN_WIDTH - TimelineState.originX + scroll) / TimelineState.scale.toDouble()
    }

    /** Value range drawn for [attr]: its range, or the range of its curve when that is unbounded. */
    private fun range(attr: CMvAttrF): Pair<Double, Double> {
        val seq = attr.valueData
        var min = attr.rangeMin
        var max = attr.rangeMax
        // A range wider than 1e6 counts as unbounded and is replaced by the curve's own min and
        // max.
        if (max - min > 1e6 && seq != null) {
            min = seq.curMin
            max = seq.curMax
        }
        // A flat range is widened by 1 each way to avoid dividing by zero; a constant 5 is drawn
        // across 4 to 6, at mid height.
        if (max - min < 1e-9) { min -= 1.0; max += 1.0 }
        return min to max
    }

    private fun valueToY(attr: CMvAttrF, v: Double): Double {
        val (min, max) = range(attr)
        // Max is at the top margin and min at the bottom. Example: height 112, range 0 to 10, v 5
        // gives 12 + 0.5 × 88 = 56.
        return MARGIN + (1 - (v - min) / (max - min)) * (height - 2 * MARGIN)
    }

    private fun yToValue(attr: CMvAttrF, y: Int): Double {
        val (min, max) = range(attr)
        // Inverse of valueToY for a pixel row.
        return min + (1 - (y - MARGIN) / (height - 2.0 * MARGIN)) * (max - min)
    }

    // ------------------------------------------------------------------ painting

    private fun paint(painter: CPainter) {
        val g = painter.graphics
        g.color = TimelineColors.themeTertiary.jColor
        g.fillRect(0, 0, width, height)
        val attrs = selections.keys.filterIsInstance<CMvAttrF>()
        // Computed first, but its line is drawn last, over the curves.
        val cur = frameToX(TimelineState.currentFrame.toDouble()).toInt()
        g.color = TimelineColors.gridRow.jColor
        g.drawLine(InternalCtrl_TimelinePalette.TRACK_COLUMN_WIDTH, height / 2, width, height / 2)
        for ((index, attr) in attrs.withIndex()) {
            val color = TimelineColors.getTrackColor(index).jColor
            g.color = color
            // Names are stacked 16 px apart in the name column, even for attributes without a
            // mutable sequence.
            g.drawString(attr.name, 8, 16 + index * 16)
            val seq = attr.valueData as? CMutableSequence ?: continue
            // The clipped copy keeps curves out of the name column; it is disposed after each
            // attribute.
            val clip = g.create() as java.awt.Graphics2D
            clip.clipRect(InternalCtrl_TimelinePalette.TRACK_COLUMN_WIDTH, 0, width, height)
            clip.color = color
            clip.stroke = BasicStroke(1.5f)
            val path = Path2D.Double()
            // The curve is sampled every 2 px by evaluating the sequence at the fractional frame
            // under each step.
            var x = InternalCtrl_TimelinePalette.TRACK_COLUMN_WIDTH
            path.moveTo(x.toDouble(), valueToY(attr, seq.getDoubleValue(xToFrame(x))))
            while (x < width) {
                x += 2
                path.lineTo(x.toDouble(), valueToY(attr, seq.getDoubleValue(xToFrame(x))))
            }
            clip.draw(path)
            val selected = selections[attr]?.selected()
            for (pt in seq.points) {
                val px = frameToX(pt.pos.toDouble()).toInt()
                val py = valueToY(attr, pt.doubleValue).toInt()
                val isSelected = selected?.frame == pt.pos
                // Handles are drawn before the key square, so the square stays on top.
                if (isSelected) drawHandles(clip, attr, pt)
                clip.color = if (isSelected) Color.WHITE else color
                clip.fillRect(px - KEY / 2, py - KEY / 2, KEY, KEY)
            }
            clip.dispose()
        }
        g.color = TimelineColors.themeHighlight.jColor
        g.drawLine(cur, 0, cur, height)
    }

    private fun drawHandles(g: java.awt.Graphics2D, attr: CMvAttrF, pt: CBezierPt) {
        if (!pt.curveType.isBezier()) return
        val px = frameToX(pt.pos.toDouble()).toInt()
        val py = valueToY(attr, pt.doubleValue).toInt()
        g.color = Color.LIGHT_GRAY
        for (h in listOfNotNull(pt.prev, pt.next)) {
            val hx = frameToX(h.posF.toDouble()).toInt()
            val hy = valueToY(attr, h.doubleValue).toInt()
            g.drawLine(px, py, hx, hy)
            g.fillOval(hx - HANDLE / 2, hy - HANDLE / 2, HANDLE, HANDLE)
        }
    }

    // ------------------------------------------------------------------ mouse

    /** The key point of a shown attribute at ([x], [y]), or null. */
    private fun hit(x: Int, y: Int): Pair<CMvAttrF, AttrSelection.Selected>? {
        // Reversed, so the attribute painted last, and therefore on top, is hit first.
        for (attr in selections.keys.filterIsInstance<CMvAttrF>().reversed()) {
            val seq = attr.valueData as? CMutableSequence ?: continue
            for (pt in seq.points) {
                val sel = selections[attr]?.selected()
                // Only the selected key's handles are hit-tested, and before that key, so a handle
                // overlapping it wins.
                if (sel?.frame == pt.pos && pt.curveType.isBezier()) {
                    pt.prev?.let { if (near(attr, it.posF.toDouble(), it.doubleValue, x, y)) return attr to AttrSelection.Selected(pt.pos, AttrSelection.Part.PREV_HANDLE) }
                    pt.next?.let { if (near(attr, it.posF.toDouble(), it.doubleValue, x, y)) return attr to AttrSelection.Selected(pt.pos, AttrSelection.Part.NEXT_HANDLE) }
                }
                if (near(attr, pt.pos.toDouble(), pt.doubleValue, x, y)) return attr to AttrSelection.Selected(pt.pos, AttrSelection.Part.KEY)
            }
        }
        return null
    }

    private fun near(attr: CMvAttrF, frame: Double, value: Double, x: Int, y: Int) =
        abs(frameToX(frame) - x) <= HIT && abs(valueToY(attr, value) - y) <= HIT

    private fun onPressed(e: MouseEvent) {
        // A popup trigger on press opens the curve menu and leaves the selection unchanged.
        if (e.isPopupTrigger) return showCurveMenu(e)
        val found = hit(e.x, e.y)
        // Cleared before the hit is applied, so a click on empty space deselects everything.
        forEachSelection(SelectionClearer)
        if (found != null) {
            val (attr, sel) = found
            selections[attr]?.select(sel.frame, sel.part)
            // Non-editable keys can still be selected but not dragged.
            if (attr.isEditable && attr.track.editableInHierarchy) {
                TrackEditUtils.commitTrackEdit(attr.track)
                dragging = found
            }
        }
        repaint()
    }

    private fun onDragged(e: MouseEvent) {
        val (attr, sel) = dragging ?: return
        val seq = attr.valueData as? CMutableSequence ?: return
        // The point is found by frame on each event; if none is found, the drag does nothing.
        val pt = seq.points.getOrNull(seq.getPointIndex(sel.frame)) ?: return
        val value = yToValue(attr, e.y)
        when (sel.part) {
            AttrSelection.Part.KEY -> {
                // The value is snapped by reformatDigits, and both handles move by the same delta,
                // keeping the curve's shape around the key.
                val delta = attr.reformatDigits(value) - pt.doubleValue
                pt.doubleValue = pt.doubleValue + delta
                pt.prev?.let { it.doubleValue += delta }
                pt.next?.let { it.doubleValue += delta }
            }
            // The previous handle can't pass the key to the right, and the next handle can't pass
            // it to the left; handle values are not snapped.
            AttrSelection.Part.PREV_HANDLE -> pt.prev?.set(xToFrame(e.x).toFloat().coerceAtMost(pt.pos.toFloat()), value)
            AttrSelection.Part.NEXT_HANDLE -> pt.next?.set(xToFrame(e.x).toFloat().coerceAtLeast(pt.pos.toFloat()), value)
        }
        // Clamps every handle into its neighbouring segments after the move.
        refreshKeyHandles(attr)
        seq.setDirty()
        seq.forceUpdate()
        TrackEditUtils.markPending()
        TimelineState.refresh(modelState = true, frameChanged = true, recStateChanged = false, needComePanelSelect = false)
    }

    private fun onReleased(e: MouseEvent) {
        if (dragging != null) {
            dragging = null
            // Finishing only here makes the whole drag a single edit.
            TrackEditUtils.finishOrCancelEdit(GraphEditEndRepaint)
        }
        // Covers platforms whose popup trigger comes on release.
        if (e.isPopupTrigger) showCurveMenu(e)
    }

    private fun showCurveMenu(e: MouseEvent) {
        val menu = ContextMenu()
        for (type in CCurveType.values()) {
            // Labels are the capitalised enum names, e.g. BEZIER becomes "Bezier".
            menu.addMenuItem(CMenuItem(Messages.identity(type.name.lowercase().replaceFirstChar { it.uppercase() })) { editSelectedKeys(CurveTypeApplier(type)) })
        }
        menu.addSeparator()
        menu.addMenuItem(CMenuItem(Messages.identity("Continuous handles")) { editSelectedKeys(ContinuousHandleApplier) })
        menu.show(this, e.x, e.y)
    }

    /** Shows the menu of the curve presets at ([x], [y]) of [owner]. */
    fun showCurvePresetPopupMenu(owner: AbstractSwingWidget, x: Int, y: Int) {
        val menu = ContextMenu()
        for (target in CurvePresets.CurvePresetTarget.values()) {
            // Labels are lower case with spaces, e.g. EASE_IN_OUT becomes "ease in out".
            menu.addMenuItem(CMenuItem(Messages.identity(target.name.lowercase().replace('_', ' '))) { editSelectedKeys(CurvePresetApplier(target)) })
        }
        menu.show(owner, x, y)
    }

    /** Applies [edit] to every selected key in one undo step. */
    private fun editSelectedKeys(edit: (Pair<CMvAttrF, Int>) -> Unit) {
        val keys = selectedKeys().filter { it.first.isEditable }
        // With no editable key nothing is opened; the edit is committed on the first key's track
        // only.
        val track = keys.firstOrNull()?.first?.track ?: return
        TrackEditUtils.commitTrackEdit(track)
        keys.forEach(edit)
        TrackEditUtils.finishEdit(GraphEditEndRepaint)
    }

    companion object {
        /**
         * Pixel sizes: vertical padding of the value scale, key square, handle dot and hit
         * tolerance on each side.
         */
        private const val MARGIN = 12
        private const val KEY = 7
        private const val HANDLE = 6
        private const val HIT = 5

        /** Colours of the loop sections drawn in the key rows. */
        val loopColor = CColor(Color(0x3C, 0x8C, 0xE6, 0x50))
        val loopEndColor = CColor(Color(0x3C, 0x8C, 0xE6, 0x28))
        val loopAfterColor = CColor(Color(0x3C, 0x8C, 0xE6, 0x28))
        val activeColor = CColor(Color(0x80, 0x80, 0x80, 0x38))
        val inactiveColor = CColor(Color(0x40, 0x40, 0x40, 0x38))
        val afterColor = CColor(Color(0x40, 0x40, 0x40, 0x38))
        val sectionColor = CColor(Color(0xF0, 0xB0, 0x30, 0x80))

        /** True for attributes whose values are frames (the time remap of a scene track). */
        fun isFrameValueAttr(attr: CMvAttrF): Boolean = attr.id == CMvEffect_TimeRemap.ATTR_TIME

        /** The graph editor shows the changed keys of [attr] again. */
        fun updateAttr(attr: ICMvAttr) {
            (attr as? CMvAttrF)?.let { refreshKeyHandles(it) }
            // Repaints the palette's graph editor only while the timeline is active.
            if (TimelineState.isTimelineActive()) TimelineState.palette.graphEditor.repaint()
        }

        /** Keeps the handles of every key of [attr] within the segments beside it. */
        fun refreshKeyHandles(attr: CMvAttrF) {
            val seq = attr.valueData as? CMutableSequence ?: return
            val points = seq.points
            for ((i, pt) in points.withIndex()) {
                // An end key uses its own frame for the missing neighbour, which pins its outer
                // handle to the key's frame.
                val before = points.getOrNull(i - 1)?.pos?.toFloat() ?: pt.pos.toFloat()
                val after = points.getOrNull(i + 1)?.pos?.toFloat() ?: pt.pos.toFloat()
                // Only frames are clamped and values kept; with keys at 0, 10 and 20, a next
                // handle of key 10 at frame 25 moves to 20.
                pt.prev?.let { it.set(it.posF.coerceIn(before, pt.pos.toFloat()), it.doubleValue) }
                pt.next?.let { it.set(it.posF.coerceIn(pt.pos.toFloat(), after), it.doubleValue) }
            }
            seq.setDirty()
        }

        /** Sets the handles of the segment after the key at [frame] to [target]. */
        fun setCurvePreset_exe(target: CurvePresets.CurvePresetTarget, seq: CMutableSequence, frame: Int) {
            val points = seq.points
            val index = seq.getPointIndex(frame)
            val pt = points.getOrNull(index) ?: return
            // The last key has no segment after it, so it is left unchanged.
            val next = points.getOrNull(index + 1) ?: return
            val span = (next.pos - pt.pos).toFloat()
            val dv = next.doubleValue - pt.doubleValue
            // Presets need bezier handles, so the type is forced to bezier.
            pt.curveType = CCurveType.BEZIER
            pt.next = CBezierCtrlPt(pt.pos + span * target.outX, pt.doubleValue + dv * target.outY)
            // The in handle belongs to the next key, even though it is placed from this key's
            // frame and value.
            next.prev = CBezierCtrlPt(pt.pos + span * target.inX, pt.doubleValue + dv * target.inY)
            seq.setDirty()
        }

        /** Sets the curve of the segment after the key at [frame] to [type]. */
        fun setCurveType_exe(type: CCurveType, seq: CMutableSequence, frame: Int) {
            val pt = seq.points.getOrNull(seq.getPointIndex(frame)) ?: return
            pt.curveType = type
            // Non-bezier types drop the key's outgoing handle; the next key's incoming handle is
            // left as it is.
            if (!type.isBezier()) pt.next = null
            seq.setDirty()
        }
    }
}
