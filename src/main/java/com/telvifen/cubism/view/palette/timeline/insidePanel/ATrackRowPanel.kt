package com.telvifen.cubism.view.palette.timeline.insidePanel

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackStateButton
import com.telvifen.ui.control.CLabel

/**
 * Building a row also wires its edit panel back to it, so the two always reference each other
 * after construction.
 */
abstract class ATrackRowPanel(editRowPanel: ATrackRowEditPanel) : AParentRowPanel(), Updatable {
	// 編集パネル名称のラベル
	val nameLabel: CLabel = CLabel()

	val absTrackRowEditPanel: ATrackRowEditPanel = editRowPanel

	init {
		// お互いに参照を持つ
		absTrackRowEditPanel.absTrackRowPanel = this
		// the folding panel is the component of the track rows
		foldingPane.jFoldingPanel.transferHandler = TemplateDropHandler(this)
	}

	abstract fun getTrackSource(): ICMvTrack_Source?

	/** The track of the row ([getTrackSource]). */
	val trackSource: ICMvTrack_Source?
		@JvmName("trackSourceValue") get() = getTrackSource()

	/**
	 * 可視ステータスボタンを作成する。
	 *
	 * @param track ステータスボタンと紐付けされるトラック。
	 * @return 可視ステータスボタンのインスタンス
	 */
	protected fun createVisibleStateButton(track: ICMvTrack_Source, trackRowPanel: ATrackRowPanel): TrackStateButton {
		// Only a scene view context is repainted; other contexts are left unchanged.
		fun repaintCanvas() {
			val viewContext = TimelineState.instance.contextHolder.currentViewContext
			if (viewContext is CEViewContext_SceneView) {
				viewContext.repaintCanvas()
			}
		}

		// Only the visible button receives the row panel; the editable and solo buttons pass null.
		return TrackStateButton(TimelineIcons.instance.visibleIconOn, TimelineIcons.instance.visibleIconOff, null,
				null, TrackStateButton.TrackState.VISIBLE, track, trackRowPanel) { repaintCanvas() }
	}

	/**
	 * 編集可否ステータスボタン。
	 *
	 * @param track ステータスボタンと紐付けされるトラック。
	 * @return 編集可否ステータスボタンのインスタンス
	 */
	protected fun createEditableStateButton(track: ICMvTrack_Source,
			func: (() -> Unit)? = null): TrackStateButton {
		// The on icon is passed first and the off icon second, like the other buttons.
		return TrackStateButton(TimelineIcons.instance.editableIconOn, TimelineIcons.instance.visibleIconOff, null,
				null, TrackStateButton.TrackState.EDITABLE, track, null, func)
	}

	/**
	 * ソロモード設定ボタン。
	 *
	 * @param track ステータスボタンと紐付けされるトラック。
	 * @return ソロモード設定ボタンのインスタンス
	 */
	protected fun createSoloStateButton(track: ICMvTrack_Source): TrackStateButton {
		fun repaintCanvas() {
			val viewContext = TimelineState.instance.contextHolder.currentViewContext
			if (viewContext is CEViewContext_SceneView) {
				viewContext.repaintCanvas()
			}
		}

		// Solo is the only button given disabled icon variants.
		return TrackStateButton(TimelineIcons.instance.soloIconOn, TimelineIcons.instance.soloIconOff,
				TimelineIcons.instance.soloIconOnDisabled, TimelineIcons.instance.soloIconOffDisabled,
				TrackStateButton.TrackState.SOLO, track, null) { repaintCanvas() }
	}
}
