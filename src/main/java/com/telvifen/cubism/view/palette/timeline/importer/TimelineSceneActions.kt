/*
 * Provides the timeline's scene actions: building lip-sync scenes from sound resources, applying a
 * lip-sync from a sound track onto a model track, and importing scenes from other animation files
 * into the open project. The public entry points gather choices through modal OK/Cancel dialogs or
 * a file chooser, then pass the confirmed selection to private helpers. createSceneFromSound
 * builds one CSceneSource per sound through addModelTrack and addSoundTrack, and applyLipSync then
 * fills the model's lip-sync sequence from the sound's level curve. The import path runs
 * importAnimationFiles under a progress task, which loads and checks each file and copies the
 * chosen scenes after replaceLinkedResources repoints their linked tracks. Shared state lives in
 * TimelineState and in the controller's update manager, which is told to refresh after each
 * change.
 */
package com.telvifen.cubism.view.palette.timeline.importer

import app.text.Messages

import com.telvifen.core.CopyParam
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.appCtrlImpl.ui.dialog.TargetVersionSelectDialog
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_LipSync
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.res.FileResolver
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_GuideImage_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Image_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Linked
import com.telvifen.cubism.doc.animation.movie.track.isSourceValid
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_GuideImages
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Image
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Model
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Sound
import com.telvifen.cubism.doc.animation.ui.inportScene.SceneImportSettingUI
import com.telvifen.cubism.doc.model.EffectParameterType
import com.telvifen.cubism.view.palette.timeline.Utils.FrameRate
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.UUSerialize
import com.telvifen.type.CArrayList
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.ExtensionFileFilter
import com.telvifen.ui.window.FileChooser
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.DebugUtil
import com.telvifen.util.GuiUtils
import com.telvifen.util.MathUtil
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.log.AppLogger

import java.io.File
import java.util.Locale

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.DataLine

import javax.swing.BorderFactory

import jp.lanlanex.framework.exception.CancelException

/**
 * Holds no state of its own; every action reads what it needs from its arguments or from the app
 * singletons at call time.
 */
object TimelineSceneActions {
    /**
     * Works only when the current view's document is a scene document; otherwise it shows an
     * information message and returns. The user picks one model resource, while the sound side is
     * not a choice: every linked sound resource is used.
     */
    fun openLipSyncFromSoundDialog(ctrl: CEAppCtrl) {
        val view = ctrl.currentViewContext
        val doc = view?.doc as? CSceneDocument ?: run {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-1140"))
            return
        }

        // Both lists come from the animation's resource manager, not from scene tracks, so a sound
        // or model does not have to be placed on the timeline yet.
        val srcTracks = doc.animation.resourceManager.allResourceRef.filterIsInstance<CResource_Linked_Sound<*>>()
        val dstTracks = doc.animation.resourceManager.allResourceRef.filterIsInstance<CResource_Linked_Model>()

        // Without a model there is nothing to carry a lip-sync, so the dialog is never built.
        if (dstTracks.isEmpty()) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-1231"))
            return
        }

        val dialog = OkCancelDialog(Messages.instance.translate("CUBI-0118"))
        // The combo lists names in dstTracks order, so selectedIndex maps straight back into
        // dstTracks on confirm.
        val dstViews = dstTracks.map { it.name }
        val dstView = CComboBox(dstViews)
        dialog.dialog.isModal = true

        val contentBox = CVBox()

        val line1 = CHBox()
        with(line1) {
            +CLabel(Messages.instance.translate("CUB3-1142")).apply {
                prefWidth = 170
                jLabel.border = BorderFactory.createEmptyBorder(10, 30, 10, 0)
            }
            val spacer = CSpacer()
            setHgrow(spacer, FillPolicy.ALWAYS)
            +spacer
            dstView.prefWidth = 200
            // Index 0 exists because the empty case returned above, so confirming without touching
            // the combo picks the first model.
            dstView.selectedIndex = 0
            +dstView
            jComponent.border = BorderFactory.createEmptyBorder(0, 0, 10, 10)
        }
        with(contentBox) { +line1 }

