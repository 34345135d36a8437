package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.FileUtil
import java.io.File

/**
 * File > File collection: the file of the current model, the image files it was made from, and
 * every file that the open animations link (model files of tracks, images, sounds ...) copied
 * into the folder the user picks. Files that are not there are left out; none in the folder is
 * replaced.
 */
object FileCollectionCommand {

    fun collect(ctrl: CEAppCtrl) {
        val model = ctrl.currentDoc as? CModelingDocument
        val modelFiles = listOfNotNull(model?.file) +
            model?.modelSource?.textureManager?.rawImages.orEmpty().mapNotNull { it.image.filePath?.let(::File) }
        // distinct() makes an animation shown by several scene documents list its resources once.
        val animationFiles = ctrl.allDocs.filterIsInstance<CSceneDocument>().map { it.animation }.distinct()
            .flatMap { animation -> animation.resourceManager.allResourceRef.mapNotNull { it.srcFile } }
        // Missing files are dropped, and one file referenced twice is copied once (compared by
        // absolute path).
        val files = (modelFiles + animationFiles).filter { it.isFile }.distinctBy { it.absoluteFile }
        // When there is nothing to copy, the folder dialog is not shown.
        if (files.isEmpty()) return
        val folder = FileChooser.directoryChooser().chooseDirectory(ctrl.mainFrameCtrl.mainFrame) ?: return
        for (file in files) {
            // a file already in the folder stays as it is; a copy whose name is taken gets a new one
            if (file.canonicalFile.parentFile == folder.canonicalFile) continue
            // The extension keeps its dot: "a.b.png" gives ".png", and a name without a dot gives
            // "".
            val extension = file.name.removePrefix(file.nameWithoutExtension)
            FileUtil.copyFile(file, File(folder, FileUtil.makeFileName(folder, file.nameWithoutExtension, extension, false)), true)
        }
    }
}
