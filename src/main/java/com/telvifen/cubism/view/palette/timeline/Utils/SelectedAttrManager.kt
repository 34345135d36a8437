package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CBezierCtrlPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowEditPanel
import com.telvifen.type.CArrayList
import com.telvifen.util.log.AppLogger
import kotlin.jvm.internal.Ref

/**
 * The selected keys of the attribute rows, collected from the key selection of the timeline, and
 * the operations on them: delete, reset to the default value, flip, fit into the range, and their
 * rows for an animation template.
 */
object SelectedAttrManager {
    val mStInstance get() = this

    /** How values are fitted into the range of an attribute. */
    enum class FitMode { NORMAL, FIT_RANGE_CUT, FIT_RANGE_PROPORTION }

    /** Selected keys of the float attributes, by attribute. */
    private val keys = LinkedHashMap<ICMvAttr, List<Int>>()

    /** Selected keys of the other attributes (a template cannot hold them). */
    private val otherKeys = LinkedHashMap<ICMvAttr, List<Int>>()

    /**
     * Row order of each selected attribute, written to the template rows as orderNumber.
     */
    private val orders = HashMap<ICMvAttr, Int>()

    /**
     * Float attributes come first, then the others, each in the order they were collected.
     */
    val selectedAttrs: List<ICMvAttr> get() = keys.keys.toList() + otherKeys.keys

    fun selectedAttrMap(): Map<ICMvAttr, List<Int>> = otherKeys

    fun getSelectedNames(): List<String> = selectedAttrs.map { it.name }

    /** Collects the selected keys again. */
    fun refresh() = toggleMode(false)

    /** Collects the selected keys; [wholeRows] takes every key of the rows in the selection. */
    fun toggleMode(wholeRows: Boolean = false) {
        // Rebuilt from scratch each time, so rows that are no longer selected drop out.
        keys.clear()
        otherKeys.clear()
        orders.clear()
        for (row in TimelineUtils.getAttributeRowPanels()) {
            // With wholeRows, a selected row gives all its intensional keys; otherwise only the
            // keys selected in it.
            val frames = if (wholeRows && TimelineUtils.isSelectedRow(row.orderNumber)) row.intensionalKeys else row.selectedKeys.toList()
            if (frames.isEmpty()) continue
            // A combined row also gives its second attribute. Both get the same frames, and each
            // keeps only the frames where it has a key.
            val attrs = listOfNotNull(row.attr, (row as? CombinedAttributeRowEditPanel)?.attrSec)
            for (attr in attrs) {
                val own = frames.filter { attr.isKeyFrame(it) }
                if (own.isEmpty()) continue
                if (attr is CMvAttrF) keys[attr] = own else otherKeys[attr] = own
                // If an attribute appears in two rows, the later row's frames and order replace
                // the earlier ones.
                orders[attr] = row.orderNumber
            }
        }
    }

    /** First and last frame of the selected keys. */
    fun getFrameStart(): Int = (keys.values + otherKeys.values).flatten().minOrNull() ?: 0

    /**
     * With no selection, both start and end are 0.
     */
    fun getFrameEnd(): Int = (keys.values + otherKeys.values).flatten().maxOrNull() ?: 0

    /** The selected keys as rows of a template (frames from the first selected frame). */
    fun selectedAttrList(): CArrayList<SelectedAttrRowInfo> {
        // Frames become offsets from the earliest selected key, non-float keys included. For
        // example, keys at 12 and 20 become 0 and 8.
        val start = getFrameStart()
        val list = CArrayList<SelectedAttrRowInfo>()
        for ((attr, frames) in keys) {
            // keys only holds CMvAttrF (see toggleMode), so the cast holds.
            val seq = (attr as CMvAttrF).valueData as? CMutableSequence ?: continue
            val info = SelectedAttrRowInfo(attrId = attr.id, rangeMin = attr.rangeMin, rangeMax = attr.rangeMax, orderNumber = orders[attr])
            for (pt in seq.points.filter { it.pos in frames }) {
                info.keyframeList.add(pt.pos - start)
                info.valueList.add(pt.doubleValue)
                info.typeList.add(pt.curveType)
                // Two handles per key, prev then next. A missing handle is filled with a point at
                // the key itself, so the list stays two entries per key, matching keyframeList.
                info.bezierHandles.add(pt.prev ?: CBezierCtrlPt(pt.pos.toFloat(), pt.doubleValue))
                info.bezierHandles.add(pt.next ?: CBezierCtrlPt(pt.pos.toFloat(), pt.doubleValue))
            }
            list.add(info)
        }
        return list
    }

