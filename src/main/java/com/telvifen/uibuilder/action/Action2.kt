/*
 * Base type for builder input actions. Each action carries a Priority that is used to rank it
 * against other actions. By default an action proposes no follow-up action, ignores events, paints
 * nothing and shows the pointer cursor. Subclasses override only the hooks they need.
 */
package com.telvifen.uibuilder.action

import com.telvifen.type.CCursor
import com.telvifen.ui.CPainter
import com.telvifen.uibuilder.context.BuilderController

open class Action2(
    val state: Priority
) {

    /**
     * 現在のイベント状態を基に、新たな次のアクションを生成する。
     * 次の動作が無い場合は null を返すこと。
     */
    open fun nextAction(eventState: EventState, controller: BuilderController): Action2? = null

    /**
     * イベントを処理します。
     */
    open fun handleEvent(eventState: EventState, controller: BuilderController) {}

    /**
     * このアクションに応じたカーソルを返します。
     * アクション中に変更する必要がある場合はオーバーライドすること。
     */
    open fun getCursor(eventState: EventState, controller: BuilderController): CCursor? = CCursor.pointer()

    /**
     * このアクションに応じて実行する描画処理を行います。
     */
    open fun paint(eventState: EventState, controller: BuilderController, painter: CPainter) {}

    companion object
}
