/*
 * Callable action that sets the owner's pin state, arms it to skip one event, and revalidates;
 * invoke simply runs update.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.ui

/**
 * BookmarkPanelWindowのピンどめ状態をセットする
 */
internal class SetVisibleAction(private val owner: BookmarkPanelWindow, private val visible: Boolean) : () -> Unit {
    /**
     * ピンどめ状態をセットし、表示を更新する
     */
    fun update() {
        owner.isPinned = visible
        owner.isArmed = true
        owner.revalidate()
    }

    override fun invoke() {
        update()
    }
}
