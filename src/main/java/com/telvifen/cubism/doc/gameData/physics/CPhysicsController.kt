package com.telvifen.cubism.doc.gameData.physics

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.ParamEditState
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPhysicsSettingsGuid
import com.telvifen.util.log.AppLogger
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Runs the physics settings of a model: for every enabled setting, in the order of the set, it
 * reads the inputs from the parameters, moves the vertex chain with an [IPhysicsEvaluator] and
 * writes the outputs back to the parameters. A setting thus sees in its inputs the outputs of the
 * settings before it.
 *
 * The moving state of the chains is kept per parameter set (one per model instance), so the
 * viewer, the editor view and a bake each swing their own chains.
 */
object CPhysicsController {
    val instance get() = this

    /** What an input drives or an output reads. */
    enum class CPhysicsSourceType {
        /** The x translation of the root (input) / the sideways offset of a vertex (output). */
        SRC_TO_X,

        /** The y translation of the root (input) / the vertical offset of a vertex (output). */
        SRC_TO_Y,

        /** The angle of the chain (input) / the angle of a segment (output). */
        SRC_TO_G_ANGLE
    }

    /** Weight of an input or output at full strength; the weights of the inputs of one type add up to at most this. */
    private const val MAX_WEIGHT = 100f
    /**
     * With MAX_WEIGHT, this bounds the weight of every input and output.
     */
    private const val MIN_WEIGHT = 0f

    /** The id of a new setting is this prefix followed by a number. */
    private const val SETTING_ID_PREFIX = "PhysicsSetting"

    /**
     * About 57.3. Dividing degrees by it gives radians.
     */
    private const val DEGREES_PER_RADIAN = (180.0 / PI).toFloat()

    /** Chain states per parameter set, per setting. */
    private val chainStates = WeakHashMap<CParameterSet, HashMap<CPhysicsSettingsGuid, IPhysicsEvaluator.ChainState>>()

    /**
     * These accessors all return MAX_WEIGHT, so changing it moves every weight limit at once.
     */
    fun getMaxWeight(): Float = MAX_WEIGHT

    fun getMinWeight(): Float = MIN_WEIGHT

    fun maxWeight(): Float = MAX_WEIGHT

    fun maxTotalWeight(): Float = MAX_WEIGHT

    fun maxValue(): Float = MAX_WEIGHT

    /**
     * All three return the same prefix.
     */
    fun settingIdPrefix(): String = SETTING_ID_PREFIX

    fun idPrefix(): String = SETTING_ID_PREFIX

    fun defaultIdPrefix(): String = SETTING_ID_PREFIX

    /**
     * One frame of physics in a view: does nothing while physics is switched off
     * ([PhysicsSettings]), otherwise as [simulate], with the output values by parameter guid.
     *
     * @param onFrame called with the guid of an output whose out-of-range record has grown
     * @param isLipSyncEnabled lip sync writes its parameters after this step (through the caller's
     *  own callbacks), so the step runs the same either way
     * @param extraParameterValues receives the value written for every output parameter
     * @param motionState parameters the user holds at a value there are left alone
     */
    fun update(
        physicsEvaluator: IPhysicsEvaluator,
        physicsSourceSet: CPhysicsSettingsSourceSet,
        parameterSet: CParameterSet,
        gravity: GVector2,
        wind: GVector2,
        dt: Float,
        onFrame: (Any?) -> Unit = {},
        isLipSyncEnabled: Boolean = false,
        extraParameterValues: MutableMap<CParameterGuid, Float>? = null,
        motionState: ParamEditState? = null
    ) {
        // While physics is off, parameters and chain states stay untouched. Chains then continue
        // from their stored positions when it is switched back on.
        if (!PhysicsSettings.isEnabled()) return
        // isLipSyncEnabled is not passed on. Values here are keyed by parameter guid; simulate
        // keys them by id.
        run(physicsEvaluator, physicsSourceSet, parameterSet, gravity, wind, dt, onFrame, motionState) { parameter, value ->
            extraParameterValues?.put(parameter.guid, value)
        }
    }

