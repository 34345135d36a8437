/*
 * Singleton art path tool that adds only its translated name to ArtPathToolBase.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages

object ArtPathDefaultTool : ArtPathToolBase(Messages.translate("CUB3-1204"))
