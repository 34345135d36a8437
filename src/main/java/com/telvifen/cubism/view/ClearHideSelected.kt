/*
 * Switches the shared canvas setting's hide-selected state off when called.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.guiEntity.GButtonEntity

object ClearHideSelected {
    fun clearHideSelected(panel:GButtonEntity){
        AppSetting.canvas.hideSelectedState = false
    }
}
