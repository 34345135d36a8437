/*
 * Art path erase tool: a named ArtPathToolBase with no overrides.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages

object ArtPathEraseTool :
    ArtPathToolBase(Messages.instance.translate("CUBI-1042")) {
}
