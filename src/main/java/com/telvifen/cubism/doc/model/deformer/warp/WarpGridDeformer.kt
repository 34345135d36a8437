/*
 * Maps points given in the grid's normalized space through a warp grid of control vertices and
 * writes the deformed coordinates into a result array. Points inside [0,1) on both axes are
 * interpolated from the cell they fall in, either bilinearly or over one of the cell's two
 * triangles. For points outside the grid, an affine frame is fitted lazily to the four grid
 * corners. Points far out are mapped by that frame alone, and points in the band -2..3 are blended
 * between the grid border and a frame-derived outer border so that the result stays continuous. A
 * separate flag property suppresses a drag state in the form animation view and shows a hint
 * instead.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import app.text.Messages
import com.telvifen.cubism.CECubismEditorApp
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView

object WarpGridDeformer {

    /**
     * Setting true while the current view context is the form animation view shows a hint and
     * stores false, so true is kept only in other contexts; setting false always stores false.
     */
    var isDisplayDragBegin: Boolean = false
        set(value) {
            val viewContext = CECubismEditorApp.getAppCtrl()?.currentViewContext

            if (value && viewContext is CEViewContext_FormAnimationView) {

                // おそらく、FormAnimationViewコンテキストの時に変形調整ドラッグでhint（メッセージ）の表示フラグ。
                viewContext.showHint(
                        "Ctrl(Alt) + Drag : " + Messages.instance.translate("CUB3-2246"),
                        2.0f,
                        "please_select_modeling_view"
                )
                field = false

            } else {

                field = value

            }
        }

    /**
     * grid holds (divX+1)*(divY+1) vertices row by row as interleaved x,y floats, so vertex
     * (col,row) sits at (col + row*(divX+1)) shl 1. shl binds more loosely than + and *, and "shl
     * 1 or 1" selects the odd y slot.
     */
    fun warpPoints(
            originalPoints: FloatArray, resultPoints: FloatArray,
            numPoints: Int, start: Int, stride: Int,
            grid: FloatArray,
            divX: Int, divY: Int,
            isQuad: Boolean
    ) {
        // Extrapolation frame: (minX,minY) is the fitted origin, (ax,ay) the grid's x axis and
        // (ox,oy) its y axis. They stay zero until the first out-of-range point, and boxFlg makes
        // the fit run at most once per call.
        var minX = 0f
        var maxX = 0f
        var minY = 0f
        var maxY = 0f
        var ax = 0f
        var ay = 0f
        var ox = 0f
        var oy = 0f
        var boxFlg = 0

        val pointsEnd = numPoints * stride

        var pointsIndex = start
        while (pointsIndex < pointsEnd) {

            var p00 = 0f
            var p10 = 0f
            var p11 = 0f
            var p01 = 0f

            val x = originalPoints[pointsIndex + 0]
            val y = originalPoints[pointsIndex + 1]

            // Scaled to cell units: with divX=4, x=0.6 gives px=2.4, which is column 2 at 40%
            // across.
            val px = x * divX
            val py = y * divY

            // x or y exactly 1 gives px==divX or py==divY and counts as outside, so the right and
            // bottom borders are resolved by the band code below.
            if (px < 0 || py < 0 || divX <= px || divY <= py) {

                val p = divX + 1
                if (boxFlg == 0) {
                    boxFlg = 1

                    // 四隅から外挿用の座標系を求める
                    val opX = 0.25f * (grid[0 + 0 * p shl 1] + grid[divX + 0 * p shl 1] + grid[0 + divY * p shl 1] + grid[divX + divY * p shl 1])
                    val opY = 0.25f * (grid[0 + 0 * p shl 1 or 1] + grid[divX + 0 * p shl 1 or 1] + grid[0 + divY * p shl 1 or 1] + grid[divX + divY * p shl 1 or 1])

                    // diag and cross are the two corner-to-corner diagonals of the grid.
                    val diagX = grid[divX + divY * p shl 1] - grid[0 + 0 * p shl 1]
                    val diagY = grid[divX + divY * p shl 1 or 1] - grid[0 + 0 * p shl 1 or 1]
                    val crossX = grid[divX + 0 * p shl 1] - grid[0 + divY * p shl 1]
                    val crossY = grid[divX + 0 * p shl 1 or 1] - grid[0 + divY * p shl 1 or 1]

                    // Half the sum of the diagonals averages the top and bottom edge vectors, and
                    // half the difference averages the left and right edges. For corners
                    // (0,0),(1,0),(0,1),(1,1) this gives a=(1,0) and o=(0,1).
                    ax = (diagX + crossX) * 0.5f
                    ay = (diagY + crossY) * 0.5f
                    ox = (diagX - crossX) * 0.5f
                    oy = (diagY - crossY) * 0.5f

                    // Origin of the fitted parallelogram, taken back from the corner average; for
                    // the unit-square corners it is (0,0), which makes the frame the identity.
                    minX = opX - 0.5f * (ax + ox)
                    minY = opY - 0.5f * (ay + oy)
                }

                // The outer border used below sits at normalized -2 and 3 on each axis; points
                // beyond it skip blending.
                if (-2.0f < x && x < 3.0f && -2.0f < y && y < 3.0f) {

                    // 範囲外の点
                    if (x <= 0.0f) {
                        // Corner below-left: t1=(x+2)/2 and t2=(y+2)/2 map [-2,0] to [0,1], and
                        // the square is split along t1+t2=1. At x=y=-2 the result is the frame
                        // point min-2a-2o, and at x=y=0 it is exactly grid vertex (0,0).
                        if (y <= 0.0f) {
                            // 1
                            val p01x = grid[0 + 0 * p + 0 shl 1]
                            val p01y = grid[0 + 0 * p shl 1 or 1]

                            val p0x = minX - 2.0f * ax
                            val p0y = minY - 2.0f * ay
                            val p1x = minX - 2.0f * ax - 2.0f * ox
                            val p1y = minY - 2.0f * ay - 2.0f * oy
                            val p2x = minX - 2.0f * ox
                            val p2y = minY - 2.0f * oy

                            val t1 = 0.5f * (x + 2)
                            val t2 = 0.5f * (y + 2)

                            if (t1 + t2 <= 1.0f) {
                                resultPoints[pointsIndex + 0] = p1x + t1 * (p2x - p1x) + t2 * (p0x - p1x)
                                resultPoints[pointsIndex + 1] = p1y + t1 * (p2y - p1y) + t2 * (p0y - p1y)
                            } else {
                                resultPoints[pointsIndex + 0] = p01x + (1 - t1) * (p0x - p01x) + (1 - t2) * (p2x - p01x)
                                resultPoints[pointsIndex + 1] = p01y + (1 - t1) * (p0y - p01y) + (1 - t2) * (p2y - p01y)
                            }
                        } else if (y >= 1.0f) {
                            // 2

                            p00 = grid[0 + divY * p + 0 shl 1]
                            // p00 and p01 hold the x and y of grid vertex (0,divY). t2=(y-1)/2
                            // runs from 0 at the grid edge to 1 at y=3, and x=0,y=1 returns that
                            // vertex.
                            p01 = grid[0 + divY * p shl 1 or 1]

                            val p0x = minX - 2.0f * ax + 1.0f * ox
                            val p0y = minY - 2.0f * ay + 1.0f * oy
                            val p1x = minX + 3.0f * ox
                            val p1y = minY + 3.0f * oy
                            val p2x = minX - 2.0f * ax + 3.0f * ox
                            val p2y = minY - 2.0f * ay + 3.0f * oy

                            val t1 = 0.5f * (x + 2)
                            val t2 = 0.5f * (y - 1)

                            if (t1 + t2 <= 1.0f) {
                                resultPoints[pointsIndex + 0] = p0x + t1 * (p00 - p0x) + t2 * (p2x - p0x)
                                resultPoints[pointsIndex + 1] = p0y + t1 * (p01 - p0y) + t2 * (p2y - p0y)
                            } else {
                                resultPoints[pointsIndex + 0] = p1x + (1 - t1) * (p2x - p1x) + (1 - t2) * (p00 - p1x)
                                resultPoints[pointsIndex + 1] = p1y + (1 - t1) * (p2y - p1y) + (1 - t2) * (p01 - p1y)
                            }
                        } else {
                            // Left band: q1 is the grid row holding y, clamped so that row q1+1
                            // exists. The quad between grid vertices (0,q1),(0,q1+1) and the frame
                            // points at x=-2 with heights qx1 and qy1 is split into two triangles.
                            // Example: divY=4, y=0.3 gives py=1.2, q1=1, t2=0.2, qx1=0.25,
                            // qy1=0.5.
                            var q1 = py.toInt()
                            if (q1 == divY) {
                                q1 = divY - 1
                            }
                            val t1 = 0.5f * (x + 2)
                            val t2 = py - q1.toFloat()
                            val qx1 = q1 / divY.toFloat()
                            val qy1 = (q1 + 1) / divY.toFloat()

                            val p0x = grid[0 + q1 * (divX + 1) shl 1]
                            val p0y = grid[0 + q1 * (divX + 1) shl 1 or 1]
                            val p1x = grid[0 + (q1 + 1) * (divX + 1) shl 1]
                            val p1y = grid[0 + (q1 + 1) * (divX + 1) shl 1 or 1]

                            val p2x = minX - 2.0f * ax + qx1 * ox
                            val p2y = minY - 2.0f * ay + qx1 * oy
                            val p3x = minX - 2.0f * ax + qy1 * ox
                            val p3y = minY - 2.0f * ay + qy1 * oy

                            if (t1 + t2 <= 1.0) {
                                resultPoints[pointsIndex + 0] = p2x + t1 * (p0x - p2x) + t2 * (p3x - p2x)
                                resultPoints[pointsIndex + 1] = p2y + t1 * (p0y - p2y) + t2 * (p3y - p2y)
                            } else {
                                resultPoints[pointsIndex + 0] = p1x + (1 - t1) * (p3x - p1x) + (1 - t2) * (p0x - p1x)
                                resultPoints[pointsIndex + 1] = p1y + (1 - t1) * (p3y - p1y) + (1 - t2) * (p0y - p1y)
                            }
                        }
                    } else if (1.0f <= x) {
                        if (y <= 0.0f) {
                            // 3
                            p10 = grid[divX + 0 * p + 0 shl 1]
                            p11 = grid[divX + 0 * p shl 1 or 1]

                            // Corner beyond (1,0): at x=1,y=0 t1=0 and t2=1, so the first triangle
                            // returns grid vertex (divX,0).
                            val p0x = minX + 3.0f * ax
                            val p0y = minY + 3.0f * ay
                            val p1x = minX + 1.0f * ax - 2.0f * ox
                            val p1y = minY + 1.0f * ay - 2.0f * oy
                            val p2x = minX + 3.0f * ax - 2.0f * ox
                            val p2y = minY + 3.0f * ay - 2.0f * oy

                            val t1 = 0.5f * (x - 1)
                            val t2 = 0.5f * (y - -2)
                            if (t1 + t2 <= 1.0f) {
                                resultPoints[pointsIndex + 0] = p1x + t1 * (p2x - p1x) + t2 * (p10 - p1x)
                                resultPoints[pointsIndex + 1] = p1y + t1 * (p2y - p1y) + t2 * (p11 - p1y)
                            } else {
                                resultPoints[pointsIndex + 0] = p0x + (1 - t1) * (p10 - p0x) + (1 - t2) * (p2x - p0x)
                                resultPoints[pointsIndex + 1] = p0y + (1 - t1) * (p11 - p0y) + (1 - t2) * (p2y - p0y)
                            }
                        } else if (y >= 1.0f) {
                            // 4
                            val p2x1 = grid[divX + divY * p shl 1]
                            val p2y1 = grid[divX + divY * p shl 1 or 1]

                            // At x=y=1 both t are 0 and the result is grid vertex (divX,divY); at
                            // x=y=3 it is the frame point min+3a+3o.
                            val p0x = minX + 3.0f * ax + 1.0f * ox
                            val p0y = minY + 3.0f * ay + 1.0f * oy
                            val p1x = minX + 1.0f * ax + 3.0f * ox
                            val p1y = minY + 1.0f * ay + 3.0f * oy
                            val p2x = minX + 3.0f * ax + 3.0f * ox
                            val p2y = minY + 3.0f * ay + 3.0f * oy

                            val t1 = 0.5f * (x - 1)
                            val t2 = 0.5f * (y - 1)

                            if (t1 + t2 <= 1.0f) {
                                resultPoints[pointsIndex + 0] = p2x1 + t1 * (p0x - p2x1) + t2 * (p1x - p2x1)
                                resultPoints[pointsIndex + 1] = p2y1 + t1 * (p0y - p2y1) + t2 * (p1y - p2y1)
                            } else {
                                resultPoints[pointsIndex + 0] = p2x + (1 - t1) * (p1x - p2x) + (1 - t2) * (p0x - p2x)
                                resultPoints[pointsIndex + 1] = p2y + (1 - t1) * (p1y - p2y) + (1 - t2) * (p0y - p2y)
                            }
                        } else {
                            // Right band, the mirror of the left band, with the frame points at
                            // x=3 and t1 growing from 0 at the grid's last column.
                            var q2 = py.toInt()
                            if (q2 == divY) {
                                q2 = divY - 1
                            }

                            val t1 = 0.5f * (x - 1)
                            val t2 = py - q2
                            val qx1 = q2 / divY.toFloat()
                            val qy1 = (q2 + 1) / divY.toFloat()

                            val p0x = grid[divX + q2 * (divX + 1) shl 1]
                            val p0y = grid[divX + q2 * (divX + 1) shl 1 or 1]
                            val p1x = grid[divX + (q2 + 1) * (divX + 1) shl 1]
                            val p1y = grid[divX + (q2 + 1) * (divX + 1) shl 1 or 1]

                            val p2x = minX + 3.0f * ax + qx1 * ox
                            val p2y = minY + 3.0f * ay + qx1 * oy
                            val p3x = minX + 3.0f * ax + qy1 * ox
                            val p3y = minY + 3.0f * ay + qy1 * oy

                            if (t1 + t2 <= 1.0) {
                                resultPoints[pointsIndex + 0] = p0x + t1 * (p2x - p0x) + t2 * (p1x - p0x)
                                resultPoints[pointsIndex + 1] = p0y + t1 * (p2y - p0y) + t2 * (p1y - p0y)
                            } else {
                                resultPoints[pointsIndex + 0] = p3x + (1 - t1) * (p1x - p3x) + (1 - t2) * (p2x - p3x)
                                resultPoints[pointsIndex + 1] = p3y + (1 - t1) * (p1y - p3y) + (1 - t2) * (p2y - p3y)
                            }
                        }
                    } else if (y <= 0.0f) {
                        // Band above the first row: q2 is the column holding x, and the frame
                        // points sit at y=-2 with widths qx and qy. Example: divX=2, x=0.75 gives
                        // px=1.5, q2=1, t1=0.5, qx=0.5, qy=1.
                        var q2 = px.toInt()
                        if (q2 == divX)
                            q2 = divX - 1

                        val t1 = px - q2
                        val t2 = 0.5f * (y - -2)
                        val qx = q2 / divX.toFloat()
                        val qy = (q2 + 1) / divX.toFloat()

                        val p0x = grid[q2 + 0 * p shl 1]
                        val p0y = grid[q2 + 0 * p shl 1 or 1]
                        val p1x = grid[q2 + 1 + 0 * p shl 1]
                        val p1y = grid[q2 + 1 + 0 * p shl 1 or 1]

                        val p2x1 = minX + qx * ax - 2.0f * ox
                        val p2y1 = minY + qx * ay - 2.0f * oy
                        val p3x = minX + qy * ax - 2.0f * ox
                        val p3y = minY + qy * ay - 2.0f * oy

                        if (t1 + t2 <= 1.0f) {
                            resultPoints[pointsIndex + 0] = p2x1 + t1 * (p3x - p2x1) + t2 * (p0x - p2x1)
                            resultPoints[pointsIndex + 1] = p2y1 + t1 * (p3y - p2y1) + t2 * (p0y - p2y1)
                        } else {
                            resultPoints[pointsIndex + 0] = p1x + (1 - t1) * (p0x - p1x) + (1 - t2) * (p3x - p1x)
                            resultPoints[pointsIndex + 1] = p1y + (1 - t1) * (p0y - p1y) + (1 - t2) * (p3y - p1y)
                        }
                    } else if (y >= 1.0f) {
                        // Mirror of the band above, with the frame points at y=3 and t2 growing
                        // from 0 on the grid's last row.
                        var q2 = px.toInt()
                        if (q2 == divX) {
                            q2 = divX - 1
                        }

                        val t1 = px - q2
                        val t2 = 0.5f * (y - 1)
                        val qx = q2 / divX.toFloat()
                        val qy = (q2 + 1) / divX.toFloat()

                        val p0x = grid[q2 + divY * p shl 1]
                        val p0y = grid[q2 + divY * p shl 1 or 1]
                        val p1x = grid[q2 + 1 + divY * p shl 1]
                        val p1y = grid[q2 + 1 + divY * p shl 1 or 1]

                        val p2x = minX + qx * ax + 3.0f * ox
                        val p2y = minY + qx * ay + 3.0f * oy
                        val p3x = minX + qy * ax + 3.0f * ox
                        val p3y = minY + qy * ay + 3.0f * oy

                        if (t1 + t2 <= 1.0f) {
                            resultPoints[pointsIndex + 0] = p0x + t1 * (p1x - p0x) + t2 * (p2x - p0x)
                            resultPoints[pointsIndex + 1] = p0y + t1 * (p1y - p0y) + t2 * (p2y - p0y)
                        } else {
                            resultPoints[pointsIndex + 0] = p3x + (1 - t1) * (p2x - p3x) + (1 - t2) * (p1x - p3x)
                            resultPoints[pointsIndex + 1] = p3y + (1 - t1) * (p2y - p3y) + (1 - t2) * (p1y - p3y)
                        }
                    } else {
                        // Reached only when 0<x<1 and 0<y<1 although the scaled range test failed;
                        // it logs to standard error and leaves this point's result slots
                        // unwritten.
                        System.err.printf("error calc : %.4f , %.4f\t\t\t\t\t@@BDBoxGrid\n", x, y)
                    }
                } else {
                    // Beyond the band the frame alone is used; with the identity frame, (5,5) maps
                    // to (5,5).
                    resultPoints[pointsIndex + 0] = minX + (x * ax) + (y * ox)
                    resultPoints[pointsIndex + 1] = minY + (x * ay) + (y * oy)
                }
            } else {

                // p1 and p2 are the cell's column and row, and t1 and t2 are the fractions within
                // the cell. p3 indexes vertex (p1,p2) and p4 indexes (p1,p2+1); +2 steps one
                // column right. Example: divX=2, px=1.5, py=0.5 gives p1=1, p2=0, t1=t2=0.5, p3=2,
                // p4=8.
                val p1 = px.toInt()
                val p2 = py.toInt()

                val t1 = px - p1
                val t2 = py - p2
                var p3 = p2 * (divX + 1) + p1 shl 1
                var p4 = (p2 + 1) * (divX + 1) + p1 shl 1

                if (isQuad) {
                    // Bilinear blend of the cell's four vertices, with weights summing to 1.
                    resultPoints[pointsIndex + 0] = grid[p3] * (1 - t1) * (1 - t2) + grid[p3 + 2] * t1 * (1 - t2) + grid[p4] * (1 - t1) * t2 + grid[p4 + 2] * t1 * t2
                    resultPoints[pointsIndex + 1] = grid[p3 + 1] * (1 - t1) * (1 - t2) + grid[p3 + 3] * t1 * (1 - t2) + grid[p4 + 1] * (1 - t1) * t2 + grid[p4 + 3] * t1 * t2
                } else if (t1 + t2 < 1) {
                    resultPoints[pointsIndex + 0] = grid[p3] * (1 - t1 - t2) + grid[p3 + 2] * t1 + grid[p4] * t2
                    resultPoints[pointsIndex + 1] = grid[p3 + 1] * (1 - t1 - t2) + grid[p3 + 3] * t1 + grid[p4 + 1] * t2
                } else {
                    // Upper triangle: (p1+1,p2+1) gets weight t1+t2-1. At t1=t2=0.5 that weight is
                    // 0 and both triangles give the midpoint of (p1,p2+1) and (p1+1,p2), so they
                    // agree on the diagonal.
                    resultPoints[pointsIndex + 0] = grid[p4 + 2] * (t1 - 1 + t2) + grid[p4] * (1 - t1) + grid[p3 + 2] * (1 - t2)
                    resultPoints[pointsIndex + 1] = grid[p4 + 3] * (t1 - 1 + t2) + grid[p4 + 1] * (1 - t1) + grid[p3 + 3] * (1 - t2)
                }
            }
            // Only the first two floats of each stride-sized record are read and written.
            pointsIndex += stride
        }
    }
}
