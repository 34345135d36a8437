/*
 * Art path drawing tool, defined entirely by ArtPathToolBase with its name.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages

object ArtPathDrawTool : ArtPathToolBase(Messages.instance.translate("CUB3-1205"))
