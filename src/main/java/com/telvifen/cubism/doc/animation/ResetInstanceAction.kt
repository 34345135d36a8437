/*
 * Action listener that, on any action event, calls resetInstance_testImpl on the scene instance
 * supplied at construction.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.ui.event.ActionEventWrapper

/**
 * 自身のインスタンスについてリフレッシュ処理を行う
 */
internal class ResetInstanceAction(private val instance: CSceneInstance) : (ActionEventWrapper) -> Unit {
    override fun invoke(p1: ActionEventWrapper) {
        OnEvent(p1)
    }

    private fun OnEvent(e: ActionEventWrapper) {
        instance.resetInstance_testImpl()
    }
}
