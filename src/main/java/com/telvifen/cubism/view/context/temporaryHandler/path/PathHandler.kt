/*
 * Draws an editable path from PathBinder control points and chooses cursors for adding, moving or
 * deleting points. Each draw samples the whole curve through binder.calcLine and splits the
 * samples into one piece per span between control points. It then trims each piece's ends so they
 * stop outside the circles around the points, and draws the pieces and circle outlines with
 * immediate ShapeDrawer calls. The circle size and the trim distance both come from hitRadius,
 * which is derived from the tool's point size setting.
 */
package com.telvifen.cubism.view.context.temporaryHandler.path

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.temporaryHandler.ABinder
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandler
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandlerType
import com.telvifen.graphics3d.colormesh.ShapeDrawer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import com.telvifen.cursor.CursorSet
import com.telvifen.util.DebugUtil
import com.telvifen.util.MathUtil
import com.telvifen.util.log.AppLogger
import com.telvifen.util.toArrayList

class PathHandler : TemporaryHandler() {
    private val binder: PathBinder = PathBinder()

    override val handlerBinder: ABinder
        get() {
            return binder
        }

    /**
     * With Shift held, a hit shows the delete cursor and a miss shows the default cursor. Without
     * Shift, a hit shows the cross cursor and a miss shows the add-point cursor.
     */
    override fun getCursor(
        point: GVector2,
        actionContext: ActionContext2,
    ): CursorSet {
        val selectRadius = actionContext.hitRadius
        val hitIndex = binder.checkHitPointIndex(point, selectRadius)
        val isShift = actionContext.isShiftPressed
        val hit = hitIndex != null
        if (isShift) {
            return if (hit) {
                CubismSettings.cursors.cursorDeletePoint
            } else {
                CubismSettings.cursors.cursorDefault
            }
        }

        return if (hit) {
            CubismSettings.cursors.cursorCross
        } else {
            CubismSettings.cursors.cursorAddPoint
        }
    }

    override fun draw(
        scale: Float,
        shapeDrawer: ShapeDrawer,
        active: Boolean,
    ) {
        drawCurves(scale, shapeDrawer, active)
        drawControlPoints(scale, shapeDrawer, active)
    }

    private fun drawCurves(
        scale: Float,
        shapeDrawer: ShapeDrawer,
        active: Boolean,
    ) {
        // With fewer than two points there is no span to draw, and this also keeps ctrlPoints[i +
        // 1] in range below.
        if (binder.ctrlPoints.size < 2) return
        val ctrlPoints = binder.ctrlPoints

        var maxLength = 0f
        for (i in 0 until ctrlPoints.lastIndex) {
            val from = ctrlPoints[i]
            val to = ctrlPoints[i + 1]
            val length = (from - to).length()
            maxLength = if (length > maxLength) length else maxLength
        }

        // The sample count is the longest span measured in hit radii at the current scale,
        // truncated and then doubled. For example, a span of 300 at scale 1 with hitRadius 10
        // gives 30 * 2 = 60.
        val divide = (maxLength / (scale * hitRadius)).toInt() * 2
        val curves = arrayListOf<GVector2>()
        val allCurve = binder.calcLine(divide)
        curves.addAll(allCurve)

        val n = ctrlPoints.size - 1
        val divedCurves = ArrayList<ArrayList<GVector2>>(n)

        // Split the sampled curve at each control point
        var curve = arrayListOf<GVector2>()
        var i = 0
        for (v in curves) {
            curve.add(v)
            // A sample within epsilon of the next control point closes the current piece and also
            // starts the next one, so neighbouring pieces share that sample. Splitting happens
            // only where calcLine's output contains the control points themselves.
            if (v.equalsWithEpsilon(ctrlPoints[i + 1], MathUtil.instance.epsilon)) {
                ++i
                divedCurves.add(curve)
                curve = arrayListOf()
                curve.add(v)
            }
        }
        // Whatever follows the last match is added as a final piece.
        divedCurves.add(curve)

        // A mismatch is only logged, and only in developer mode; drawing goes on with the pieces
        // found.
        if (divedCurves.size != n &&
            DebugUtil.developerMode
        ) {
            AppLogger.error("curve split failure")
        }

        // Trim both ends of each piece so it does not overlap the control point circles
        val list = ArrayList<ArrayList<GVector2>>(divedCurves.size)
        for (divedCurve in divedCurves) {
            // For pieces with at least four samples, scaled segment lengths are summed from the
            // front until they reach hitRadius, which sets j samples to drop. The same is done
            // from the back to set h. If j + h exceeds the piece size, the piece becomes empty.
            // For example, segments of 4 with hitRadius 10 stop at 12, so j is 3. Shorter pieces
            // are drawn untrimmed.
            val tmp =
                if (divedCurve.size >= 4) {
                    var tmpLength = 0f
                    var j = 0
                    do {
                        tmpLength += segmentLength(divedCurve, scale, j++)
                    } while (tmpLength < hitRadius && j < divedCurve.size)
                    tmpLength = 0f
                    var h = 0
                    do {
                        tmpLength += segmentLength(divedCurve, scale, divedCurve.lastIndex - h++ - 1)
                    } while (tmpLength < hitRadius && h < divedCurve.size)
                    if (j + h > divedCurve.size) {
                        val empty = emptyList<GVector2>()
                        empty.toArrayList()
                    } else {
                        divedCurve.drop(j).dropLast(h).toArrayList()
                    }
                } else {
                    divedCurve
                }
            list.add(tmp)
        }

        val ret = list.toArrayList()
        for (curveToDraw in ret) {
            drawCurve(curveToDraw, shapeDrawer, active)
        }
    }

