package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.model.id.CDrawableId
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import javax.swing.JList

/**
 * Keeps a marker setting panel in step with its track: the art mesh hovered in the candidate
 * drop-down list, the one chosen from it, and the marker that is put on the track.
 *
 * @param marker marker now on the track (replaced by [applyMarkerSource])
 * @param onChanged called after each change so the panel and canvas can be redrawn
 */
class RefreshTask(
    marker: AParamCtrlMarkerSource?,
    private val onChanged: () -> Unit
) {
    /** 候補のアートメッシュ */
    class ItemType(val artMeshId: CDrawableId, private val name: String) {
        /**
         * The drop-down list shows this name.
         */
        override fun toString(): String = name
    }

    /** ドロップダウンリストの上でマウスが指している候補を知らせる */
    class HoverListener(private val list: JList<*>, private val refreshTask: RefreshTask) : MouseMotionAdapter() {
        override fun mouseMoved(e: MouseEvent) {
            // locationToIndex gives -1 on an empty list. An element that is not an ItemType counts
            // as nothing hovered.
            val index = list.locationToIndex(e.point)
            refreshTask.onItemHovered(if (index < 0) null else list.model.getElementAt(index) as? ItemType)
        }
    }

    var marker: AParamCtrlMarkerSource? = marker
        private set

    /** ドロップダウンリストで指されている候補（リストが閉じていれば null） */
    var hoveredItem: ItemType? = null
        private set

    var selectedItem: ItemType? = null
        private set

    fun onItemHovered(item: ItemType?) {
        // The identity check keeps repeated mouse moves over one item from redrawing.
        if (item === hoveredItem) return
        hoveredItem = item
        onChanged()
    }

    fun onItemSelected(item: ItemType) {
        // Choosing an item ends the hover, so the chosen one is not still shown as hovered.
        hoveredItem = null
        selectedItem = item
        onChanged()
    }

    /** トラックのマーカーを [source] に置き換える */
    fun applyMarkerSource(source: AParamCtrlMarkerSource, track: ParamCtrlTrackInstance) {
        // Applying the marker already in place changes nothing and does not call onChanged.
        if (source === marker) return
        val groupSet = track.controllableTrackSource.paramCtrlGrpSet
        // The old marker leaves the group set before the new one is added. With no marker yet, the
        // new one is only added.
        marker?.let { groupSet.removeParamCtrlMarker(it) }
        groupSet.addParamCtrlMarker(source)
        marker = source
        onChanged()
    }
}
