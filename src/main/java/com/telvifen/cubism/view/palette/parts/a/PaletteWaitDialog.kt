/*
 * An OK/Cancel dialog whose cancel behaviour depends on a shared boolean reference that is read on
 * each cancel attempt.
 */
package com.telvifen.cubism.view.palette.parts.a

import com.telvifen.cubism.view.palette.TableEditHelper
import com.telvifen.ui.window.OkCancelDialog
import kotlin.jvm.internal.Ref

/**
 * @param flag falseならキャンセル時にそのまま閉じる
 */
class PaletteWaitDialog internal constructor(private val flag: Ref.BooleanRef, message: String): OkCancelDialog(message) {

    override fun canCancel(): Boolean {
        return if (!this.flag.element) {
            this.dispose()
            true
        } else {
            // IDチェック状態を切り替える.
            PartIdUtil.setChecking(!PartIdUtil.isChecking())
            // After the toggle, cancel succeeds only if checking is now off and the table feature
            // is enabled; turning checking on keeps the dialog open.
            if (!PartIdUtil.isChecking()) {
                return TableEditHelper.instance.isFeatureEnabled()
            }
            false
        }
    }
}
