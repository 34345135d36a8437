/*
 * Holds a MOC3 check result together with the file and the version read from it.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk

import java.io.File

data class OWMoc3ValidationError(
  val validationResult: Moc3ValidationResult,
  val moc3File: File,
  val moc3FileVersion: Int
)