    /** Deletes the selected keys (one undo step). */
    fun clearSelection() = editKeys { attr, frames -> frames.forEach { AttrSelection.removeKey(attr, it) } }

    /** Drops the selection of rows and keys. */
    fun clearAll() {
        TimelineUtils.clearSelection()
        keys.clear()
        otherKeys.clear()
        orders.clear()
    }

    /** Sets the selected keys of float attributes to the default value of their attribute. */
    fun resetToDefault() = editKeys { attr, frames ->
        val a = attr as? CMvAttrF ?: return@editKeys
        // Attributes without value data are skipped.
        val base = a.valueData?.baseValue ?: return@editKeys
        frames.forEach { a.setValueAuto(it, base) }
    }

    /** Mirrors the selected keys of float attributes in the middle of their range. */
    fun flipValues() = editKeys { attr, frames ->
        val a = attr as? CMvAttrF ?: return@editKeys
        // The sum of min and max, so v becomes min + max − v. For example, in 0..10 a value of 3
        // becomes 7.
        val mid = a.rangeMin + a.rangeMax
        frames.forEach { a.setValueAuto(it, mid - a.getDoubleValue(it)) }
    }

    /** Fits the values of the selected keys of [attrs] into their range by [mode]. */
    fun applyFit(attrs: List<ICMvAttr>, mode: Ref.ObjectRef<FitMode>) {
        // A null mode counts as NORMAL, and NORMAL opens no edit at all.
        val fit = mode.element ?: FitMode.NORMAL
        if (fit == FitMode.NORMAL) return
        editKeys(attrs) { attr, frames ->
            val a = attr as? CMvAttrF ?: return@editKeys
            // Sorted by value, so the first and last entries hold the lowest and highest values.
            val entries = KeyframeUtils.entries(a, frames).sortedWith(KeyframeValueComparator<Double>())
            val low = entries.firstOrNull()?.info()?.value ?: return@editKeys
            val high = entries.last().info()?.value ?: return@editKeys
            for (entry in entries) {
                val v = entry.info().value ?: continue
                val fitted = when (fit) {
                    // With proportion, values already inside the range are kept and equal values
                    // are clamped. Otherwise low maps to min and high to max, so with 20..60
                    // fitted into 0..10, 40 becomes 5.
                    FitMode.FIT_RANGE_CUT -> v.coerceIn(a.rangeMin, a.rangeMax)
                    else -> if (low >= a.rangeMin && high <= a.rangeMax) v
                    else if (high == low) v.coerceIn(a.rangeMin, a.rangeMax)
                    else a.rangeMin + (v - low) / (high - low) * (a.rangeMax - a.rangeMin)
                }
                a.setValueAuto(entry.frame, fitted)
            }
        }
    }

    /** Selects the attribute row [target] of a gesture. */
    fun selectAttribute(target: Any?) {
        // Takes a row, or an edit panel by its row; any other target is ignored.
        val row = target as? AAttributeRowPanel ?: (target as? AAttributeRowEditPanel)?.attributeRowPanel ?: return
        row.setOnSingleClicked(true)
    }

    fun logSelectedKeys() {
        refresh()
        for ((attr, frames) in keys) AppLogger.info("selected keys ${attr.name} : $frames")
    }

    fun logSelectedNonFloatKeys() {
        refresh()
        for ((attr, frames) in otherKeys) AppLogger.info("selected keys (not float) ${attr.name} : $frames")
    }

    /**
     * Refreshes the selection, then wraps all changes in one track edit, opened on the track of
     * the first selected attribute.
     */
    private fun editKeys(only: List<ICMvAttr>? = null, edit: (ICMvAttr, List<Int>) -> Unit) {
        refresh()
        // With only, the edit is limited to attributes that are both selected and in that list.
        val targets = (keys + otherKeys).filterKeys { only == null || it in only }
        // With nothing selected, no edit is opened and nothing is refreshed.
        val track = targets.keys.firstOrNull()?.track ?: return
        TrackEditUtils.commitTrackEdit(track)
        // Non-editable attributes are skipped without notice.
        for ((attr, frames) in targets) if (attr.isEditable) edit(attr, frames)
        TrackEditUtils.finishEdit()
        TimelineUtils.refreshKeys()
        TimelineState.refresh()
    }
}
