/*
 * Key values plus lock and repeat flags that ParamLinePainter reads while drawing.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

data class ParamState(
    val allKeys: List<Float>,
    val isLock: Boolean,
    val isRepeat: Boolean,

    ) {

}
