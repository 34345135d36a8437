/*
 * Lists the outcomes of checking a MOC3 file and turns a failed check into user feedback.
 * reportValidationResult reads the result carried by an OWMoc3ValidationError. It does nothing for
 * SUCCESS, shows a translated error for NOT_MOC3 or a newer version, and passes inconsistent data
 * to ModelImporter.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ModelImporter
import com.telvifen.util.UUOption
import app.text.Messages

/**
 * MOC3ファイルの検証結果.
 */
enum class Moc3ValidationResult {
  SUCCESS,
  NOT_MOC3,
  UNSUPPORTED_NEWER_VERSION,
  INCONSISTENT_DATA;

  companion object {
    fun reportValidationResult(error: OWMoc3ValidationError) {
      when (error.validationResult) {
        SUCCESS -> Unit
        UNSUPPORTED_NEWER_VERSION -> {
          UUOption.instance.showError(
                Messages.instance.translate("CUB3-2211") +
                    Messages.instance.translate("CUB3-2212") + "\n" +
                    Messages.instance.translate("CUB3-2213").format(error.moc3File.path) +
                    Messages.instance.translate("CUB3-2214").format(error.moc3FileVersion)
          )
        }
        NOT_MOC3 -> {
          UUOption.instance.showError(
                Messages.instance.translate("CUB3-2209") + "\n" +
                    Messages.instance.translate("CUB3-2210").format(error.moc3File.path)
          )
        }
        // Only the file name is passed on here, not the full path.
        INCONSISTENT_DATA -> {
          ModelImporter.reportInconsistency(error.moc3File.name)
        }
      }
    }
  }
}
