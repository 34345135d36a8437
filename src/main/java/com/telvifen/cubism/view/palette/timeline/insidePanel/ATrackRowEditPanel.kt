/*
 * Base for a track row's edit panel, paired both ways with an ATrackRowPanel. It supplies the
 * attributes for add or remove and a tooltip read from the track's user data at the mouse
 * position.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.isSourceValid
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection
import java.awt.event.MouseEvent

/**
 * トラック用のRowEditPanelの抽象クラス。
 */
abstract class ATrackRowEditPanel : AParentRowEditPanel() {

	/** 編集パネルと対になるトラック */
	lateinit var track: ICMvTrack_Source

	/** 編集パネルと対になるパネル */
	var absTrackRowPanel: ATrackRowPanel? = null

	override fun getAttrListForAddOrRemove(): List<ICMvAttr> {
		return AttrSelection.getAttrListForAddOrRemove(track)
	}

	/**
	 * 現在のマウス位置からユーザーデータを参照して、ツールチップの文字列を返すメソッド。
	 *
	 * @param e マウスイベント
	 * @return 現在のマウス位置に紐付けされたユーザーデータ。無い場合は空文字
	 */
	fun getTrackToolTipText(e: MouseEvent): String {
		if (!track.isSourceValid) return ""

		val xPos = e.x
		// calMousePosition turns the mouse x into the userData key, and a missing entry yields an
		// empty string.
		val nextKey = track.userData[calMousePosition(xPos)]

		return (nextKey as String?) ?: ""
	}
}
