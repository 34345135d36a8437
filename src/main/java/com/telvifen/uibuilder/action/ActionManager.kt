/*
 * Keeps one active action at a time. findAction asks every candidate in the fixed list for a
 * proposal, keeps the proposal with the highest state and sets the cursor from it. After that,
 * update and draw forward events and painting to that chosen action until findAction runs again.
 */
package com.telvifen.uibuilder.action

import com.telvifen.ui.CPainter
import com.telvifen.uibuilder.UBCanvasCtrl
import com.telvifen.uibuilder.context.BuilderController
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class ActionManager(private val canvasCtrl: UBCanvasCtrl) {

    // 全アクション
    private val actions: Array<Action2> = arrayOf(
        DefaultBehavior(),
        DragScrollBehavior(),
        WidgetSelectAction(), // ウィジェット選択
        IdleAction(), // 特に何もしない
        ResizeAction(),
        FallbackAction()
    )

    /**
     * 現在のアクション。
     */
    private var current: Action2? = null

    /**
     * 現在のイベントに対してその次に行う動作を決定します。
     */
    fun findAction(eventState: EventState, controller: BuilderController): Action2? {
        // If no candidate proposes anything, current becomes null, update and draw do nothing, and
        // setCursor receives null. maxWithOrNull keeps the first of several equal maxima, so a tie
        // goes to the earlier entry in the list.
        current = actions
            .mapNotNull { it.nextAction(eventState, controller) } // 全アクションから次のアクションを取得
            .maxWithOrNull(compareBy { it.state }) // 優先度が一番高いものを選択

        // カーソルを設定
        controller.setCursor(current?.getCursor(eventState, controller))

        return current
    }

    /**
     * 現在のイベントに応じて現在発動中のアクションを更新します。
     */
    fun update(eventState: EventState, controller: BuilderController) {
        // The cursor is set again after handling because an action's cursor can depend on event
        // state, such as whether the button is pressed.
        current?.handleEvent(eventState, controller)

        // カーソルを再設定
        controller.setCursor(current?.getCursor(eventState, controller))
    }

    /**
     * アクションに応じて描画処理を行います。
     */
    fun draw(eventState: EventState, controller: BuilderController, painter: CPainter) {
        current?.paint(eventState, controller, painter)
    }

    companion object {
        private val LOGGER: Logger = LogManager.getLogger()
    }
}
