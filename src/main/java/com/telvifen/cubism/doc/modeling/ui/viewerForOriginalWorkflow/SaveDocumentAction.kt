/*
 * Saves the document of one project document item when invoked as a no-argument function.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject

/**
 * Documentを保存するアクション
 */
internal class SaveDocumentAction(private val documentItem: OWProject.DocumentItem) : () -> Unit {

  override fun invoke() {
    save()
  }

  fun save() {
    // The document is fetched from the item at each save rather than held from construction, so it
    // saves whatever the item returns at that moment.
    this.documentItem.document().save()
  }

}
