/*
 * Abstract base for art path tools that take clicks and drags: subclasses supply the cursor, run a
 * click into a group undo, refresh their selection and move selected points.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cursor.CursorSet
import com.telvifen.undo.GroupUndo

abstract class ArtPathToolMode(name: String) : ArtPathToolBase(name) {
    abstract fun getCursor(g: ActionContext2): CursorSet

    /**
     * アクションを実行し、Undo情報をグループUndoに追加する。
     *
     * @param g 操作コンテキスト
     * @param groupUndo Undoを追加するグループUndo
     */
    abstract fun performAction(g: ActionContext2, groupUndo: GroupUndo)

    abstract fun updateSelection(g: ActionContext2)

    abstract fun movePoints(g: ActionContext2)
}
