/*
 * Takes a map of parameter values, removes every id the motion state already holds, and sends what
 * is left to the parameter panel.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.modeling.ui.viewer.motion.ViewerMotionManager

internal class DiscardRemovedParametersAction(
    private val motionManager: ViewerMotionManager,
    private val viewerMain: ViewerUI_Main
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Input that is not a HashMap returns early; for a HashMap, the caller's own map is
        // changed.
        val valueMap = value as? HashMap<Any, Any> ?: return

        // パラメータリストにあるパラメータを除外する
        if (valueMap.isNotEmpty()) {
            motionManager.viewerData.motionState.parameterIds().forEach {
                valueMap.remove(it)
            }
            viewerMain.view.parameterPanel.setValues(valueMap)
        }
    }
}
