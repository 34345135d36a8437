/*
 * Builds a piecewise cubic Hermite curve through added nodes and evaluates it one segment at a
 * time. addNode appends nodes and records chord lengths. buildClosed or buildOpen then seeds
 * tangent velocities, refines them over three relaxation passes and turns each pair of
 * neighbouring nodes into a BezierSegment, whose coefficients come from basisMatrix. buildClosed
 * gives the two end nodes their own end tangents, while buildOpen treats the nodes as a loop and
 * reads neighbours before index 0 and after the last index. evaluateClamped uses the open flag to
 * decide which segment is the last one.
 */
package com.telvifen.graphics.curve

import com.telvifen.graphics3d.type.GVector2

class SplineCurve {
    /**
     * Stays null until setOpen or setControlPoints runs. evaluateClamped unwraps it with !!, so
     * evaluating earlier throws NullPointerException, which the catch block does not handle.
     */
    private var open: Boolean? = null
    private var totalLength = 0f
    private val nodes = CyclicList(ArrayList<SplineNode>())
    // Cubic Hermite basis matrix
    private val basisMatrix = arrayOf(
        floatArrayOf(2f, -2f, 1f, 1f),
        floatArrayOf(-3f, 3f, -2f, -1f),
        floatArrayOf(0f, 0f, 1f, 0f),
        floatArrayOf(1f, 0f, 0f, 0f)
    )
    private val segments = mutableListOf<BezierSegment>()

    fun setOpen(open: Boolean?) {
        this.open = open
    }

    protected fun getBasisMatrix(): Array<FloatArray> = basisMatrix

    fun getNodeCount() = nodes.size

    fun addNode(vector: GVector2) {
        if (nodes.size == 0) {
            totalLength = 0f
        } else {
            // A node's distance is the chord length to the node after it, so it is written on the
            // previous node when the next one arrives. Adding (0,0) and then (3,4) gives the first
            // node distance 5 and totalLength 5.
            nodes[nodes.size - 1].distance = nodes[nodes.size - 1].position.minus(vector).length()
            totalLength += nodes[nodes.size - 1].distance
        }
        nodes.add(
            SplineNode(
                vector,
                GVector2(0f, 0f),
                0f
            )
        )
    }

    /**
     * End tangent built from the chord to node i+1 and that node's velocity. With p=(0,0),
     * next=(3,4), distance 5 and zero next velocity, it returns ((9,12)/5)*0.5 = (0.9,1.2). With a
     * zero distance, the result is only minus half the neighbour's velocity.
     */
    fun computeForwardTangent(i: Int): GVector2 {
        var vector = GVector2(0f, 0f)
        val c1 = nodes[i].distance
        if (c1 > 0f) {
            vector = nodes[i + 1].position.minus(nodes[i].position)
                .times(3f)
                .div(c1)
        }
        return vector.minus(nodes[i + 1].velocity)
            .times(0.5f)
    }

    /**
     * Mirror of computeForwardTangent, using the chord from node i-1 and the velocity of node i-1.
     */
    fun computeBackwardTangent(i: Int): GVector2 {
        var vector = GVector2(0f, 0f)
        val c1 = nodes[i - 1].distance
        if (c1 > 0f) {
            vector = nodes[i].position.minus(nodes[i - 1].position)
                .times(3f)
                .div(c1)
        }
        return vector.minus(nodes[i - 1].velocity)
            .times(0.5f)
    }

    fun relaxVelocities() {
        var previousVelocity: GVector2

        var vector: GVector2 = GVector2(0f, 0f)
        previousVelocity = computeForwardTangent(0)
        //range from 1 until size -　1
        val i = nodes.size - 1
        // Each inner node averages its forward and backward tangents, each weighted by the length
        // of the opposite neighbouring chord.
        for (i1 in 1 until i) {
            val f1 = nodes[i1 - 1].distance + nodes[i1].distance
            // When both neighbouring chords are zero, vector keeps the value computed for the
            // previous node.
            if (f1 > 0f) {
                val vector1 =
                    computeForwardTangent(i1).times(nodes[i1 - 1].distance)
                        .plus(computeBackwardTangent(i1).times(nodes[i1].distance))
                        .div(f1)
                vector = vector1
            }
            // The write lags one node behind, so the tangents of node i1 still read the velocity
            // node i1-1 had after the last pass.
            nodes[i1 - 1].velocity = previousVelocity
            previousVelocity = vector
        }
        nodes[nodes.size - 1].velocity =
            computeBackwardTangent(nodes.size - 1)
        // Needs at least two nodes, which buildClosed guarantees before calling.
        nodes[nodes.size - 2].velocity = previousVelocity
    }

    fun relaxVelocitiesLooped() {
        var previousVelocity: GVector2? = null
        var firstVelocity: GVector2? = null
        val size = nodes.size
        for (i in 0 until size) {
            val vector1 = computeBackwardTangent(i).times(nodes[i].distance)
                .plus(computeForwardTangent(i).times(nodes[i - 1].distance))
                .div(nodes[i - 1].distance + nodes[i].distance)
            // Node 0's result is held back until the end, and node 1 is written on the next step.
            // Because every write lags, each tangent reads velocities from the previous pass.
            when (i) {
                0 -> {
                    firstVelocity = vector1
                }
                1 -> {
                }

                else -> {
                    nodes[i - 1].velocity = previousVelocity!!
                }
            }
            previousVelocity = vector1
        }
        nodes[0].velocity = firstVelocity!!
        nodes[nodes.size - 1].velocity = previousVelocity!!
    }

