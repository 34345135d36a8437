/*
 * Steps physics once per call, using a clock scaled by the animation speed setting. Each call
 * reads the elapsed time in seconds and subtracts the previous system time kept in the view
 * context. It scales that difference, then stores both the running scaled time and the new system
 * time back into the context. Last, it steps the physics controller with the scaled delta, so
 * calls need to share one context to get per-frame deltas.
 */
package com.telvifen.cubism.view.pose

import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.PhysicsEvaluator
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.util.ResourceUtils

object PhysicsUpdater {
    fun update(set: CParameterSet, ctx: CEViewContext?, model: CModel) {
        val unscaledCurrentTime = (ResourceUtils.elapsedMillis() / 1000.0).toFloat()

        // モーション再生時間の算出
        val timeScale: Float = AppSetting.animation.animationSpeed * 0.01f
        val lastTime = ctx?.getOption("LAST_TIME_FLOAT_SEC", 0.0f)!! as Float
        val lastSystemTime = ctx?.getOption("LAST_SYSTEM_TIME_FLOAT_SEC", 0.0f)!! as Float
        // On the first call the stored system time defaults to 0, so the delta is the whole
        // elapsed reading; animationSpeed is a percentage, so 100 gives a scale of 1.0 and 50
        // halves both the stored time and the physics step.
        val deltaTimeSec: Float = unscaledCurrentTime - lastSystemTime

        // 再生速度の設定
        val time: Float = lastTime + timeScale * deltaTimeSec

        ctx?.setOption("LAST_TIME_FLOAT_SEC", time)
        ctx?.setOption("LAST_SYSTEM_TIME_FLOAT_SEC", unscaledCurrentTime)

        // 物理演算を適用
        CPhysicsController.update(
            physicsEvaluator = PhysicsEvaluator(),
            physicsSourceSet = model.source.physicsSettingsSourceSet,
            parameterSet = set,
            gravity = model.source.physicsSettingsSourceSet.gravity,
            wind = model.source.physicsSettingsSourceSet.wind,
            dt = timeScale * deltaTimeSec)
    }
}
