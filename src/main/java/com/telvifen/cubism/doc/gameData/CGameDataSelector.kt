/*
 * Provides a guid-based selector for a game-data document. It uses a model bounding box, and
 * validateSelectedItem returns true unconditionally, so every selection is accepted.
 */
package com.telvifen.cubism.doc.gameData

import com.telvifen.cubism.doc.selection.ACGuidSelection
import com.telvifen.cubism.doc.selection.ACGuidSelector
import com.telvifen.cubism.view.context.boundingBox.ACBoundingBox
import com.telvifen.cubism.view.context.boundingBox.CBoundingBox_forModel
import com.telvifen.doc.selection.ISelection

class CGameDataSelector (val doc: CGameDataDocument):
        ACGuidSelector<ACGuidSelection>(){

    override val boundingBox: ACBoundingBox = CBoundingBox_forModel()

    override fun validateSelectedItem(selection: ISelection): Boolean {
        return true
    }
}
