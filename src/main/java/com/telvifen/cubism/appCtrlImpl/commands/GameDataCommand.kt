/*
 * Handles the command that opens a game data document built from the current modeling document's
 * model. It returns true whenever the id matches and false for any other id. The work runs only
 * under local debug. Outside local debug, or with no document or a non-modeling document, the
 * command is still reported as handled and nothing else happens.
 */
package com.telvifen.cubism.appCtrlImpl.commands

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.gameData.CGameData
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.util.DebugUtil

/**
 * モデルからゲームデータのドキュメントを開くコマンドの分岐
 */
object GameDataCommand {

    /**
     * 該当するコマンドなら true を返す。
     */
    fun execute(ctrl: CEAppCtrl, commandId: String, args: Map<Any, Any>): Boolean {
        val currentDoc = ctrl.completePack.currentDoc

        when {
            commandId == ActionIds.GameData.openGameData() -> {
                if (DebugUtil.isLocalDebug()) {
                    if (currentDoc == null) {
                        return true
                    }
                    // A document of any other type skips the open but still falls through to the
                    // final true.
                    val doc: CModelingDocument? = currentDoc as? CModelingDocument
                    if (doc != null) {
                        val model = doc.modelSource
                        // Any failure while building the game data or opening the document is
                        // printed and swallowed, so the command still counts as handled.
                        try { run {
                            // モデルからゲームデータを生成してドキュメントを開く
                            ctrl.openGameDataDocument(
                                model.name, model,
                                CGameData.createFromModel(model),
                                null,
                                null
                            )
                        } }catch (e: Throwable) { e.printStackTrace()
                        }
                    }
                }
            }

            else -> return false
        }
        return true;
    }
}
