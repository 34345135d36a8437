package com.telvifen.cubism.view.palette.tool.toolMode.arrow

import app.text.Messages
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * 矢印ツール: a click selects the object or point under the cursor, a drag on empty canvas selects
 * with a rectangle, and a drag on the selection moves it.
 */
@NotSerializableClass
@DontObfuscate
object ToolMode_Arrow : AToolMode(Messages.identity("Arrow")) {
    /**
     * A getter avoids reading the group during the two objects' initialisation. With no toolPanel
     * override, its settings pane is empty.
     */
    override val toolGroup: AToolGroup
        get() = ToolGroup_Arrow
}
