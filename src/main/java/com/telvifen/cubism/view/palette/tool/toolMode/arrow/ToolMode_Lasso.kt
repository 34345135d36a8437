package com.telvifen.cubism.view.palette.tool.toolMode.arrow

import app.text.Messages
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * 投げ縄ツール: a drag draws an outline; the points inside it are selected when the button is
 * released. A click selects like the arrow tool.
 */
@NotSerializableClass
@DontObfuscate
object ToolMode_Lasso : AToolMode(Messages.identity("Lasso")) {
    /**
     * A getter avoids reading the group while either object is still being initialised.
     */
    override val toolGroup: AToolGroup
        get() = ToolGroup_Lasso
}
