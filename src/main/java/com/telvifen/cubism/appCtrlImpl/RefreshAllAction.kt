/*
 * Lets a UI event handler trigger AppCtrlCommands.refreshAll; the event argument plays no part in
 * the refresh.
 */
package com.telvifen.cubism.appCtrlImpl

import jp.lanlanex.ui.event.UiEvent

/**
 * AppCtrlCommands#refreshAllを呼び出すだけのクロージャ
 */
internal object RefreshAllAction : (UiEvent) -> Unit {
    /**
     * AppCtrlCommands#refreshAll()を実行
     * @param event UIイベント
     */
    override fun invoke(event: UiEvent) {
        refresh(event)
    }

    fun refresh(event: UiEvent) {
        AppCtrlCommands.refreshAll()
    }

}
