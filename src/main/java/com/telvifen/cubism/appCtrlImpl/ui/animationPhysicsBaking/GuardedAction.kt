/*
 * Runs the animation physics bake as a callback-driven task with an indeterminate progress bar. A
 * CancelException is swallowed without setting errorFlag, and any other Exception is printed and
 * sets it.
 */
package com.telvifen.cubism.appCtrlImpl.ui.animationPhysicsBaking

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.util.async.ActionCallback
import jp.lanlanex.framework.exception.CancelException
import kotlin.jvm.internal.Ref

internal class GuardedAction(
    private val appCtrl: CEAppCtrl,
    private val errorFlag: Ref.BooleanRef,
    private val resultFlag: Ref.BooleanRef,
) : (ActionCallback) -> Unit {
    override fun invoke(callback: ActionCallback) {
        try {
            callback.setIndeterminate(true)
            AnimationPhysicsBaking.bakeAnimation(appCtrl, callback)
        } catch (_: CancelException) {
            // Ignore cancellation.
        } catch (error: Exception) {
            error.printStackTrace()
            errorFlag.element = true
        } finally {
            // Runs on every exit, including cancellation and failure, so resultFlag records
            // whether the callback still reports running.
            resultFlag.element = callback.isRunning()
        }
    }
}
