package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.DefaultPhysicsCalculation
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerEventListener
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGuid
import com.telvifen.util.ResourceUtils

/**
 * Advances the viewer's physics simulation on each event and then notifies the registered callbacks.
 */
class PhysicsUpdater : ViewerEventListener {
    private var phase = 0f
    private var lastTime = 0f
    private var hasLastTime = false

    /** Handed to the physics controller on every update. */
    var onFrame: (Any?) -> Unit = {}

    private val preStepCallbacks = CArrayList<(Any?) -> Unit>()
    private val postStepCallbacks = CArrayList<(Any?) -> Unit>()

    fun addPreStepCallback(function: (Any?) -> Unit) {
        preStepCallbacks.add(function)
    }

    fun addPostStepCallback(function: (Any?) -> Unit) {
        postStepCallbacks.add(function)
    }

    /** [f] is called with the guid of an output whose out-of-range record grew. */
    fun setOnOutputUpdated(f: (Any?) -> Unit) {
        onFrame = f
    }

    /** [f] is called after each step with the clock of the simulation, in seconds. */
    fun setOnTimerUpdated(f: (Any?) -> Unit) = addPreStepCallback(f)

    /**
     * [f] is called after each step with the values written to the output parameters, a
     * HashMap from parameter id to value.
     */
    fun setOnParametersUpdated(f: (Any?) -> Unit) {
        addPostStepCallback { values ->
            val byGuid = values as? Map<*, *> ?: return@addPostStepCallback
            val byId = HashMap<CParameterId, Float>()
            val parameters = lastParameters
            for ((guid, value) in byGuid) {
                val id = (guid as? CParameterGuid)?.let { parameters?.get(it)?.id } ?: continue
                byId[id] = value as? Float ?: continue
            }
            f(byId)
        }
    }

    /** The parameters of the last step, for turning guids into ids. */
    private var lastParameters: CParameterSet? = null

    /**
     * Does nothing while physics is disabled, except forgetting lastTime, so the time spent
     * disabled is not counted in the next step.
     */
    override fun handleEvent(viewerData: ViewerData) {
        if (!viewerData.isPhysicsEnabled()) {
            hasLastTime = false
            return
        }

        // The zoom value, when present, is used as the clock in seconds; otherwise wall time is
        // used, e.g. 2500 ms gives 2.5.
        val currentTime = viewerData.zoom?.toFloat() ?: (ResourceUtils.elapsedMillis() / 1000f)
        // The setting is a percentage: 100 gives a factor of 1.0, 50 gives 0.5.
        val speed = AppSetting.animation.animationSpeed * 0.01f
        // On the first call, and the first call after physics was disabled, the delta is 0.
        val deltaTimeSeconds = if (hasLastTime) (currentTime - lastTime) else 0f
        phase += speed * deltaTimeSeconds
        lastTime = currentTime
        hasLastTime = true

        // With no parameter set, timing state has already advanced but no step runs and no
        // callbacks fire.
        val parameterSet = viewerData.renderer.model.parameterSet ?: return
        lastParameters = parameterSet

        // Filled by the controller with extra parameter values and handed to the post-step
        // callbacks.
        val extraParameterValues = HashMap<CParameterGuid, Float>()
        CPhysicsController.update(
            DefaultPhysicsCalculation(),
            viewerData.modelSource.physicsSettingsSourceSet,
            parameterSet,
            viewerData.modelSource.physicsSettingsSourceSet.gravity,
            viewerData.modelSource.physicsSettingsSourceSet.wind,
            speed * deltaTimeSeconds,
            onFrame,
            viewerData.isLipSyncEnabled(),
            extraParameterValues,
            viewerData.motionState
        )

        // Both lists run after the controller update: the pre-step callbacks receive the clock in
        // seconds, the post-step callbacks the values written to the output parameters.
        preStepCallbacks.forEach { it(currentTime) }
        postStepCallbacks.forEach { it(extraParameterValues) }
    }
}
