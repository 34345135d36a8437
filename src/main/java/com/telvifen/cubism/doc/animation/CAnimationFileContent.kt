package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.IFileContent
import com.telvifen.cubism.doc.animation.movie.res.FileResolver
import com.telvifen.cubism.doc.files.SaveRetryHelper
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.VerifyState
import java.io.File
import javax.swing.JFileChooser

/**
 * An animation file open in the editor: the [animation] read from [file] and one scene document
 * per scene. Saving writes the whole animation (all its scenes) to one file.
 */
class CAnimationFileContent(
    val completePack: CECompletePack,
    val animation: CAnimation,
    override var file: File? = animation.file
) : IFileContent {

    /** How an animation is saved. */
    data class SaveOption(
        /** A new file whose name is taken gets a free "name(n)" instead of replacing the other file. */
        val renameWithParentheses: Boolean
    )

    /**
     * Holds one document per scene, in the order they were added. sceneDocs reorders them by the
     * animation's scene order.
     */
    private val documents = ArrayList<CSceneDocument>()

    init {
        for (scene in animation.scenes) {
            documents.add(CSceneDocument(completePack, this, scene))
        }
    }

    /** The scene documents, in the order of the scenes in the animation. */
    val sceneDocs: List<CSceneDocument>
        get() = documents.sortedWith(SceneDocumentOrderComparator(animation.scenes))

    override val fileContentDocs: List<Any>
        get() = sceneDocs

    /**
     * Adds [scene] to the animation with a document of its own; with [open] the new scene is
     * opened for editing.
     */
    fun addScene(scene: CSceneSource, open: Boolean = true): CSceneDocument {
        animation.addScene(scene, -1)
        val doc = CSceneDocument(completePack, this, scene)
        documents.add(doc)
        // Marks the new scene as changed, so isModified is true until the next save.
        doc.updateLastModifiedTime()
        if (open) doc.openScene()
        return doc
    }

    /** Whether a document of the animation has changed since it was opened or saved. */
    val isModified: Boolean
        get() = documents.any { it.isModified }

    fun updateLastModifiedTimeOfAllDocs() {
        for (doc in documents) doc.updateLastModifiedTime()
    }

    /** Saves to [file] (asking for one when it has none) with the settings of the application. */
    fun save(): Boolean = saveDocument(file, AppSetting.file.saveOption())

    /**
     * Saves the animation to [target]; without one, asks for the file. The written file becomes
     * the content's file and the documents are marked as saved.
     *
     * @return false when saving was cancelled or failed
     */
    fun saveDocument(target: File?, option: SaveOption): Boolean {
        val destination = target ?: chooseFileToSave(option) ?: return false
        // Every scene is verified before writing.
        verify(false, VerifyState())
        val saved = SaveRetryHelper.saveWithRetry(destination, false, animation::saveAnimation)
        // On failure the content keeps its old file, and the documents stay marked as changed.
        if (!saved) return false
        // Set only after a successful write, so a cancelled or failed save-as keeps the old file.
        file = destination
        // Every scene document is marked saved, since the whole animation was written.
        for (doc in documents) doc.clearLastModifiedTime()
        AppLogger.info("animation saved : ${destination.path}")
        return true
    }

    private fun chooseFileToSave(option: SaveOption): File? {
        val dir = file?.parentFile
        // An unsaved, unnamed animation is offered as "animation".
        val baseName = file?.nameWithoutExtension ?: animation.name.ifEmpty { "animation" }
        val chooser = JFileChooser(dir)
        chooser.fileFilter = AppContext.animationFileFilter()
        chooser.selectedFile = File(dir, baseName + "." + AppContext.animationExtension())
        if (chooser.showSaveDialog(AppContext.awtFrame()) != JFileChooser.APPROVE_OPTION) return null
        var chosen = chooser.selectedFile ?: return null
        // The extension is compared ignoring case, and it is appended when missing.
        if (!chosen.extension.equals(AppContext.animationExtension(), true)) {
            chosen = File(chosen.path + "." + AppContext.animationExtension())
        }
        // Re-saving over the content's own file is never renamed.
        if (option.renameWithParentheses && chosen.exists() && chosen != file) {
            val stem = chosen.nameWithoutExtension
            var n = 1
            // For example, with "a" and "a(1)" taken, the new file is "a(2)" with the same
            // extension.
            while (File(chosen.parentFile, "$stem($n).${chosen.extension}").exists()) n++
            chosen = File(chosen.parentFile, "$stem($n).${chosen.extension}")
        }
        return chosen
    }

    fun verify(forced: Boolean, state: VerifyState) {
        animation.verify(forced, state)
    }

    override fun toString(): String = file?.nameWithoutExtension ?: animation.name

    companion object {
        /**
         * Reads the animation file [file] (finding moved linked files again, asking the user when
         * needed), puts its scenes in the project and opens the first one.
         *
         * @throws java.io.IOException when the file is not an animation file
         */
        fun open(completePack: CECompletePack, file: File): CAnimationFileContent {
            val resolver = FileResolver()
            val animation = CAnimation.load(file, true, resolver)
            // Scenes are set up before verify and before documents are made for them.
            animation.setup()
            animation.verify(false)
            val content = CAnimationFileContent(completePack, animation, file)
            val docs = content.sceneDocs
            for (doc in docs) completePack.currentProject.add(doc)
            // With no scenes, nothing opens and the project is updated instead.
            docs.firstOrNull()?.openScene() ?: completePack.updateProject()
            return content
        }

        /** The scenes of a loaded animation offered for import, in the animation's order. */
        fun createSceneSources(scenes: List<CSceneSource>): List<CSceneSource> = ArrayList(scenes)

        /** The scenes offered in a scene choice, sorted by name. */
        fun createSceneList(scenes: List<CSceneSource>): List<CSceneSource> = scenes.sortedWith(SceneSourceNameComparator())
    }
}
