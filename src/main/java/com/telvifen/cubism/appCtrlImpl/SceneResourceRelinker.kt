/*
 * Lets the user point the selected scene track at another file on disk. relinkSelectedTrack picks
 * a relink method by the type of the track's source. Each relink method asks for a file and checks
 * that it exists. It then reuses the resource the scene's resource manager already has for that
 * file, or adds a new linked one to the root group, and puts it into the source. Finally it tries
 * to drop the previous file resource and refreshes the views. reloadSelectedModel and
 * replaceSelectedModel act only on model tracks. refreshSceneViews closes views that no longer
 * match their track, then updates the project, timeline and canvas.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.ResourceActions
import com.telvifen.cubism.doc.animation.movie.res.CResourceData
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_GuideImage_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Image_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Moc3_Source
import com.telvifen.cubism.doc.animation.movie.track.TrackSelection
import com.telvifen.cubism.doc.animation.movie.track.resource.ACResource_File
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_GuideImages
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Image
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Moc3
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Model
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Sound
import com.telvifen.cubism.doc.animation.movie.track.resource.TrackResourceContext
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import jp.lanlanex.framework.progress.impl.DefaultProgress
import java.io.File

object SceneResourceRelinker {

        /**
         * Only the first selected item counts, and only if it is a TrackSelection. No selection, a
         * null track, handler or source, or a source of an unlisted type all reach the else branch
         * and its information dialog.
         */
        fun relinkSelectedTrack(
            appCtrl: CEAppCtrl,
            sceneDocument: CSceneDocument,
            parentFrame: CFrame
        ) {
            val trackSelection = sceneDocument.currentEditMode.selector.getSelected().firstOrNull() as? TrackSelection

            val source = trackSelection?.track?.handler?.source()

            when (source) {
                is CMvTrack_Live2DModel_Source -> {
                    relinkLive2DModel(appCtrl, sceneDocument, parentFrame, source)
                }
                is CMvTrack_Image_Source -> {
                    relinkImage(appCtrl, sceneDocument, parentFrame, source)
                }
                is CMvTrack_JavaSoundTrack_Source -> {
                    relinkSoundTrack(appCtrl, sceneDocument, parentFrame, source)
                }
                is CMvTrack_Moc3_Source -> {
                    relinkMoc3(appCtrl, sceneDocument, parentFrame, source)
                }
                is CMvTrack_GuideImage_Source -> {
                    relinkGuideImages(appCtrl, sceneDocument, parentFrame, source)
                }
                else -> {
                    UUOption.showInformationDialog(
                        Messages.translate("CUB3-4149"),
                        parent = parentFrame
                    )
                }
            }

            // This runs in every case, including a cancelled dialog or the else branch. After a
            // relink the views are refreshed twice, since each relink method ends with its own
            // refresh.
            refreshSceneViews(appCtrl, sceneDocument)
        }

        /** The model track selected in the scene of [sceneDocument]; null, with a message, when none is. */
        private fun selectedModelTrack(sceneDocument: CSceneDocument, parentFrame: CFrame): CMvTrack_Live2DModel_Source? {
            val selection = sceneDocument.currentEditMode.selector.getSelected().firstOrNull() as? TrackSelection
            // as? binds tighter than ?:, so run shows the dialog both when nothing usable is
            // selected and when the selection is not a model track.
            return selection?.track?.handler?.source() as? CMvTrack_Live2DModel_Source ?: run {
                UUOption.showInformationDialog(Messages.translate("CUB3-4149"), parent = parentFrame)
                null
            }
        }

        /**
         * Reads the model file of the selected model track again (the file is closed first, unless
         * a model document has it open, whose model the track then shows).
         */
        fun reloadSelectedModel(appCtrl: CEAppCtrl, sceneDocument: CSceneDocument, parentFrame: CFrame) {
            val source = selectedModelTrack(sceneDocument, parentFrame) ?: return
            val resource = source.resourceRef
            resource.dispose(false)
            resource.reload(TrackResourceContext.defaultContext)
            // The views are refreshed after the reload so that they show the model as it was just
            // read.
            refreshSceneViews(appCtrl, sceneDocument)
        }

        /** Links the selected model track to another model file that the user picks. */
        fun replaceSelectedModel(appCtrl: CEAppCtrl, sceneDocument: CSceneDocument, parentFrame: CFrame) {
            val source = selectedModelTrack(sceneDocument, parentFrame) ?: return
            // This takes the same path as relinking a model track from relinkSelectedTrack; only
            // the model-type check in selectedModelTrack comes first.
            relinkLive2DModel(appCtrl, sceneDocument, parentFrame, source)
        }

        /**
         * Unlike the other relink methods, this one picks the file with a save dialog, which lets
         * the user type any path; the exists check below then stops on a path that is not on disk.
         */
        private fun relinkGuideImages(
            appCtrl: CEAppCtrl,
            sceneDocument: CSceneDocument,
            parentFrame: CFrame,
            source: CMvTrack_GuideImage_Source
        ) {
            // The old file is captured before the swap, so its resource can still be found and
            // removed afterwards; it may be null.
            val srcFile = source.resourceRef.srcFile

            // A cancelled dialog returns null, and the method ends with the track unchanged.
            val files = showSaveFileDialog(
                parentFrame,
                srcFile,
                Messages.translate("CUB3-4153")
            ) ?: return

            // A missing file is only logged, with no message to the user; the track keeps its old
            // resource.
            if (!files.exists()) {
                AppLogger.error("file not found $files")
                return
            }

            val resourceManager = sceneDocument.animation.resourceManager
            // Reusing the manager's resource for this file lets tracks that pick the same file
            // share one resource. If there is no match, or the match is of another type, a new
            // linked resource is built and registered under the root group.
            val res = resourceManager.getResourceFor(files)
            val resource = res as? CResource_Linked_GuideImages<*> ?: run {
                val newRes = CResource_Linked_GuideImages<Any?>(files)
                resourceManager.rootGroup.add(
                    CResourceData(resourceManager, newRes)
                )
                newRes
            }

            source.replaceGuideImagesResource(resource)

            // The name follows the file only when the source's guid now equals the new resource's
            // guid and the user has not renamed the track. For example, picking /a/b/guide.png
            // names the track "guide". If the resource has no srcFile, the name stays.
            if (source.resourceGuid == resource.guid && !source.isUserRenamed) {
                source.name = resource.srcFile?.nameWithoutExtension ?: source.name
            }

            // Drop the previous resource unless it is still in use
            val srcRes = resourceManager.getResourceFor(srcFile)
            // Only file-backed resources go to removal; if srcFile was null or the manager has
            // nothing for it, nothing is removed.
            if (srcRes is ACResource_File) {
                ResourceActions.removeResource(
                    appCtrl.completePack,
                    sceneDocument.animationContent,
                    srcRes,
                    ResourceActions.RemoveMode.CANCEL_IF_USING,
                    false
                )
            }

            refreshSceneViews(appCtrl, sceneDocument)
        }

        /**
         * These are the same steps as relinkGuideImages, except that an open dialog is used, which
         * also applies file filters for the current file.
         */
        private fun relinkImage(
            appCtrl: CEAppCtrl,
            sceneDocument: CSceneDocument,
            parentFrame: CFrame,
            source: CMvTrack_Image_Source
        ) {
            val srcFile = source.resourceRef.srcFile

            val files = showOpenFileDialog(
                parentFrame,
                srcFile,
                Messages.translate("CUB3-4154")
            ) ?: return

            if (!files.exists()) {
                AppLogger.error("file not found $files")
                return
            }

            val resourceManager = sceneDocument.animation.resourceManager
            val res = resourceManager.getResourceFor(files)
            val resource = res as? CResource_Linked_Image<*> ?: run {
                val newRes = CResource_Linked_Image<Any?>(files)
                resourceManager.rootGroup.add(
                    CResourceData(resourceManager, newRes)
                )
                newRes
            }

            // The resource is swapped in before the name check, because the check compares the
            // source's guid after the swap.
            source.replaceImageResource(resource)

            if (source.resourceGuid == resource.guid && !source.isUserRenamed) {
                source.name = resource.srcFile?.nameWithoutExtension ?: source.name
            }

            val srcRes = resourceManager.getResourceFor(srcFile)
            if (srcRes is ACResource_File) {
                ResourceActions.removeResource(
                    appCtrl.completePack,
                    sceneDocument.animationContent,
                    srcRes,
                    ResourceActions.RemoveMode.CANCEL_IF_USING,
                    false
                )
            }

            refreshSceneViews(appCtrl, sceneDocument)
        }

        /**
         * This differs from the other relink methods: resetModel takes the resource, and the
         * track's name is not updated.
         */
        private fun relinkLive2DModel(
            appCtrl: CEAppCtrl,
            sceneDocument: CSceneDocument,
            parentFrame: CFrame,
            source: CMvTrack_Live2DModel_Source
        ) {
            val srcFile = source.resourceRef.srcFile

            val files = showOpenFileDialog(
                parentFrame,
                srcFile,
                Messages.translate("CUB3-1142")
            ) ?: return

            if (!files.exists()) {
                AppLogger.error("file not found $files")
                return
            }

            val resourceManager = sceneDocument.animation.resourceManager
            val res = resourceManager.getResourceFor(files)
            val resource = res as? CResource_Linked_Model ?: run {
                val newRes = CResource_Linked_Model(files)
                resourceManager.rootGroup.add(
                    CResourceData(resourceManager, newRes)
                )
                newRes
            }

            // The old srcFile captured above stays the key for the removal below, even after
            // resetModel changes the source.
            source.resetModel(resource)

            val srcRes = resourceManager.getResourceFor(srcFile)
            if (srcRes is ACResource_File) {
                ResourceActions.removeResource(
                    appCtrl.completePack,
                    sceneDocument.animationContent,
                    srcRes,
                    ResourceActions.RemoveMode.CANCEL_IF_USING,
                    false
                )
            }

            refreshSceneViews(appCtrl, sceneDocument)
        }

        /**
         * These are the same steps as relinkImage, with an extra setup call after the resource
         * swap.
         */
        private fun relinkMoc3(
            appCtrl: CEAppCtrl,
            sceneDocument: CSceneDocument,
            parentFrame: CFrame,
            source: CMvTrack_Moc3_Source
        ) {
            val srcFile = source.resourceRef.srcFile

            val files = showOpenFileDialog(
                parentFrame,
                srcFile,
                Messages.translate("CUB3-4155")
            ) ?: return

            if (!files.exists()) {
                AppLogger.error("file not found $files")
                return
            }

            val resourceManager = sceneDocument.animation.resourceManager
            val res = resourceManager.getResourceFor(files)
            val resource = res as? CResource_Linked_Moc3 ?: run {
                val newRes = CResource_Linked_Moc3(files)
                resourceManager.rootGroup.add(
                    CResourceData(resourceManager, newRes)
                )
                newRes
            }

            source.setMoc3(resource)
            // setup runs after setMoc3, so it works with the new resource; it is given the
            // source's own sceneSource.
            source.setup(source.sceneSource)

            if (source.resourceGuid == resource.guid && !source.isUserRenamed) {
                source.name = resource.srcFile?.nameWithoutExtension ?: source.name
            }

            val srcRes = resourceManager.getResourceFor(srcFile)
            if (srcRes is ACResource_File) {
                ResourceActions.removeResource(
                    appCtrl.completePack,
                    sceneDocument.animationContent,
                    srcRes,
                    ResourceActions.RemoveMode.CANCEL_IF_USING,
                    false
                )
            }

            refreshSceneViews(appCtrl, sceneDocument)
        }

        /**
         * These are the same steps as relinkImage, plus a sound-level pass over the tracks of the
         * current timeline scene.
         */
        private fun relinkSoundTrack(
            appCtrl: CEAppCtrl,
            sceneDocument: CSceneDocument,
            parentFrame: CFrame,
            source: CMvTrack_JavaSoundTrack_Source
        ) {
            val srcFile = source.resourceRef.srcFile

            val files = showOpenFileDialog(
                parentFrame,
                srcFile,
                Messages.translate("CUB3-1146")
            ) ?: return

            if (!files.exists()) {
                AppLogger.error("file not found $files")
                return
            }

            val resourceManager = sceneDocument.animation.resourceManager
            val res = resourceManager.getResourceFor(files)
            val resource = res as? CResource_Linked_Sound<*> ?: run {
                val newRes = CResource_Linked_Sound<Any?>(files)
                resourceManager.rootGroup.add(
                    CResourceData(resourceManager, newRes)
                )
                newRes
            }

            source.replaceSoundResource(resource)

            if (source.resourceGuid == resource.guid && !source.isUserRenamed) {
                source.name = resource.srcFile?.nameWithoutExtension ?: source.name
            }

            // Recompute the sound levels of every track that uses the new resource
            val animation = TimelineState.currentAnimation()
            // A null animation, current scene or track list skips only the level pass; the old
            // resource is still removed and the views are still refreshed below.
            if (animation != null) {
                val scene = animation.currentScene
                if (scene != null) {
                    val allSoundTracks = scene.allSoundTracks
                    if (allSoundTracks != null) {
                        val filtered = allSoundTracks.filter {
                            it.source().resourceGuid == resource.guid
                        }
                        // Each track gets its own fresh DefaultProgress. The value getSoundLevel
                        // returns is not kept here.
                        filtered.forEach { track ->
                            track.source().getSoundLevel(DefaultProgress())
                        }
                    }
                }
            }

            val srcRes = resourceManager.getResourceFor(srcFile)
            if (srcRes is ACResource_File) {
                ResourceActions.removeResource(
                    appCtrl.completePack,
                    sceneDocument.animationContent,
                    srcRes,
                    ResourceActions.RemoveMode.CANCEL_IF_USING,
                    false
                )
            }

            refreshSceneViews(appCtrl, sceneDocument)
        }

        /**
         * The filters depend on the current file. fileFilters[0] is preselected, so the list from
         * AppContext.createFileFilters must hold at least one filter.
         */
        private fun showOpenFileDialog(
            parentFrame: CFrame,
            currentFile: File?,
            title: String
        ): File? {
            val fileFilters = AppContext.createFileFilters(currentFile)
            val fileChooser = FileChooser.openFileChooser()
            fileChooser.setFileFilters(fileFilters)
            fileChooser.setFileFilter(fileFilters[0])
            fileChooser.setTitle(title)

            // The dialog starts in the current file's folder. With a null file, or a file with no
            // parent, the chooser keeps its default folder.
            if (currentFile != null) {
                val parent = currentFile.parentFile
                if (parent != null) {
                    fileChooser.setCurrentDirectory(parent)
                }
            }

            // The callers treat a null result as a cancel and return without changes.
            return fileChooser.showOpenDialog(parentFrame)
        }

        private fun showSaveFileDialog(
            parentFrame: CFrame,
            currentFile: File?,
            title: String
        ): File? {
            val fileChooser = FileChooser.saveFileChooser()
            fileChooser.setTitle(title)

            if (currentFile != null) {
                val parent = currentFile.parentFile
                if (parent != null) {
                    fileChooser.setCurrentDirectory(parent)
                }
            }

            // Unlike the open dialog, this one gets parentFrame.jFrame rather than the CFrame, and
            // it sets no filters.
            return fileChooser.showSaveDialog(parentFrame.jFrame)
        }

        /**
         * This is public, and it runs even when nothing was relinked, for example after a
         * cancelled dialog in relinkSelectedTrack. In that case the scene document's last-modified
         * time is still updated at the end.
         */
        fun refreshSceneViews(appCtrl: CEAppCtrl, sceneDocument: CSceneDocument) {
            // The view context of every scene document in the animation content is reset before
            // the stale-view check below runs.
            sceneDocument.animationContent.sceneDocs.forEach { it.resetAllViewContext() }

            val viewContexts = appCtrl.allViewContext
                .filterIsInstance<CEViewContext_FormAnimationView>()

            // Close views whose model no longer matches their track
            for (viewContext in viewContexts) {
                // The check uses != and so compares with equals. A view is closed when the model
                // it shows no longer equals the model of the track it belongs to.
                if (viewContext.model.source != viewContext.track.model) {
                    viewContext.closeView()
                }
            }

            appCtrl.completePack.updateProject()

            val timelinePalette = TimelineState.timelinePalette()
            // !! throws a NullPointerException when the timeline has no current scene instance, so
            // this method needs an open scene.
            val sceneInstance = TimelineState.currentSceneInstance()!!
            timelinePalette.setSceneInstance(sceneInstance, true)

            // The repaint comes after the project update and the timeline rebind, so the canvas
            // draws the refreshed state.
            appCtrl.completePack.repaintCanvas()
            sceneDocument.updateLastModifiedTime()
        }
}
