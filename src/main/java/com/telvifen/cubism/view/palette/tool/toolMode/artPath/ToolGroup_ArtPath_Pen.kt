package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass

/**
 * アートパスツール ペン: a click adds a point to the selected art path (or starts a new path), a click on the first point closes the path, a drag moves the points.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_ArtPath_Pen : ArtPathToolBase(Messages.identity("Pen"))
