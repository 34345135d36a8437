/*
 * Menu action that ignores its event, logs the path, and opens the model3.json path joined onto
 * the project's base directory through FileUtils.openFolder.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data

import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.FileUtils
import com.telvifen.util.log.AppLogger
import java.io.File

internal class OpenModelFolderHandler(private val project: OWData_Project) : (ActionEventWrapper) -> Unit {

    fun onEvent(event: ActionEventWrapper) {
        val modelDirPath = project.baseDir
        // Throws NullPointerException when the project has no model3.json path set.
        val filePath = project.model3JsonFilePath!!

        val f = File(modelDirPath, filePath)

        AppLogger.debug("open folder : $f")

        FileUtils.openFolder(f, true)
    }

    /** Menu items call the handler as their action. */
    override fun invoke(event: ActionEventWrapper) = onEvent(event)
}
