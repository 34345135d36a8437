/*
 * Base class for game-data edit modes that also appear in the inspector tree. It owns a
 * DampedFollower target that subclasses steer from mouse drags; by default, dragging does nothing.
 */
package com.telvifen.cubism.doc.gameData

import com.telvifen.cubism.doc.ACEditMode
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible

abstract class CGameDataEditMode_Base (ceCompletePack: CECompletePack
                                , override val doc: CGameDataDocument
                                ) :ACEditMode( ceCompletePack , doc) ,ICTreeAccessible {

    @HideInInspector
    var targetPoint
            = DampedFollower()

    open fun mouseDragged(action: ActionContext){}
}
