/*
 * Supplies the inspector tree node for a loaded model. Its label joins the MOC3 name with the
 * moc3File value of its version, and its context menu offers to open the model's folder.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk

import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.FileUtils
import com.telvifen.util.log.AppLogger
import app.text.Messages

internal class ModelSdkTreeAccess(private val sdk: OWData_ModelSDK) : TreeAccess(sdk) {
  override fun getText(selector: TreeSelector) =
    sdk.moc3NameWithExtension + " ( " + sdk.mocFileVersion.moc3File + " )"

  override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
    menu.addMenuItem(CMenuItem(Messages.instance.translate("CUBI-1101")) {
      AppLogger.info("open folder : ${sdk.file}")
      // Logging runs first, so a null file still leaves a log entry before the action returns.
      val file = sdk.file ?: return@CMenuItem
      FileUtils.openFolder(file, true)
    })
    return true
  }

}
