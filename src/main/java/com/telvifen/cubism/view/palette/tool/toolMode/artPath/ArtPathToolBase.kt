package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * A tool of the art path group ([ToolGroup_ArtPath]).
 */
@NotSerializableClass
@DontObfuscate
abstract class ArtPathToolBase(name: String) : AToolMode(name) {
    override val toolGroup: AToolGroup
        get() = ToolGroup_ArtPath
}
