/*
 * Writes one project in model3 JSON form when invoked as a no-argument function, saving that same
 * project again on every call.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.OWData_Project

/**
 * Model3.jsonを保存するアクション
 */
internal class SaveModel3JsonAction(private val project: OWData_Project) : () -> Unit {

  override fun invoke() {
    save()
  }

  fun save() {
    project.saveAsModel3Json()
  }
}