    /**
     * Advances all enabled settings of [physicsSourceSet] by [dt] seconds on the parameters of
     * [parameterSet] and writes the outputs to them.
     *
     * @param onOutputLimit called with the guid of an output whose out-of-range record has grown
     * @param isLipSyncEnabled see [update]
     * @param outputValues receives the value written for every output parameter, by parameter id
     * @param motionState parameters the user holds at a value there are left alone
     */
    fun simulate(
        physicsEvaluator: IPhysicsEvaluator,
        physicsSourceSet: CPhysicsSettingsSourceSet,
        parameterSet: CParameterSet,
        gravity: GVector2,
        wind: GVector2,
        dt: Float,
        onOutputLimit: (Any?) -> Unit = {},
        isLipSyncEnabled: Boolean = false,
        outputValues: MutableMap<CParameterId, Float>? = null,
        motionState: ParamEditState? = null
    ) {
        // Unlike update, this runs even when physics is switched off.
        run(physicsEvaluator, physicsSourceSet, parameterSet, gravity, wind, dt, onOutputLimit, motionState) { parameter, value ->
            outputValues?.put(parameter.id, value)
        }
    }

    private fun run(
        evaluator: IPhysicsEvaluator,
        sourceSet: CPhysicsSettingsSourceSet,
        parameterSet: CParameterSet,
        gravity: GVector2,
        wind: GVector2,
        dt: Float,
        onOutputLimit: (Any?) -> Unit,
        motionState: ParamEditState?,
        written: (CParameter, Float) -> Unit
    ) {
        // An input or output whose parameter guid is not in this set is skipped.
        val parameters = HashMap<CParameterGuid, CParameter>()
        for (parameter in parameterSet.parameters) parameters[parameter.guid] = parameter

        for (source in sourceSet.sources) {
            // A chain needs a root and at least one more vertex. A disabled setting keeps its
            // stored state untouched.
            if (!source.enable || source.vertices.size < 2) continue

            val state = chainState(parameterSet, source)

            // Inputs: the root translation and the angle of the chain
            val root = GVector2()
            var angle = 0f
            // Weight is a share of MAX_WEIGHT. For example, weight 50, normalised value 10 and
            // scale 1 add 10 × 1 × 0.5 = 5 to the root x.
            for (input in source.inputs) {
                val parameter = parameters[input.source ?: continue] ?: continue
                // Reverse flips the sign of this input's contribution only.
                val sign = if (input.isReverse) -1f else 1f
                val share = sign * input.weight / MAX_WEIGHT
                when (input.type) {
                    CPhysicsSourceType.SRC_TO_X ->
                        root.x += normalizedPosition(source, parameter) * input.translationScale.x * share
                    CPhysicsSourceType.SRC_TO_Y ->
                        root.y += normalizedPosition(source, parameter) * input.translationScale.y * share
                    CPhysicsSourceType.SRC_TO_G_ANGLE ->
                        angle += normalizedAngle(source, parameter) * input.angleScale * share
                }
            }

            // The angle is summed in degrees and turned into radians only here, so 90 degrees
            // arrives as about 1.571.
            evaluator.step(source, state, root, angle / DEGREES_PER_RADIAN, gravity, wind, dt)

            // Outputs
            val rest = DefaultPhysicsCalculation.downOf(gravity)
            for (output in source.outputs) {
                val k = output.vertexIndex
                // Vertex 0 is the root and ends no segment; indexes beyond the chain are skipped.
                if (k < 1 || k >= state.positions.size) continue
                val parameter = parameters[output.destination ?: continue] ?: continue
                // A parameter held in motionState keeps its value and is not passed to written.
                if (motionState?.getValue(parameter.id) != null) continue

                val positions = state.positions
                // reference is a unit direction. For k = 1 it is the rest direction; otherwise it
                // is the previous segment, normalised.
                val reference = if (k == 1) rest else (positions[k - 1] - positions[k - 2]).normalize_new()
                // x and y outputs take the offset from the point at the vertex's radius along
                // reference. A segment (0, 5) with reference (0, 1) and radius 5 gives 0.
                val segment = positions[k] - positions[k - 1]
                val raw = when (output.type) {
                    CPhysicsSourceType.SRC_TO_X ->
                        (segment - reference * source.vertices[k].radius).x * output.translationScale.x
                    CPhysicsSourceType.SRC_TO_Y ->
                        (segment - reference * source.vertices[k].radius).y * output.translationScale.y
                    CPhysicsSourceType.SRC_TO_G_ANGLE ->
                        atan2(reference.crossProduct(segment), reference.dotProduct(segment)) * DEGREES_PER_RADIAN * output.angleScale
                }
                // Reverse is applied before writing, so the out-of-range records see the flipped
                // value.
                val value = writeOutput(output, parameter, if (output.isReverse) -raw else raw, onOutputLimit)
                written(parameter, value)

                // Logs every output of every setting on each step while the debug option is on.
                if (PhysicsDebugOption.isEnabled()) {
                    AppLogger.info("physics ${source.name} output ${parameter.id} = $value (raw $raw)")
                }
            }
        }
    }

