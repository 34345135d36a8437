/*
 * Exposes the extended interpolation calculation as a no-argument function; each call runs
 * ExtendedInterpolationActions.interpolate on the controller's completePack as read at that
 * moment.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.ExtendedInterpolationActions

/**
 * 補間計算の処理
 *
 * @param appCtrl アプリケーションコントローラー
 */
internal class InterpolationAction(
    private val appCtrl: CEAppCtrl
) : () -> Unit {

    /**
     * 補間計算
     */
    override fun invoke() {
        applyInterpolation()
    }

    fun applyInterpolation() {
        ExtendedInterpolationActions.interpolate(appCtrl.completePack)
    }
}
