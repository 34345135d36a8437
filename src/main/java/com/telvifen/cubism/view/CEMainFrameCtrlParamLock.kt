/*
 * Button model whose selected state is read live from the global parameter lock setting, syncing
 * bit 0x02 of stateMask on each query.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.setting.AppSetting
import javax.swing.DefaultButtonModel

class CEMainFrameCtrlParamLock : DefaultButtonModel() {
    override fun isSelected(): Boolean {
        val z = AppSetting.param.isLocked()
        if (z)
            stateMask = stateMask or 0x02
        else
            stateMask = stateMask and 0x02.inv()

        return z
    }
}
