/*
 * Saves a check item's selected state under a config key on each action; no other setting changes
 * and no repaint is requested.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.util.UUConfig

class ConfigSaveOnSelect(
    private val key: String,
    private val item: CCheckMenuItem
) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {


        UUConfig.set(key, item.isSelected())


    }
}