    fun buildClosed() {
        // With one node or none there is no segment to build.
        if (nodes.size <= 1) return
        smoothOpenVelocities()
        repeat(3) {
            relaxVelocities()
        }
        //get range from 0 until node.size-1
        for (i in 0 until nodes.size - 1) {
            // Stored velocities are per unit of chord length. Multiplying them by the segment's
            // distance scales them to the segment's 0..1 parameter.
            segments.add(
                BezierSegment(
                    nodes[i].position,
                    nodes[i].velocity.times(nodes[i].distance),
                    nodes[i + 1].position,
                    nodes[i + 1].velocity.times(nodes[i].distance),
                    0f
                )
            )
        }
    }


    fun buildOpen() {
        nodes[nodes.size - 1].distance =
            nodes[nodes.size - 1]
                .position
                .minus(nodes[nodes.size].position)
                .length()
        smoothClosedVelocities()
        repeat(3) {
            relaxVelocitiesLooped()
        }
        //range 0 until node.size
        for (i in 0 until nodes.size) {
            segments.add(
                BezierSegment(
                    nodes[i].position,
                    nodes[i].velocity.times(nodes[i].distance),
                    nodes[i + 1].position,
                    nodes[i + 1].velocity.times(nodes[i].distance),
                    0f
                )
            )
        }
    }

    fun smoothOpenVelocities() {
        // Seeds each inner node with p[i+1]-p[i-1], because subtracting (p[i-1]-p[i]) cancels
        // p[i]. The seed is then passed to normalize().
        for (i in 1 until nodes.size - 1) {
            nodes[i].velocity = nodes[i + 1]
                .position
                .minus(nodes[i].position)
                .minus(
                    nodes[i - 1]
                        .position
                        .minus(nodes[i].position)
                )
            nodes[i]
                .velocity
                .normalize()
        }
        nodes[0].velocity = computeForwardTangent(0)
        nodes[nodes.size - 1].velocity = computeBackwardTangent(nodes.size - 1)
    }

    fun smoothClosedVelocities() {
        val size = nodes.size
        for (i in 0 until size) {
            // Uses the same chord seed as smoothOpenVelocities, but for every node including both
            // ends, so nodes must resolve indices -1 and size.
            nodes[i].velocity = nodes[i + 1]
                .position
                .minus(nodes[i].position)
                .minus(nodes[i - 1].position.minus(nodes[i].position))
            nodes[i]
                .velocity
                .normalize()
        }
    }

    fun evaluateSegment(i: Int, f1: Float): GVector2 {
        return segments[i].evaluateAt(f1)
    }

    fun setControlPoints(points: List<CurvePoint>, open: Boolean, rotation: List<Boolean>?) {
        this.open = open
        for (point in points) {
            addNode(GVector2(point.point.x, point.point.y))
        }
        if (open) {
            buildClosed()
        } else {
            buildOpen()
        }
    }

    fun evaluateClamped(i: Int, f1: Float): GVector2? {
        try {
            // With open true the last valid segment is size-2, otherwise it is size-1. Larger
            // indices return that segment's end point at t=1.
            if (open!! && i > nodes.size - 2) {
                return evaluateSegment(nodes.size - 2, 1f)
            }
            if (!open!! && i > nodes.size - 1) {
                return evaluateSegment(nodes.size - 1, 1f)
            }
            val vector = evaluateSegment(i, f1)
            return GVector2(vector.x, vector.y)
        } catch (e1: IndexOutOfBoundsException) {
            if (open!!) {
                println("Open Curve range must be 0 until node.size-1")
                val s = "node size = " + nodes.size + ", pointNo = " + i + ", time = " + f1
                println(s)
                e1.printStackTrace()
                return evaluateSegment(nodes.size - 2, 1f)
            } else {
                println("Closed Curve range must be 0 until node.size")
                e1.printStackTrace()
                return evaluateSegment(nodes.size - 1, 1f)
            }
        }
    }


    protected data class SplineNode(val position: GVector2, var velocity: GVector2, var distance: Float) {
        override fun toString(): String =
            "SplineData(position=$position, velocity=$velocity, distance=$distance)"
    }

    protected inner class BezierSegment(
        startPosition: GVector2,
        startVelocity: GVector2,
        endPosition: GVector2,
        endVelocity: GVector2,
        distance: Float
    ) {
        /**
         * Ordered to match the columns of basisMatrix: both positions first, then both velocities.
         */
        private val controlPoints = arrayOf(startPosition, endPosition, startVelocity, endVelocity)
        /**
         * Computes coefficients = basisMatrix × controlPoints, giving one cubic per axis. Row 3 is
         * [1,0,0,0], so the constant term is startPosition.
         */
        private val coefficients =
            Array(4) { i ->
                FloatArray(2) { j ->
                    var sum = 0f
                    for (k in 0 until 4) {
                        val component = if (j == 0) controlPoints[k].x else controlPoints[k].y
                        sum += basisMatrix[i][k] * component
                    }
                    sum
                }
            }

        fun evaluateAt(t: Float): GVector2 {
            // At t=0 only the constant row remains, which gives startPosition. At t=1 the basis
            // rows sum per column to 0,1,0,0, which gives endPosition.
            val powers = floatArrayOf(t * t * t, t * t, t, 1f)
            val values = FloatArray(2)

            for (j in 0 until 2) {
                var sum = 0f
                for (i in 0 until 4) {
                    sum += powers[i] * coefficients[i][j]
                }
                values[j] = sum
            }

            return GVector2(values[0], values[1])
        }
    }
}
