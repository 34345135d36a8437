/*
 * Callable action that sets the owner's pin state and arms it to skip one event. It then refreshes
 * the bookmarks before revalidating, and invoke runs update.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.ui

/**
 * BookmarkPanelWindowのピンどめ状態をセットする and ブックマークをリフレッシュする
 */
internal class SetVisibleAndRefreshAction(
    private val owner: BookmarkPanelWindow,
    private val visible: Boolean
) : () -> Unit {
    /**
     * ピンどめ状態をセット ＆ リフレッシュし、表示を更新する
     */
    fun update() {
        owner.isPinned = visible
        owner.isArmed = true
        owner.refreshBookmarks()
        owner.revalidate()
    }

    override fun invoke() {
        update()
    }
}
