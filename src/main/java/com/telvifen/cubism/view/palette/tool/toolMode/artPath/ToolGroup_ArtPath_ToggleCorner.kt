package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * アートパスツール 角の切り替え: a click turns the point under the cursor from smooth to corner and back.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_ArtPath_ToggleCorner : ArtPathToolBase(Messages.identity("Corner"))
