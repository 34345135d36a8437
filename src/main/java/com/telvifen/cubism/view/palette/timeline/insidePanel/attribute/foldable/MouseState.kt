/*
 * Horizontal mouse pixel position; null means no hover hint is drawn.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

internal data class MouseState(
    val mouseCurrentPosition: Int?  // 鼠标位置
)
