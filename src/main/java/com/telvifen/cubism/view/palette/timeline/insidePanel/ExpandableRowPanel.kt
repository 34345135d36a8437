/*
 * Interface for rows that can be opened or closed, with helpers that spread a change. expandToTop
 * opens a row and asks its parent row to do the same. changeExpandAll applies one state to a row
 * and to every expandable widget found under a scroll panel.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel

import com.telvifen.ui.CWidget
import com.telvifen.ui.ComponentUtils
import java.awt.Container
import javax.swing.JComponent

/**
 * 伸縮可能なRowPanelを定義するためのインターフェース
 */
interface ExpandableRowPanel {

	/** same to "this". */
	val self: ARowPanel

	/** 自分が配置されているRowPanelを全て展開する */
	fun openExpandToTop()

	/** 展開状態を変更する */
	fun changeExpand(isOpen: Boolean)


	object ExpandHelper {
		/** 自分が配置されているRowPanelを全て展開する */
		fun expandToTop(src: ExpandableRowPanel) {
			src.changeExpand(true)
			val parent = src.self.parentRowPanel
			// Stops here when parentRowPanel is null.
			parent?.openExpandToTop()
		}

		/** srcと、scrollPanel配下を再帰的に探索して見つけた全てのRowPanelに対してchangeExpandを実行する */
		fun changeExpandAll(src: ExpandableRowPanel, isOpen: Boolean, scrollPanel: CWidget) {
			src.changeExpand(isOpen)

			scrollPanel.jComponent
				.let { widget ->
					mutableListOf<ExpandableRowPanel>().apply {
						collectRows(this, widget)
					}
				}
				.forEach { row -> row.changeExpand(isOpen) }
		}

		// Depth-first: adds the widget for src if it is expandable, then descends into every
		// JComponent child, so nested rows are collected too.
		private fun collectRows(collected: MutableList<ExpandableRowPanel>, src: JComponent) {
			src
				.let { widget -> ComponentUtils.getWidget(widget) }

				?.let { widget -> widget as? ExpandableRowPanel }

				?.also { child -> collected += child }

			(src as? Container)
				?.components
				?.forEach { component ->

					(component as? JComponent)
						?.also { widget -> collectRows(collected, widget) }

				}
		}
	}
}
