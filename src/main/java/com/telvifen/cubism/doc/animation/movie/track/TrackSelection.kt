/*
 * Selection state for one track: its handler, a point selector for sub-selections, and an optional
 * hover target. The guid and track are read through the handler. The no-argument constructor
 * therefore leaves them throwing until reinit copies a handler in. The tree access lists the
 * selected points for the inspector.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.selection.ACGuidSelection
import com.telvifen.doc.selection.PointSelector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.Serialize
import com.telvifen.type.CTrackGuid

class TrackSelection : ACGuidSelection, ICTreeAccessible {

	@Serialize
	override val pointSelector = PointSelector()

	/** ホバー中の対象オブジェクト */
	var hoverTargetObject: IHoverAbleForAnimation? = null

	override val guid: CTrackGuid
		get() = handler.track.guid

	val handler: TrackHandler
		get() = _handler!!
	private var _handler: TrackHandler? = null


	val track: ICMvTrack_Source
		get() = handler.track

	override fun clearSubSelection() {
		pointSelector.clear()
	}

	override fun clearOneLevelSelection(): Boolean {
		// Reports whether anything was cleared: true with two points selected, false with none.
		if (pointSelector.selectedCount > 0) {
			pointSelector.clear()
			return true
		} else {
			return false
		}
	}


	constructor() : super()

	constructor(handler: TrackHandler) : super() {
		this._handler = handler
	}

	override fun deepCopy(copyParam: CopyParam): TrackSelection {
		return super.deepCopy(copyParam) as TrackSelection
	}

	override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
		override fun getText(item: TreeSelector): String {
			return handler.track.name + " " + handler.track.guid + " (TrackSelection)"
		}

		override fun getChildren(item: TreeSelector): List<*> {
			// Each selected point is wrapped in a WeightLabel bound to this selector.
			return pointSelector.map { PointSelector.WeightLabel(pointSelector, it) }
		}
	}

	override fun reinit(copyable: ICopyable, copyParam: CopyParam) {

		if (copyable is TrackSelection) {

			// The handler reference is shared with the source, while the point selector's state is
			// reinitialised from the source's.
			_handler = copyable._handler
			this.pointSelector.reinit(copyable.pointSelector)

		} else {
			// Any other copyable type is rejected.
			throw IllegalStateException("type mismatch : $copyable")
		}
	}


}
