package com.telvifen.cubism.doc.animation.movie.effect.attr.value

/** 对Bezier的计算。*/
object BezierSolver
{
    /**
     * 从x[0, 1]坐标搜寻Bezier曲线上的t[0, 1]的位置。
     *
     * @param x x坐标
     * @param a 区间的左端
     * @param b Bezier曲线上的控制点(左)
     * @param c Bezier曲线上的控制点(右)
     * @param d 区间的右端
     * @param epsilon x的精度
     *
     * @return Bezier曲线上的t [0, 1]
     */
    fun solveBezierParameter(x: Double, a: Double, b: Double, c: Double, d: Double,
                             epsilon: Double = ACValueSequence.baseEpsilon() / 8): Double
    {
        // Twenty halvings shrink the t interval to 1/2^20 of [0, 1], roughly 1e-6, which is the
        // precision reached when no early exit happens.
        val maxLoopCount = 20

        // Bezier曲线上的t[0, 1]的搜寻区间
        var s: Double = 0.0
        var e: Double = 1.0
        var t = 0.0

        var loopCount: Int = 0
        var fa: Double = a
        var fb: Double = b
        var fc: Double = c
        var fd: Double = d

        // This only works if a through d are non-decreasing in x; then the sub-curve's x range is
        // [fa, fd] and the bisection on center stays sound.
        while (loopCount < maxLoopCount)
        {
            // x落在区间任意一端的精度范围内时结束
            if (x < fa + epsilon)
            {
                t = s
                break
            }
            else if (fd - epsilon < x)
            {
                t = e
                break
            }

            // 在区间中央分割曲线
            val mid = (fb + fc) * 0.5
            fb = (fa + fb) * 0.5
            fc = (fd + fc) * 0.5

            val left = (fb + mid) * 0.5
            val right = (fc + mid) * 0.5

            val center = (left + right) * 0.5
            // Each branch keeps the half that holds x: the kept end point becomes center, and the
            // inner handle becomes left or right of the split.
            if (x < center)
            {
                e = (s + e) * 0.5
                fd = center
                fc = left
            }
            else
            {
                s = (s + e) * 0.5
                fa = center
                fb = right
            }

            loopCount++
        }

        // 在规定次数内没找到t的情况下
        if (loopCount == maxLoopCount)
        {
            // When both early exits fail, the middle of the last interval is the best estimate, so
            // the error is at most half its width.
            t = (s + e) * 0.5
        }

        return t
    }

    /**
     * 在[0, 1]的t处Bezier的值计算。
     *
     * @param p0 起点
     * @param p1 控制点(左)
     * @param p2 控制点(右)
     * @param p3 终点
     * @param t  Bezier曲线上的t [0, 1]
     *
     * @return 在Bezier曲线上t处的值
     */
    fun evaluateBezier(p0: Double, p1: Double, p2: Double, p3: Double, t: Double): Double
    {
        // De Casteljau算法
        val p0p1: Double = (p1 - p0) * t + p0
        // With t = 0.5 and points 0, 0, 1, 1 this gives 0, 0.5, 1, then 0.25, 0.75, and the result
        // is 0.5.
        val p1p2: Double = (p2 - p1) * t + p1
        val p2p3: Double = (p3 - p2) * t + p2
        val p0p2: Double = (p1p2 - p0p1) * t + p0p1
        val p1p3: Double = (p2p3 - p1p2) * t + p1p2

        return (p1p3 - p0p2) * t + p0p2
    }

    /**
     * 对Bezier曲线上与指定点的最近距离进行计算。
     *
     * @param bx0 1st控制点X [0 ,1]
     * @param by0 1st控制点Y [0, 1]
     * @param bx1 2nd控制点X [0, 1]
     * @param by1 2nd控制点Y [0, 1]
     * @param bx2 3rd控制点X [0, 1]
     * @param by2 3rd控制点Y [0, 1]
     * @param bx3 4th控制点X [0, 1]
     * @param by3 4th控制点Y [0, 1]
     * @param px 指定点X
     * @param py 指定点Y
     * @param iterLimit 反复限制
     *
     * @return 与Bezier曲线的最短距离。
     */
    fun closestApproachDistance(
        bx0: Double,
        by0: Double,
        bx1: Double,
        by1: Double,
        bx2: Double,
        by2: Double,
        bx3: Double,
        by3: Double,
        px: Double,
        py: Double,
        iterLimit: Int = 20): Double
    {
        var lo = 0.0
        var hi = 1.0
        // The start value 2^24 - 1 only matters when iterLimit is 0 or less; the loop does not run
        // and the result is its square root, about 4096.
        var distsq: Double = ((1 shl 24) - 1).toDouble()

        // The search halves [lo, hi] toward the nearer sample each round, so it assumes distance
        // has a single minimum in t and can settle on a local minimum.
        for (i in 0 until iterLimit)
        {
            // 在lo和hi之间的25%和75%处取样
            val t0: Double = (hi - lo) * 0.25 + lo
            val t1: Double = (hi - lo) * 0.75 + lo
            val x0: Double = BezierSolver.evaluateBezier(bx0, bx1, bx2, bx3, t0)
            val y0: Double = BezierSolver.evaluateBezier(by0, by1, by2, by3, t0)
            val x1: Double = BezierSolver.evaluateBezier(bx0, bx1, bx2, bx3, t1)
            val y1: Double = BezierSolver.evaluateBezier(by0, by1, by2, by3, t1)

            val distsq0: Double = (x0 - px) * (x0 - px) + (y0 - py) * (y0 - py)
            val distsq1: Double = (x1 - px) * (x1 - px) + (y1 - py) * (y1 - py)

            // 将距离较远的一侧区间缩小一半
            if (distsq0 < distsq1)
            {
                hi = (lo + hi) * 0.5
                distsq = distsq0
            }
            else
            {
                lo = (lo + hi) * 0.5
                distsq = distsq1
            }
        }

        // The value returned is the distance at the last chosen sample, not the minimum over all
        // samples taken.
        return Math.sqrt(distsq)
    }
}
