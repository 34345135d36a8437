/*
 * Wraps a TextureAtlasSetup as a function of dialog value and dialog parameter, returning whatever
 * its validateTextureAtlas reports for them.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

import com.telvifen.cubism.doc.modeling.ui.atlasEditor.TextureAtlasSetup
import com.telvifen.util.UUOption

internal class TextureAtlasValidator(
    private val receiver: TextureAtlasSetup
) : (Any, UUOption.DialogParam) -> Boolean {

    override fun invoke(arg0: Any, arg1: UUOption.DialogParam) = validateAtlasParam(arg0, arg1)

    fun validateAtlasParam(
        parm: Any, confirm: UUOption.DialogParam
    ) : Boolean {
        return receiver.validateTextureAtlas(parm, confirm)
    }
}
