package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

/**
 * The atlas shown in the editor and the canvas showing it.
 */
class EditorSession(val atlasList: AtlasList, val panel: AtlasCanvas)
