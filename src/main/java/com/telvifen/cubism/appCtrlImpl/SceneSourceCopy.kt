/*
 * Supplier that deep-copies the document's scene source using the stored copy parameter. Each
 * invocation calls deepCopy again on whatever sceneSource the document holds at that moment.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneSource

class SceneSourceCopy(private val document: CSceneDocument, private val copyContext: CopyParam) : () -> CSceneSource {

    fun copySceneSource(): CSceneSource = document.sceneSource.deepCopy(copyContext)

    override fun invoke(): CSceneSource = copySceneSource()
}
