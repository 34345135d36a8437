package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * アートパスツール 点の削除: a click removes the point under the cursor from its art path.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_ArtPath_DeletePoint : ArtPathToolBase(Messages.identity("Delete Point"))
