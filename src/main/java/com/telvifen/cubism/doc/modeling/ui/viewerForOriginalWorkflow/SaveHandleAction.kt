/*
 * Saves the handle of one project handle item when invoked as a no-argument function.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject

/**
 * Handleを保存するアクション
 */
internal class SaveHandleAction(private val handleItem: OWProject.HandleItem) : () -> Unit {

  override fun invoke() {
    save()
  }

  fun save() {
    // The handle is fetched from the item on every save, so it writes whatever the item returns at
    // call time.
    this.handleItem.handle().save()
  }

}
