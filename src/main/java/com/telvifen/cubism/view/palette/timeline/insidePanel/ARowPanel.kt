/*
 * Base for timeline row panels that links each row to its parent row and its paired edit panel. It
 * reports whether the row or an enclosing row is shy. It also converts the row's location into
 * another widget's coordinates by summing offsets up the Swing parent chain.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CAbstractPane
import com.telvifen.util.UUConfig
import java.awt.Component
import java.awt.Point

abstract class ARowPanel : CAbstractPane() {

	/**
	 * Null for a top-level row, and the hierarchy walks stop there.
	 */
	var parentRowPanel: ExpandableRowPanel? = null

	abstract val pairEditRowPanel: ARowEditPanel?

	fun undoBegin(/* nonnull */ track: ICMvTrack_Source) {
		TrackEditUtils.commitTrackEdit(track)
	}

	fun undoEnd() {
		TrackEditUtils.finishEdit()
	}

	/**
	 * 親階層に、非表示状態設定を持つものがあるかチェックする。
	 */
	fun shyInHierarchy(includeSelf: Boolean = true): Boolean {
		// Climbs only while parents are AParentRowPanel, so the first other parent ends the walk
		// with false, even if rows above it are shy.
		fun traverseShy(s: ExpandableRowPanel?): Boolean {
			val parent = s as? AParentRowPanel ?: return false
			val isShy = (parent as? ShyModeProvider)?.isShyMode() ?: false
			return isShy || traverseShy(parent.parentRowPanel)
		}

		if (!includeSelf) return traverseShy(parentRowPanel)

		val isShy = (this as? ShyModeProvider)?.isShyMode() ?: false
		return isShy || traverseShy(parentRowPanel)
	}

	/** 指定されたtargetComponent上での位置を返す。 */
	fun getPositionInTarget(targetComponent: CWidget, isVisiblePosition: Boolean = true): Point {
		val position = Point(0, 0)
		accumulatePosition(position, targetComponent.swingComponent, swingComponent, isVisiblePosition)
		return position
	}

	companion object {
		/**
		 * 指定されたコンポーネント上に全てのキーをクリックした際に、全てのキーを選択状態にする場合はtrue。
		 */
		var enableClickSelectAllKeys: Boolean = UUConfig.configInstance.get(KEY_IS_CLICK_SELECT_ALLKEYS, true) as Boolean
			set(value) {
				field = value
				// The new value is stored under the same key the initial value is read from.
				UUConfig.configInstance[KEY_IS_CLICK_SELECT_ALLKEYS] = enableClickSelectAllKeys
			}
		private const val KEY_IS_CLICK_SELECT_ALLKEYS = "ARowPanel.enableClickSelectAllKeys"

		/**
		 * 座標を累加する。
		 *
		 * @param pos 加算対象のポイント
		 * @param target 累加の開始対象
		 * @param source 累加の終了対象
		 * @param isVisiblePosition 非表示コンポーネントを累加対象から除外するかどうか。
		 */
		fun accumulatePosition(
				pos: Point,
				target: Component,
				source: Component,
				isVisiblePosition: Boolean,
		) {
			// Once false it stays false, so no offsets are added after a hidden component.
			var found = true
			fun accumulate(targetComp: Component) {
				// Recursing before adding sums offsets from the topmost ancestor below target down
				// to source, and target's own location is never added. For example, source at
				// (5,5) in a panel at (10,20) directly under target gives (15,25).
				var parent = targetComp.parent
				if(parent != target && parent != null) {
					accumulate(parent)
				}
				if(found) {
					if(!targetComp.isVisible && isVisiblePosition) {
						found = false
					} else {
						pos.x += targetComp.location.x
						pos.y += targetComp.location.y
					}
				}
			}

			accumulate(source)
		}

	}
}
