package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.appCtrlImpl.ui.CanvasSizeUi.AnchorLayout

/**
 * How far the model moves to the right when the canvas width changes from [srcWidth] to [newWidth]
 * with the [anchor] kept in place ([AppCtrlCommands.getOffsetX]).
 */
internal fun calcOffsetX(anchor: AnchorLayout.Anchor, srcWidth: Int, newWidth: Int): Double =
    AppCtrlCommands.instance.getOffsetX(anchor.position, srcWidth, newWidth)

/**
 * How far the model moves down when the canvas height changes from [srcHeight] to [newHeight]
 * with the [anchor] kept in place ([AppCtrlCommands.getOffsetY]).
 */
internal fun calcOffsetY(anchor: AnchorLayout.Anchor, srcHeight: Int, newHeight: Int): Double =
    AppCtrlCommands.instance.getOffsetY(anchor.position, srcHeight, newHeight)