    private fun drawCurve(
        curve: ArrayList<GVector2>,
        shapeDrawer: ShapeDrawer,
        active: Boolean,
    ) {
        val color = if (active) selectedCurveColor else curveColor

        // Each consecutive pair of samples becomes one line, so a piece with fewer than two
        // samples draws nothing.
        for (i in 0 until curve.lastIndex) {
            val v1 = curve[i]
            val v2 = curve[i + 1]
            shapeDrawer.drawLine2D(v1, v2, color, curveWidth)
        }
    }

    private fun drawControlPoints(
        scale: Float,
        shapeDrawer: ShapeDrawer,
        active: Boolean,
    ) {
        val color = if (active) handleColor else pathColor

        val wrapper = shapeDrawer.glWrapper
        // The circle radius uses the wrapper's horizontal DPI scale, or 1 when there is no
        // wrapper. The curve trimming does not apply this factor.
        val dpiScale = wrapper?.dpiScale?.x ?: 1.0f

        for (item in binder.ctrlPoints) {
            shapeDrawer.drawCircleOutline(
                item.x,
                item.y,
                hitRadius * scale * dpiScale,
                circleSegments,
                color,
                pointRadius,
            )
        }
    }

    /**
     * Nothing is retained; everything is drawn through shapeDrawer on each draw call.
     */
    override fun getEntities() = emptyList<GEntity>()

    override val type: TemporaryHandlerType
        get() {
            return TemporaryHandlerType.PATH_HANDLER
        }

    private fun segmentLength(
        curve: ArrayList<GVector2>,
        scale: Float,
        i: Int,
    ): Float {
        // An index out of range yields 0, so the trimming loops add nothing once they step past
        // either end. The length is divided by scale, which puts it in the same units as
        // hitRadius.
        if (i < 0 || curve.lastIndex - 1 < i) return 0f

        val v1 = curve[i]
        val v2 = curve[i + 1]

        return (v2 - v1).length() / scale
    }

    companion object {
        private val pointRadius: Float = 4f
        private val handleColor = CColor.defaultColor()
        private val pathColor =
            CColor.defaultColor().apply {
                alpha = TemporaryHandler.alpha
            }
        private val circleSegments: Int = 36
        private val curveWidth: Float = 3f
        private val selectedCurveColor = CColor.gray()
        private val curveColor =
            CColor.gray().apply {
                alpha = TemporaryHandler.alpha
            }
        val PointRadiusValue: Float
            get() {
                return pointRadius
            }
        /**
         * The value is recomputed on every read from the current setting. For example,
         * pointSizePixel 8 gives 8 * 1.5 - 4 / 2 + 1 = 11.
         */
        val hitRadius: Float
            get() {
                return AppSetting.tool.controllerSetting.pointSizePixel * 1.5f -
                    PointRadiusValue / 2 +
                    1f
            }
    }
}
