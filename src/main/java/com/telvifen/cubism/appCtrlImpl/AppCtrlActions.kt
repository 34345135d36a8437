package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.IFileContent
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.files.FileInstanceRegistry
import com.telvifen.cubism.doc.files.instance.ModelFileInstance
import com.telvifen.cubism.doc.gameData.CGameDataDocument
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.template.copy.PartTemplates
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.process.newimage.ImageImporter
import com.telvifen.cubism.process.psd.PsdImporter
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeNode
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.util.DialogResult
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.log.AppLogger
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileFilter

/**
 * アプリケーションのファイル操作 (開く・保存・閉じる) のアクション。
 */
object AppCtrlActions {
    /**
     * Opens [file] by its kind: a model file becomes a modeling document, a PSD is imported (into
     * a new model when none is open), a PNG image becomes a textured art mesh of the current model,
     * a moc3 file becomes a track of the scene shown. Runs inside a progress task ([callback]). A
     * file of another kind is not put on the recent list.
     */
    fun loadFile(ctrl: CEAppCtrl, file: File, callback: ActionCallback?) {
        // The checks run in this order and the first that matches decides, so a file that passes
        // several tests is handled as the earliest kind.
        when {
            AppContext.isModelFile(file) -> openModelFile(ctrl, file, callback)
            AppContext.isPsdFile(file) -> PsdImporter.importPsd(ctrl, CLayeredImage.load(file), file, callback)
            AppContext.isSupportedFile(file) -> openAnimationFile(ctrl, file)
            isImageFile(file) -> ImageImporter.importImage(ctrl, file)
            file.extension.equals(AppContext.getMoc3Extension(), true) -> TimelineState.saveFile(file, SwingTaskRunner.ensureContext(callback))
            else -> {
                AppLogger.warn("not supported : $file")
                return
            }
        }
        // Reached for every handled kind, including a model file whose loading gave no model
        // source and opened nothing.
        ctrl.mainFrameCtrl.resistRecentFileList(file.path, file.name)
    }

    /** Opens [file]; with [inBackground] the loading runs in a progress task. */
    fun openFile(ctrl: CEAppCtrl, file: File, callback: ActionCallback?, inBackground: Boolean) {
        if (inBackground) {
            // The background task supplies its own callback; the [callback] passed in is not used
            // on this path.
            SwingTaskRunner.runInBackground { cb -> loadFile(ctrl, file, cb) }
        } else {
            loadFile(ctrl, file, callback)
        }
    }

    /** Asks for a file and opens it. */
    fun chooseAndOpen(ctrl: CEAppCtrl) {
        // The dialog starts in the folder of the most recent file; with no recent file, or a path
        // without a parent, the chooser opens in its default folder.
        val chooser = JFileChooser(ctrl.mainFrameCtrl.recentFilePath?.let { File(it).parentFile })
        chooser.fileFilter = object : FileFilter() {
            // Folders must pass the filter, or the user could not move into them.
            override fun accept(f: File) = f.isDirectory || AppContext.isModelFile(f) || AppContext.isPsdFile(f) || AppContext.isSupportedFile(f) || isImageFile(f)
            override fun getDescription() = AppContext.getAppName()
        }
        if (chooser.showOpenDialog(ctrl.mainFrameCtrl.mainFrame.jFrame) == JFileChooser.APPROVE_OPTION) {
            ctrl.command_open(chooser.selectedFile)
        }
    }

    /**
     * Only the PNG extension counts as an image, compared without case, so "a.PNG" matches too.
     */
    private fun isImageFile(file: File) = file.extension.equals(AppContext.pngExtension(), true)

    /**
     * Reads the model file (a file already open is shared through its file instance) and opens it
     * as a modeling document.
     */
    private fun openModelFile(ctrl: CEAppCtrl, file: File, callback: ActionCallback?) {
        // A file that is already open reuses its registered instance, so both documents share one
        // model source. A new instance is registered only after it has read the file.
        val instance = FileInstanceRegistry.findTypedByFile<ModelFileInstance>(file)
                ?: ModelFileInstance().also { it.loadFile(file); FileInstanceRegistry.register(it) }
        // When the file gives no model source, nothing opens and the title is left as it was.
        val source: CModelSource = instance.modelSource ?: return
        ctrl.openModelDocument(file.nameWithoutExtension, source, file, true, callback)
        ctrl.updateManager.updateTitleFileName(file, true)
    }

