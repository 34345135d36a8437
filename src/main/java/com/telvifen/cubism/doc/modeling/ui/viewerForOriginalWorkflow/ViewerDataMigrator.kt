/*
 * Delegates the whole copy to WorkflowFileCopier.copyDirectory.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

/**
 * 前の版のビューアの設定フォルダを、今の版のフォルダへ写す (今の版のフォルダがまだ無いときだけ)。
 */
object ViewerDataMigrator {
    fun migrate(oldDataDir: String, newDataDir: String) = WorkflowFileCopier.copyDirectory(oldDataDir, newDataDir)
}
