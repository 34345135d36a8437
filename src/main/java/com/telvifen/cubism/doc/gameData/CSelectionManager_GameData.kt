/*
 * Provides a guid-based selector bound to a game-data document, with a model bounding box. Calling
 * validateSelectedItem throws UnsupportedOperationException, so nothing reaches it through
 * validation.
 */
package com.telvifen.cubism.doc.gameData

import com.telvifen.cubism.doc.selection.ACGuidSelection
import com.telvifen.cubism.doc.selection.ACGuidSelector
import com.telvifen.cubism.view.context.boundingBox.CBoundingBox_forModel
import com.telvifen.doc.selection.ISelection

class CSelectionManager_GameData (val doc: CGameDataDocument): ACGuidSelector<ACGuidSelection>(){

    override val boundingBox = CBoundingBox_forModel()

    override fun validateSelectedItem(selection: ISelection): Boolean {
        throw UnsupportedOperationException("not implemented")
    }
}
