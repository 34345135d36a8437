/*
 * Rows that can be shy, checked by shyInHierarchy on a row and its ancestors.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel

/** 行の非表示判定を提供するもの */
interface ShyModeProvider {
	fun isShyMode(): Boolean
}
