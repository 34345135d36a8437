package com.telvifen.cubism.appCtrlImpl.ui.motionSync.generator.lipSync

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.MotionSyncAudioPlayer
import com.telvifen.cubism.doc.model.EffectParameterType
import com.telvifen.cubism.doc.model.id.StandardParameterIds2
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.view.context.CEViewContext_ModelingView

/**
 * リップシンクのモーション生成: opens the mouth of the model as loud as the sound being played.
 * The parameters moved are the model's lip-sync group, else the standard mouth-open parameter.
 */
object LipSyncMotionGenerator {
    /** How much the loudness is raised: speech at an RMS of 0.2 opens the mouth fully. */
    private const val GAIN = 5f

    fun generate(paramSet: CParameterSet, view: CEViewContext_ModelingView, player: MotionSyncAudioPlayer) {
        // With GAIN 5, a level of 0.1 opens the mouth halfway. Levels of 0.2 and above are clamped
        // to fully open.
        val open = (player.level() * GAIN).coerceIn(0f, 1f)
        val guids = view.model.source.modelInfo.effectParameterGroups.getParameterGroup(EffectParameterType.LIPSYNC)
        // Group ids with no parameter in the set are dropped. If neither the group nor the
        // standard parameter is found, nothing moves.
        val params = if (guids.isNotEmpty()) guids.mapNotNull { paramSet[it] } else listOfNotNull(paramSet[StandardParameterIds2.mouthOpenY])
        for (p in params) {
            // Maps 0..1 onto each parameter's own range: min -1, max 1 and open 0.5 give 0.
            p.value = p.source.minValue + (p.source.maxValue - p.source.minValue) * open
        }
    }
}