    /**
     * Reads the animation file; its first scene opens (in a view of its own, made the current view)
     * as [CSceneDocument.openScene] opens it.
     */
    private fun openAnimationFile(ctrl: CEAppCtrl, file: File) {
        CAnimationFileContent.open(ctrl.completePack, file)
    }

    /** Saves the current document; [saveAs] (or a document never saved) asks for the file. */
    fun save(ctrl: CEAppCtrl, saveAs: Boolean) {
        val content = ctrl.currentDoc?.fileContent ?: return
        // The result is not checked, so the project and title are refreshed even when nothing was
        // written.
        saveContent(content, saveAs)
        ctrl.updateManager.updateProject()
        // This is read again after saving rather than before, so the title follows the file the
        // content has now.
        ctrl.currentDoc?.fileContent?.file?.let { ctrl.updateManager.updateTitleFileName(it, true) }
    }

    /**
     * Writes [content] (a model, an animation with all its scenes, game data) to its file; [saveAs]
     * or a content never saved asks for the file. False when nothing was written.
     */
    fun saveContent(content: IFileContent, saveAs: Boolean): Boolean = when (content) {
        is CModelingDocument -> content.saveDocument(if (saveAs) null else content.file)
        is CAnimationFileContent -> content.saveDocument(if (saveAs) null else content.file, AppSetting.file.saveOption())
        is CGameDataDocument -> content.saveDocument(if (saveAs) null else content.file)
        else -> false
    }

    /** Whether [content] was changed since it was read or saved (a model or an animation). */
    fun isUnsaved(content: IFileContent): Boolean = when (content) {
        is CModelingDocument -> content.isModifiedAfterSaving
        is CAnimationFileContent -> content.isModified
        else -> false
    }

    /**
     * A changed [content] is offered for saving: yes saves it, no drops the changes. False when
     * the user cancelled or nothing was saved (the caller then goes no further).
     */
    fun askToSave(content: IFileContent): Boolean {
        if (!isUnsaved(content)) return true
        // The name falls back to a model's fileName, and then to toString(), for content that has
        // no file.
        val name = content.file?.name ?: (content as? CModelingDocument)?.fileName ?: content.toString()
        return when (UUOption.askYesNoCancelOnFrame(Messages.identity("Save the changes to $name?"))) {
            // A save that writes nothing counts as a cancel, and the caller stops.
            DialogResult.YES -> saveContent(content, false)
            // Nothing is saved, and the caller goes on; the changes are lost when the content
            // closes.
            DialogResult.NO -> true
            DialogResult.CANCEL -> false
        }
    }

    /**
     * Closes the current document and its views (an animation closes with all its scenes); a
     * changed one is offered for saving first, as on exit. Its file instance is released.
     */
    fun closeCurrentDocument(ctrl: CEAppCtrl) {
        val content = ctrl.currentDoc?.fileContent ?: return
        if (!askToSave(content)) return
        // Documents are matched by identity, so every document sharing this content (the scenes of
        // an animation) closes together.
        val docs = ctrl.allDocs.filter { it.fileContent === content }
        // Views are closed before their documents leave the project.
        ctrl.allViewContext.filter { it.doc in docs }.forEach { it.closeView() }
        docs.forEach { ctrl.currentProject.remove(it) }
        // The current view is replaced only when it showed a closed document; it becomes null when
        // no view is left.
        if (ctrl.currentDoc in docs) ctrl.currentViewContext = ctrl.allViewContext.firstOrNull()
        // The lookup is typed, so only a model's file instance is closed here.
        FileInstanceRegistry.findTypedByFile<ModelFileInstance>(content.file)?.close(true)
        ctrl.updateManager.updateProject()
    }

    /** A file content edited elsewhere (the viewer) changed: it is marked changed and shown again. */
    fun updateFileContent(ctrl: CEAppCtrl, fileContent: Any?) {
        // Any other value, including null, is not marked changed, but the project is still
        // refreshed and the canvas repainted.
        when (fileContent) {
            is CAnimationFileContent -> fileContent.updateLastModifiedTimeOfAllDocs()
            is IDocument -> fileContent.updateLastModifiedTime()
        }
        ctrl.updateManager.updateProject()
        ctrl.completePack.repaintCanvas()
    }

    /** Makes a part template of the selected rows of the parts palette (opened as a new model). */
    fun execute(pack: CECompletePack, root: CModelSource, nodes: List<PartsTreeNode>) {
        PartTemplates.exportTemplate(root, nodes.map { it.source })
        pack.updateProject()
    }
}
