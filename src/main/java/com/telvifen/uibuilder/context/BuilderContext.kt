/*
 * Gives builder parts one place to reach the document, its holder, the shared map and the layout
 * config, each read live from the UiBuilder on every access. map and libraryItems both return
 * builder.map, and controller stays null until a BuilderController is built for this context.
 */
package com.telvifen.uibuilder.context

import com.telvifen.type.CMap
import com.telvifen.uibuilder.LayoutConfig
import com.telvifen.uibuilder.UiBuilder
import com.telvifen.uibuilder.doc.DocumentController
import com.telvifen.uibuilder.doc.UBDocument

class BuilderContext(val builder: UiBuilder) {
    val document: UBDocument get() = builder.documentController.document
    val docHolder: DocumentController get() = builder.documentController
    val map: CMap get() = builder.map
    val libraryItems: CMap get() = builder.map
    val frame: LayoutConfig get() = builder.layoutConfig

    var controller: BuilderController? = null
        internal set

    companion object
}
