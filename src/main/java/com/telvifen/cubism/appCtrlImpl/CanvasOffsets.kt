package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.appCtrlImpl.ui.CanvasSizeUi.AnchorLayout

/**
 * How far the model moves to the right when the canvas width changes from [srcWidth] to [newWidth]
 * with the [anchor] kept in place: 0 for a west anchor, half the change for a centre anchor, the
 * whole change for an east anchor.
 */
internal fun calcOffsetX(anchor: AnchorLayout.Anchor, srcWidth: Int, newWidth: Int): Double =
    (newWidth - srcWidth) * anchor.position.column / 2.0

/**
 * How far the model moves down when the canvas height changes from [srcHeight] to [newHeight]
 * with the [anchor] kept in place (north 0, centre half, south the whole change).
 */
internal fun calcOffsetY(anchor: AnchorLayout.Anchor, srcHeight: Int, newHeight: Int): Double =
    (newHeight - srcHeight) * anchor.position.row / 2.0
