/*
 * Wraps an ExpansionBrushAction as a plain function so PointCache.cacheWithFunction can request
 * its deformed points on each tick.
 */
package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.view.context.actionManager.ActionContext2

internal class DeformPointsFunction(private val brush: DeformBrushAction.ExpansionBrushAction) : (ActionContext2) -> FloatArray {
	override fun invoke(context: ActionContext2): FloatArray {
		return brush.computeDeformedPoints(context)
	}
}
