/*
 * Switches the model's texture input to atlases, then checks the result. If there are no texture
 * atlases it shows an information dialog and leaves atlasLoaded untouched. Otherwise it sets the
 * shared flag to true.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.util.UUOption
import kotlin.jvm.internal.Ref

internal class AtlasSwitchAction(
        private val cModelSource: CModelSource,
        private val atlasLoaded: Ref.BooleanRef
) : () -> Unit {

    override fun invoke() {
        cModelSource.textureManager.changeModelTextureInput_toAtlas()

        if (0 == cModelSource.textureManager.textureAtlases.size) {
            UUOption.instance.showInformationDialog(Messages.instance.translate("CUB3-0933"))
        } else {
            atlasLoaded.element = true
        }
    }
}