    /**
     * Writes [raw] (an offset from the parameter's default) to [parameter], blended by the
     * output's weight with the value the parameter has and kept in the parameter's range; a raw
     * value beyond the range is recorded on the output.
     */
    private fun writeOutput(output: CPhysicsOutput, parameter: CParameter, raw: Float, onOutputLimit: (Any?) -> Unit): Float {
        val min = parameter.source.minValue
        val max = parameter.source.maxValue
        // The default is clamped into the range first, so a default lying outside it cannot shift
        // the offsets.
        val default = parameter.source.defaultValue.coerceIn(min, max)
        val target = default + raw

        // Overshoot is a multiple of the room on that side: default 0, max 10 and target 15 record
        // 1.5. Requiring room on that side also keeps the division away from zero.
        if (target > max && max > default) {
            val over = (target - default) / (max - default)
            // Only a larger overshoot than the one recorded is stored, so onOutputLimit fires when
            // the record grows, not on every frame.
            if (over > output.valueExceededMaximum) {
                output.valueExceededMaximum = over
                onOutputLimit(output.guid)
            }
        } else if (target < min && min < default) {
            val over = (default - target) / (default - min)
            if (over > output.valueBelowMinimum) {
                output.valueBelowMinimum = over
                onOutputLimit(output.guid)
            }
        }

        // Weight blends the current value toward the target. Weight 25, value 4 and target 8 give
        // 4 × 0.75 + 8 × 0.25 = 5, and weight 100 writes the target outright.
        val share = (output.weight / MAX_WEIGHT).coerceIn(0f, 1f)
        // Clamped after blending, so the parameter stays in range while the record above still
        // measures the unclamped target.
        val value = (parameter.value * (1f - share) + target * share).coerceIn(min, max)
        parameter.value = value
        return value
    }

    /** The chain state of [source] in [parameterSet]; a new one after the setting has changed. */
    private fun chainState(parameterSet: CParameterSet, source: CPhysicsSettingsSource): IPhysicsEvaluator.ChainState =
        synchronized(chainStates) {
            // Weak keys let the chains of a parameter set that is no longer referenced be dropped
            // with it.
            val states = chainStates.getOrPut(parameterSet) { HashMap() }
            val state = states[source.guid]
            // A new revision or vertex count discards the stored state, so an edited setting
            // starts from a fresh chain.
            if (state != null && state.revision == source.revision && state.positions.size == source.vertices.size) {
                state
            } else {
                IPhysicsEvaluator.ChainState(source.revision, source.vertices.size).also { states[source.guid] = it }
            }
        }

    private fun normalizedPosition(source: CPhysicsSettingsSource, parameter: CParameter): Float =
        normalize(
            parameter,
            source.normalizedPositionValueMin.toFloat(),
            source.normalizedPositionDefaultValue.toFloat(),
            source.normalizedPositionValueMax.toFloat()
        )

    private fun normalizedAngle(source: CPhysicsSettingsSource, parameter: CParameter): Float =
        normalize(
            parameter,
            source.normalizedAngleValueMin.toFloat(),
            source.normalizedAngleDefaultValue.toFloat(),
            source.normalizedAngleValueMax.toFloat()
        )

    /**
     * Maps the value of [parameter] into [min]..[max] of the setting, piecewise: the parameter's
     * default goes to [default], its minimum to [min] and its maximum to [max].
     */
    private fun normalize(parameter: CParameter, min: Float, default: Float, max: Float): Float {
        val pMin = parameter.source.minValue
        val pMax = parameter.source.maxValue
        val pDefault = parameter.source.defaultValue.coerceIn(pMin, pMax)
        val v = parameter.value.coerceIn(pMin, pMax)
        return when {
            // Each side of the default is mapped linearly on its own, so uneven ranges still send
            // default to default. Parameter -30..30 with default 0 at 15, into a setting of
            // -10..10, gives 5.
            v > pDefault && abs(pMax - pDefault) > 0f -> default + (v - pDefault) / (pMax - pDefault) * (max - default)
            // A side of zero width maps to the default instead of dividing by zero. The value is
            // clamped first, so nothing is extrapolated.
            v < pDefault && abs(pDefault - pMin) > 0f -> default - (pDefault - v) / (pDefault - pMin) * (default - min)
            else -> default
        }
    }
}