        dialog.content = contentBox

        dialog.onConfirm {
            if (dstTracks.isEmpty())
                return@onConfirm
            val selTrack = dstTracks[dstView.selectedIndex]
            // An empty group means the model has no parameters assigned to lip-sync; in that case
            // a hint naming the lip-sync folder path is shown and no scenes are created.
            val lipSyncGroup =
                selTrack.data.modelInfo.effectParameterGroups.getParameterGroup(EffectParameterType.LIPSYNC)
            if (lipSyncGroup.isEmpty()) {
                UUOption.instance.showHint(
                    Messages.instance.translate("CUB3-1143") + "\n" + String.format(
                        Messages.instance.translate("CUB3-4356"),
                        AppContext.Paths.Folders.lipSyncFolder()
                    ),
                    Messages.instance.translate("CUBI-0003"), "HintLipSyncSetting", false, false
                )
            } else {
                // Passes the full sound list, so one confirm creates as many scenes as there are
                // sound resources.
                createSceneFromSound(ctrl, selTrack, srcTracks)
            }
        }

        dialog.pack()
        GuiUtils.bringWindowsToFront(dialog)
        WindowShowHelper.showAtBounds(
            dialog,
            BoundsKeyManager.BoundsKey.SceneSetting_FromSound
        )
    }

    /**
     * Creates one scene per sound resource, each holding the given model and a lip-sync from that sound.
     */
    private fun createSceneFromSound(
        ctrl: CEAppCtrl,
        track: CResource_Linked_Model,
        database: List<CResource_Linked_Sound<*>>
    ) {
        // The cast relies on the caller having checked for a scene document, although that check
        // read currentViewContext.doc and this line reads currentDoc.
        val view = ctrl.currentDoc!! as CSceneDocument
        val content = view.animationContent

        // Finds the first track in the current scene that uses the chosen model resource; its
        // frame-0 placement is copied onto every new model track, and null leaves the new tracks
        // at their defaults.
        val modelTrack = view.sceneSource.allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>()
            .firstOrNull { it.resourceRef == track }

        val sources = CArrayList<CSceneSource>()
        // Each sound becomes its own scene named after the sound file without extension, so
        // "hello.wav" yields a scene named "hello"; srcFile must be non-null.
        for (tr in database) {
            val file = tr.srcFile!!
            val src = CSceneSource(content.animation, file.nameWithoutExtension)
            val newModelTrack = addModelTrack(track, src, modelTrack)
            val newSoundTrack = addSoundTrack(tr, src)
            // The model track, the movie duration and the workspace end all take the sound's
            // duration, so each scene ends when its sound does; the canvas size is copied from the
            // current document.
            applyLipSync(newModelTrack, newSoundTrack)
            newModelTrack.setDuration(newSoundTrack.duration)
            src.movieInfo.duration = newSoundTrack.duration
            src.movieInfo.workspaceEnd = newSoundTrack.duration
            src.canvas.pixelWidth = view.width
            src.canvas.pixelHeight = view.height
            sources += src
        }

        // Only the last scene goes through the one-argument addScene; the earlier ones pass false,
        // so whatever the default call adds happens once, for the last scene.
        for ((index, source) in sources.withIndex()) {
            if (index == sources.lastIndex) {
                content.addScene(source)
            } else {
                content.addScene(source, false)
            }
        }

        //reflect data
        ctrl.completePack.updateManager.updateScene(content)
    }

    /**
     * Writes lip-sync keys into the model track's lip-sync sequence from the sound's level curve.
     * It checks the model's lip-sync group again because openLipSyncTrackDialog reaches it without
     * that check. The work runs in a progress task, and a missing sequence is reported through the
     * error flag after runWithProgress returns.
     */
    private fun applyLipSync(
        modelTrack: CMvTrack_Live2DModel_Source,
        soundTrack: CMvTrack_JavaSoundTrack_Source
    ) {
        val lipSyncFolder = modelTrack.model.modelInfo.effectParameterGroups.getParameterGroup(
            EffectParameterType.LIPSYNC
        )
        if (lipSyncFolder.isEmpty()) {
            UUOption.instance.showHint(
                Messages.instance.translate("CUB3-3688") + Messages.instance.lookup("\n") +
                        String.format(
                            Messages.instance.translate("CUB3-4356"),
                            AppContext.Paths.Folders.lipSyncFolder()
                        ),
                Messages.instance.translate("CUBI-0003"), "HintLipSyncSetting", false, false
            )
            return
        }

        var error = false
        SwingTaskRunner.instance.runWithProgress { handler ->
            TrackEditUtils.instance.commitTrackEdit(modelTrack)

            // The safe calls mean a missing effect, an attribute of another type, or a value that
            // is not a mutable sequence all end as seq == null.
            val ee = modelTrack.lipSyncEffect
            val attr = ee?.getAttr(CMvEffect_LipSync.getLipSyncKey()) as? CMvAttrF
            val seq = attr?.valueData as? CMutableSequence
            if (seq == null) {
                error = true
                return@runWithProgress
            }

            val srcFile =
                soundTrack.movieRef.srcFile!!
            val clip: Clip
            run {
                // Only the file's header format is read here; the Clip line is obtained for that
                // format, and its frame rate (audio frames per second) ends up in audioVolume.
                val audioInputStream = AudioSystem.getAudioFileFormat(srcFile)
                val format: AudioFormat = audioInputStream.format
                val info = DataLine.Info(
                    Clip::class.java,
                    format
                )
                clip = AudioSystem.getLine(info)!! as Clip
            }
            val audioVolume = clip.format.frameRate

            // A null level function ends the task silently, with no error message and without
            // reaching finishEdit.
            val function = soundTrack.getSoundLevel(handler.progressMonitor())
                ?: return@runWithProgress

            for (frameIdx in soundTrack.start..soundTrack.end) {
                // Converts the frame's offset from startFrame into an audio frame index: at 1/30 s
                // per frame and 44100 frames per second, offset 30 gives 1 s, so begin = 44100. t
                // is the same offset in seconds, used for the level lookup.
                val begin = (frameIdx - soundTrack.startFrame) * FrameRate.instance.secondsPerFrame() * audioVolume
                val t = (frameIdx - soundTrack.startFrame) * FrameRate.instance.secondsPerFrame()

                // clear the existing key at this frame
                clip.framePosition = begin.toInt()
                // Every key in start..end is removed, so old lip-sync values inside the sound's
                // span never survive between the new keys.
                seq.removeDoubleValueAuto(frameIdx)

                //using every two frames
                if ((frameIdx - soundTrack.start) % 2 == 0) {
                    // Keys go only on even offsets from start: with start 10 and end 15, frames
                    // 10, 12 and 14 get a level, and 11, 13 and 15 stay empty after the removal
                    // above.
                    seq.setDoubleValueAuto(frameIdx, function.getLevel01(t))
                }

            }
            // The sequence is notified once after the loop, then the edit is closed and the
            // timeline is refreshed and repainted.
            CMutableSequence.notifyDataChanged(seq)
            TrackEditUtils.instance.finishEdit()
            TimelineState.instance.refresh()
            TimelineState.instance.completePack.repaintCanvas()
        }
        if (error) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2034"))
        }

    }

    /**
     * Creates a model track from the resource file and appends it to the scene root. When a
     * template track exists, its frame-0 position and anchor are written as keys at frame 0, and
     * its frame-0 scale becomes the new track's base scale values. The template's visualEffect is
     * forced non-null.
     */
    private fun addModelTrack(
        res: CResource_Linked_Model,
        src: CSceneSource,
        modelTrack: CMvTrack_Live2DModel_Source?
    ): CMvTrack_Live2DModel_Source {
        val file = res.srcFile!!
        val newTr = CMvTrack_Live2DModel_Source.create(src, file)
        newTr.visualEffect?.run {
            if (modelTrack != null) {
                this.attrXY.setValueAuto(0, modelTrack.visualEffect!!.attrXY.getPoint(0))
                this.attrAnchorXY.setValueAuto(0, modelTrack.visualEffect!!.attrAnchorXY.getPoint(0))
                this.attrScaleX.valueData?.baseValue =
                    modelTrack.visualEffect!!.attrScaleX.getDoubleValue(0)
                this.attrScaleY.valueData?.baseValue =
                    modelTrack.visualEffect!!.attrScaleY.getDoubleValue(0)
            }
        }
        src.rootTrack.addChild(newTr)
        return newTr
    }

    /**
     * The sound track is named after its file and inserted at child index 0 of the root, while
     * addModelTrack appends its track to the end.
     */
    private fun addSoundTrack(tr: CResource_Linked_Sound<*>, src: CSceneSource) =
        CMvTrack_JavaSoundTrack_Source(
            src,
            tr.srcFile!!.nameWithoutExtension,
            tr,
            src.movieInfo,
            GVector2(0f, 0f)
        ).also { src.rootTrack.addChild(it, 0) }

    /**
     * Uses tracks of the current scene rather than resources. Both lists are reversed from
     * allTracks order, and the combos show the track objects themselves. sceneSource must be
     * non-null.
     */
    fun openLipSyncTrackDialog() {
        val dialog = OkCancelDialog(Messages.instance.translate("CUBI-0162"))
        val srcTracks = TimelineState.instance.sceneSource!!.allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>().reversed()
        val dstTracks = TimelineState.instance.sceneSource!!.allTracks.filterIsInstance<CMvTrack_JavaSoundTrack_Source>().reversed()

        val srcView = CComboBox(srcTracks)
        val dstView = CComboBox(dstTracks)
        dialog.dialog.isModal = true

        // The dialog needs at least one model track and one sound track; otherwise only an
        // information message is shown.
        if (srcTracks.isNotEmpty() && dstTracks.isNotEmpty()) {
            val contentBox = CVBox()

            val line1 = CHBox()
            with(line1) {
                +CLabel(Messages.instance.translate("CUB3-1142")).apply {
                    prefWidth = 170
                    jLabel.border = BorderFactory.createEmptyBorder(10, 30, 10, 0)
                }
                val spacer = CSpacer()
                setHgrow(spacer, FillPolicy.ALWAYS)
                +spacer
                srcView.prefWidth = 200
                // Index 0 is valid in both combos because both lists were checked as non-empty.
                srcView.selectedIndex = 0
                +srcView
                jComponent.border = BorderFactory.createEmptyBorder(0, 0, 10, 10)
            }
            with(contentBox) { +line1 }

            val line2 = CHBox()
            with(line2) {
                +CLabel(Messages.instance.translate("CUB3-1146")).apply {
                    prefWidth = 170
                    jLabel.border = BorderFactory.createEmptyBorder(10, 30, 10, 0)
                }
                val spacer = CSpacer()
                setHgrow(spacer, FillPolicy.ALWAYS)
                +spacer
                dstView.prefWidth = 200
                dstView.selectedIndex = 0
                +dstView
                jComponent.border = BorderFactory.createEmptyBorder(0, 0, 10, 10)
            }
            with(contentBox) { +line2 }

            dialog.content = contentBox

            dialog.onConfirm {
                // No lip-sync group check happens here; applyLipSync does its own and shows a hint
                // if the model has none.
                applyLipSync(
                    srcTracks[srcView.selectedIndex], dstTracks[dstView.selectedIndex]
                )
            }

            dialog.pack()
            GuiUtils.bringWindowsToFront(dialog)
            WindowShowHelper.showAtBounds(
                dialog,
                BoundsKeyManager.BoundsKey.SceneSetting_Lipsync
            )
        } else {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-1145"))
        }
    }

    /**
     * Lets the user pick animation files and imports their scenes into the project.
     *
     * @param ctrl app controller
     */
    fun importSceneFiles(ctrl: CEAppCtrl) {
        // Import targets are the animation-file contents among the current project's children;
        // with none, the action returns without any message.
        val projects = ctrl.completePack.currentProject.children.filterIsInstance<CAnimationFileContent>()
        if (projects.isEmpty()) return

        val chooser = FileChooser.instance.newChooser()
        val exts = arrayOf<ExtensionFileFilter>(AppContext.animationFileFilter(), AppContext.sceneFileFilter())
        chooser.setFilters(exts)
        chooser.setFilter(AppContext.fileFilters()[3])
        val files = chooser.chooseFiles() ?: return

        // Unsupported files are dropped silently, and if none remain nothing happens.
        val filterdFiles = files.filter {
            AppContext.isSupportedFile(it)
        }
        if (filterdFiles.isEmpty()) return

        // Importing the single open animation file into itself is refused up front; with more
        // files or projects, importAnimationFiles skips each file that has no other project to go
        // into.
        if (filterdFiles.size == 1 && projects.size == 1 && filterdFiles[0].canonicalPath == projects[0].file?.canonicalPath) {
            UUOption.instance.showWarning(Messages.instance.translate("CUB3-3687"))
            return
        }

        SwingTaskRunner.instance.runWithProgress { handler ->
            handler.runTask(filterdFiles.size, Messages.instance.translate("CUB3-2920"), false) {
                importAnimationFiles(filterdFiles, projects, handler)
            }
        }

        // The project view update is queued on the UI thread after the import task has been
        // started.
        UiThreads.instance.invokeLater {
            ctrl.completePack.updateManager.updateProject()
        }
    }

    /**
     * Handles one file at a time: pick a project, check the extension, ask the user, check the
     * format version, load, check the track sources, make sure a target version is set, then show
     * the import dialog and copy the chosen scenes. A failure at any step skips that file with
     * continue; only a null answer to the prompt ends the whole run.
     */
    fun importAnimationFiles(
        files: List<File>?,
        projects: List<CAnimationFileContent>,
        progressHandler: ActionCallback
    ) {
        if (files == null)
            return

        files@ for (file in files) {
            // Resets the progress total to one unit for each file.
            progressHandler.setTotal(1)

            // needs another animation file in the project to import into
            val c = projects.firstOrNull { it.file?.canonicalPath != file.canonicalPath } ?: continue

            // Files without the animation or scene extension are refused here with a warning and
            // the loop moves on.
            if (file.extension.lowercase(Locale.ROOT) != AppContext.animationExtension() && file.extension.lowercase(
                    Locale.ROOT
                ) != AppContext.sceneExtension()
            ) {
                val message = Messages.instance.translate("CUB3-3092")
                UUOption.instance.showWarning(message)
                continue
            }

            // A true answer falls through to loading; the false and null cases are handled below.
            val askMsg = String.format(Messages.instance.translate("CUB3-2921"), file.name)
            val yesno =
                UUOption.instance.askCustomChoice(
                    askMsg,
                    customOption = Messages.instance.translate("CUB3-2922")
                )
            // false: skip this file
            if (yesno == false) {
                continue
            }

            // null: cancel the whole import
            else if (yesno == null) {
                return
            }

            val root = FileResolver()
            root.rootDir = file
            val animation: CAnimation
            try {
                // Reads the raw XML first so the version can be checked before a full load. A
                // missing attribute gives -1, which never exceeds the current version. A
                // non-numeric value makes parseLong throw, and that lands in the Throwable
                // handler.
                val xml = UUSerialize.getXmlFromSerializedFile(file)
                val rootEl = xml.rootElement
                val fileFormatVersion = rootEl?.getAttributeValue("fileFormatVersion")
                val version = if (fileFormatVersion != null) {
                    java.lang.Long.parseLong(fileFormatVersion)
                } else {
                    -1L
                }
                // In normal mode, a file newer than the app shows both version labels and is
                // skipped; in developer mode it only logs a warning and loading goes on.
                if (version > AppContext.currentFileFormatVersion()) {
                    val str1 =
                        formatCubismVersion(AppContext.currentFileFormatVersion())
                    val str2 = formatCubismVersion(version)

                    if (!DebugUtil.developerMode) {
                        var str =
                            Messages.instance.translate("CUB3-2924")
                        str += "\n\n" + String.format(Messages.instance.translate("CUB3-2925"), str1)
                        str += "\n" + String.format(Messages.instance.translate("COR3-0333"), str2)

                        UUOption.instance.showMessage(str)
                        continue
                    } else {
                        AppLogger.instance.warn(
                            (Messages.instance.translate("CUB3-2923")
                                    + Messages.instance.translate("CUBI-1196")
                                    + Messages.instance.translate("CUBI-1197")
                                    + Messages.instance.translate("CUBI-1198"))
                        )
                    }
                }

                animation = CAnimation.load(file, false, root)

                var error = false
                // A single track with an invalid source marks the file bad; the break leaves only
                // the inner loop, and the result is the same either way. The file is then skipped
                // with a message.
                for (scene in animation.scenes) {
                    for (tr in scene.allTracks) {
                        if (!tr.isSourceValid) {
                            error = true
                            break
                        }
                    }
                }
                if (error) {
                    UUOption.instance.showMessage(Messages.instance.translate("CUB3-3005"))
                    continue
                }

                animation.setup()
                animation.verify(true)
            } catch (e: CancelException) {
                continue
            } catch (t: Throwable) {
                AppLogger.instance.error("Animation file format error : ${file.name}")
                continue
            }

            // An animation with no target version gets the selection dialog; if it is still
            // unselected afterwards, the file is skipped.
            if (animation.targetVersion == CETargetVersion.Animation.UNSELECTED) {
                TargetVersionSelectDialog.instance.show(
                    animation,
                    false
                )
                if (animation.targetVersion == CETargetVersion.Animation.UNSELECTED) {
                    continue
                }
            }

            // Load was successful

            val available = projects.filter { it.file?.path != file.path }
            val sortedAvailable = available.sortedWith(AnimationNameComparator())
            val currentAnimationName = animation.file?.name ?: file.name
            val importDialog = SceneImportSettingUI(sortedAvailable, animation, currentAnimationName)

            val win = GuiUtils.getCFrame()
            // Closing the dialog without a result skips this file.
            var result = importDialog.showImportDialog(win) ?: continue

            // Repeats until the user has chosen both a target and at least one scene; cancelling
            // during a retry moves on to the next file through the files label.
            while (result.exportTo == null || result.importScenes.isEmpty()) {
                UUOption.instance.showWarning(Messages.instance.translate("CUB3-2926"))
                result = importDialog.showImportDialog(win) ?: continue@files
            }

            // Do import
            for (scene in result.importScenes) {
                // Resources are repointed on the loaded scene before copying, so the duplicate
                // refers to resources owned by the target animation.
                replaceLinkedResources(scene, result.exportTo!!)
                val copyP = CopyParam(CopyParam.CopyMode.DUPLICATE, false)
                // A null result from the duplicate copy skips only this scene; the remaining
                // chosen scenes are still imported.
                val imported = copyP.runWithPostProcess {
                    scene.deepCopy(copyP)
                } ?: continue
                val tag = result.additionalTag
                // A non-blank extra tag is appended after a space, so tag "intro" plus "v2"
                // becomes "intro v2".
                if (!tag.isNullOrBlank()) {
                    imported.tag += " ${result.additionalTag}"
                }
                result.exportTo!!.addScene(imported, false)
            }

            // the sources changed, so refresh the current scene
            TimelineState.instance.currentSceneSource?.document?.run {
                animationContent.completePack.updateManager.updateScene(animationContent)
            }

            result.exportTo!!.updateLastModifiedTimeOfAllDocs()
        }
    }

    // Points linked tracks at resources of the target animation, adding missing resources to its root group.
    private fun replaceLinkedResources(
        scene: CSceneSource,
        exportTo: CAnimationFileContent
    ) {
        val tracks = scene.allTracks.filterIsInstance<ICMvTrack_Linked<*>>()
        for (tr in tracks) {
            // For example, a track whose GUID maps in the target to "face.model3" while its own
            // file is also "face.model3" is skipped; if the names differ, it falls through to
            // lookup by file.
            val existingName = exportTo.animation.resourceManager.getResource(tr.resourceGuid)?.resourceRef?.srcFile?.name
            if (existingName != null && existingName == tr.resourceRef.srcFile?.name) {
                continue
            }
            if (tr is CMvTrack_Live2DModel_Source) {
                var res =
                    exportTo.animation.resourceManager.getResourceFor(tr.resourceRef.srcFile!!) as? CResource_Linked_Model
                if (res == null) {
                    res = CResource_Linked_Model(tr.resourceRef.srcFile!!)
                    exportTo.animation.resourceManager.rootGroup.add(res)
                }
                tr.replaceModelResource(res)
            } else if (tr is CMvTrack_Image_Source) {
                var res =
                    exportTo.animation.resourceManager.getResourceFor(tr.resourceRef.srcFile!!) as? CResource_Linked_Image<*>
                if (res == null) {
                    res = CResource_Linked_Image<Any?>(tr.resourceRef.srcFile!!)
                    exportTo.animation.resourceManager.rootGroup.add(res)
                }
                tr.replaceImageResource(res)
            } else if (tr is CMvTrack_GuideImage_Source) {
                var res =
                    exportTo.animation.resourceManager.getResourceFor(tr.resourceRef.srcFile!!) as? CResource_Linked_GuideImages<*>
                if (res == null) {
                    res = CResource_Linked_GuideImages<Any?>(tr.resourceRef.srcFile!!)
                    exportTo.animation.resourceManager.rootGroup.add(res)
                }
                tr.replaceGuideImagesResource(res)
            } else if (tr is CMvTrack_JavaSoundTrack_Source) {
                var res =
                    exportTo.animation.resourceManager.getResourceFor(tr.resourceRef.srcFile!!) as? CResource_Linked_Sound<*>
                if (res == null) {
                    res = CResource_Linked_Sound<Any?>(tr.resourceRef.srcFile!!)
                    exportTo.animation.resourceManager.rootGroup.add(res)
                }
                tr.replaceSoundResource(res)
            }
        }
    }

    @JvmStatic
    private fun formatCubismVersion(version: Long): String {
        // Animation file format version
        // major = 10^8
        // minor = 10^6
        // patch = 10^4

        val f1 = 100
        val f2 = 100

        // Each part is the version divided by a power of ten, kept to two digits by % 100:
        // 405000000 gives major 405000000/10^8 = 4, minor 405 % 100 = 5 and patch 40500 % 100 = 0,
        // so the label ends in "4.5.0".
        val major = (version / MathUtil.pow(10.0f, 8.0f).toInt()).toInt()
        val minor = (version / MathUtil.pow(10.0f, 6.0f).toInt()).toInt() % f1
        val patch = (version / MathUtil.pow(10.0f, 4.0f).toInt()).toInt() % f2

        return "Cubism $major.$minor.$patch"
    }

}
