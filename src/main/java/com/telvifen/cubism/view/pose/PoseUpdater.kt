package com.telvifen.cubism.view.pose

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.randomPose.CRandomPoseSetting
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.OptionHolder
import java.util.WeakHashMap
import kotlin.random.Random

/**
 * ランダムポーズ: moves the parameters of a model by themselves, for checking how the model moves.
 *
 * Every parameter the setting lets move ([CRandomPoseSetting.isEnabled]) glides from its value to
 * a random one within its range, then to the next ([ParameterValue]). Random A moves each
 * parameter on its own, slowly; random B moves them quickly; random poses move all of them
 * together from one whole pose to the next. The states are kept per view (or per viewer).
 */
object PoseUpdater {

    /** The glide of one parameter: from [from] to [to], starting at [start] (ms), taking [duration] (ms). */
    class ParameterValue(var from: Float, var to: Float, var start: Long, var duration: Long) {

        /**
         * A zero duration counts as done at once, so the glide is replaced on the next update.
         */
        fun isDone(time: Long): Boolean = time - start >= duration

        /** The value at [time], eased in and out. */
        fun valueAt(time: Long): Float {
            // Guards the division below; a zero or negative duration jumps straight to the target.
            if (duration <= 0) return to
            val t = ((time - start).toFloat() / duration).coerceIn(0f, 1f)
            // Smoothstep 3t² − 2t³, slow at both ends: t = 0.25 gives 0.15625, t = 0.5 gives 0.5.
            val eased = t * t * (3f - 2f * t)
            return from + (to - from) * eased
        }
    }

    private const val SLOW_MIN_MS = 1200L
    private const val SLOW_MAX_MS = 3000L
    private const val QUICK_MIN_MS = 250L
    private const val QUICK_MAX_MS = 800L
    private const val POSE_MS = 1500L

    /** The share of a parameter's range a random offset may take. */
    private const val OFFSET_RATIO = 0.3f

    /**
     * Weak keys: the glides of a view context or parameter set go away with it.
     */
    private val viewStates = WeakHashMap<Any, HashMap<CParameterGuid, ParameterValue>>()

    private fun statesOf(owner: Any) = viewStates.getOrPut(owner) { HashMap() }

    private fun now() = System.currentTimeMillis()

    /** ランダムA: each parameter glides slowly to random values of its own. */
    fun updateRandomA(parameters: CParameterSet, viewContext: CEViewContext, setting: CRandomPoseSetting?) =
        glide(parameters, statesOf(viewContext), setting, SLOW_MIN_MS, SLOW_MAX_MS)

    /** ランダムB: each parameter moves quickly to random values of its own. */
    fun updateRandomB(parameters: CParameterSet, viewContext: CEViewContext, setting: CRandomPoseSetting?) =
        glide(parameters, statesOf(viewContext), setting, QUICK_MIN_MS, QUICK_MAX_MS)

    /**
     * ランダムポーズ: all the parameters glide together from one random pose to the next; without
     * a [setting] the model's own setting decides which parameters move.
     */
    fun updateRandomPoses(model: CModel, parameters: CParameterSet, viewContext: CEViewContext, setting: CRandomPoseSetting?) {
        val use = setting ?: model.source.randomPoseSetting.current
        val states = statesOf(viewContext)
        val time = now()
        // Empty states give true, so the first call starts a pose for every enabled parameter. A
        // parameter first met mid-pose gets its own glide, and the next pose waits for it too.
        val newPose = states.values.all { it.isDone(time) }
        for (parameter in parameters) {
            if (use != null && !use.isEnabled(parameter.id)) continue
            val source = parameter.source
            val state = states[parameter.guid]
            if (state == null || newPose) {
                val from = state?.valueAt(time) ?: parameter.value
                states[parameter.guid] = ParameterValue(from, Random.nextFloat() * (source.maxValue - source.minValue) + source.minValue, time, POSE_MS)
            }
            // Never null here: the entry either existed or was set just above.
            parameter.value = states[parameter.guid]!!.valueAt(time)
        }
        parameters.setUpdated()
    }

    /** The viewer's random pose (its state kept with the parameter set). */
    fun applyRandomPose(parameters: CParameterSet, zoom: Float, setting: CRandomPoseSetting?) =
        glide(parameters, statesOf(parameters), setting, SLOW_MIN_MS, SLOW_MAX_MS)

    /**
     * The viewer's random pose offsets: each parameter swings around the value it has (its value
     * before the offset), by up to a share of its range; the glides are kept in [values].
     */
    fun applyRandomPoseOffset(parameters: CParameterSet, zoom: Float, values: HashMap<CParameterGuid, ParameterValue>, setting: CRandomPoseSetting?) {
        val time = now()
        for (parameter in parameters) {
            if (setting != null && !setting.isEnabled(parameter.id)) continue
            val source = parameter.source
            val range = (source.maxValue - source.minValue) * OFFSET_RATIO
            var state = values[parameter.guid]
            if (state == null || state.isDone(time)) {
                // Offsets chain from the last target, starting at 0 so the first swing begins at
                // the parameter's own value.
                val from = state?.to ?: 0f
                state = ParameterValue(from, (Random.nextFloat() * 2f - 1f) * range, time, randomDuration(SLOW_MIN_MS, SLOW_MAX_MS))
                values[parameter.guid] = state
            }
            // Added to the current value, so parameter.value must hold its base value on each
            // call, or the offsets pile up. For a range of −30..30 the swing reaches ±18.
            parameter.value = (parameter.value + state.valueAt(time)).coerceIn(source.minValue, source.maxValue)
        }
        parameters.setUpdated()
    }

    /**
     * The viewer's option pose: the queue holds pose values by parameter id; the parameters of
     * [model] it names take them.
     */
    fun applyOptionPose(model: CModel?, parameters: CParameterSet, queue: OptionHolder, zoom: Float?) {
        for (parameter in parameters) {
            val value = queue.lookup(parameter.id) as? Number ?: continue
            val source = parameter.source
            parameter.value = value.toFloat().coerceIn(source.minValue, source.maxValue)
        }
        parameters.setUpdated()
    }

    private fun glide(parameters: CParameterSet, states: HashMap<CParameterGuid, ParameterValue>, setting: CRandomPoseSetting?, minMs: Long, maxMs: Long) {
        val time = now()
        for (parameter in parameters) {
            if (setting != null && !setting.isEnabled(parameter.id)) continue
            val source = parameter.source
            var state = states[parameter.guid]
            if (state == null || state.isDone(time)) {
                // A new glide starts from the previous target, where the finished one stopped, so
                // the motion has no jump.
                val from = state?.to ?: parameter.value
                state = ParameterValue(from, Random.nextFloat() * (source.maxValue - source.minValue) + source.minValue, time, randomDuration(minMs, maxMs))
                states[parameter.guid] = state
            }
            parameter.value = state.valueAt(time)
        }
        parameters.setUpdated()
    }

    /**
     * nextLong's bound is exclusive, so +1 makes maxMs reachable: 1200..3000 for the slow glide.
     * Needs maxMs >= minMs or nextLong throws.
     */
    private fun randomDuration(minMs: Long, maxMs: Long) = minMs + Random.nextLong(maxMs - minMs + 1)
}
