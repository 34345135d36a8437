/*
 * Dispatches the animation, scene, timeline and export commands by their id, and holds editor-wide
 * state around them: stopping the motion in the views, showing palettes and the dock area, the
 * platform's quit request, and the notice and download address an update check hands in. execute
 * compares the id with the constants in Commands and returns false for any other id, so the caller
 * can try other handlers; each handled command that does not return early ends with a canvas
 * repaint. Most scene commands act only when the current document is a scene document. The notice
 * state is kept in plain fields, written by the setters and read back by the notice getters.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.appCtrlImpl.ui.animationPhysicsBaking.AnimationPhysicsBaking
import com.telvifen.cubism.appCtrlImpl.ui.dialog.TargetVersionSelectDialog
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.io.Motion3ExportDialog
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.dialog.FadeSettingPanel
import com.telvifen.cubism.view.palette.timeline.importer.TimelineSceneActions
import com.telvifen.cubism.view.palette.timeline.TimelineMenuActions
import com.telvifen.cubism.view.palette.timeline.ParamCtrlMenuActions
import com.telvifen.cubism.view.palette.timeline.BookmarkMenuActions
import com.telvifen.cubism.doc.animation.io.export.MotionSyncPresetDialog
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.bake.MotionSyncBaker
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.bake.MotionSyncBakeDialog
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import jp.telvifen.anime.io.video.VideoExportSettings
import java.io.File
import kotlin.jvm.internal.Ref
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.util.UUConfig
import java.util.UUID

/**
 * アプリケーション全体の表示とお知らせの状態を扱う。
 *
 * The motion shown in the views (reset on a new model and on request), the palettes shown on
 * request, the quit request of the system, and the notice the update check received.
 */
object AnimationController {
    /**
     * Gives Java-style callers the single instance, which is the object itself.
     */
    val instance get() = this

    /**
     * Settings key under which getUuid stores the id it creates, so that later runs read the same
     * id back.
     */
    private const val UUID_KEY = "AnimationController.uuid"

    /** The notice of the last update check, null when there was none. */
    private var notice: String? = null

    /** The download address the last update check gave. */
    var downloadUrl: String? = null
        /**
         * Only applyDownloadUrl writes it; other code can only read it.
         */
        private set

    // ------------------------------------------------------------------ commands of the animation menus

    /** The commands of the animation, scene and export menus. */
    object Commands {
        /**
         * Each id here needs a matching branch in execute; an id with no branch falls to the else
         * branch, where execute returns false and does not repaint.
         */
        const val ADD_SCENE = "CMD_ADD_SCENE"
        const val IMPORT_SCENE_FROM_ANIMATION = "CMD_IMPORT_SCENE_FROM_ANIMATION"
        const val CREATE_SCENE_FROM_SOUNDS = "CMD_CREATE_SCENE_FROM_SOUNDS"
        const val LIPSYNC = "CMD_LIPSYNC"
        const val PARAM_CTRL_BAKE = "CMD_PARAM_CTRL_BAKE"
        const val BAKE_PHYSICS = "CMD_BAKE_PHYSICS"
        const val BAKE_MOTION_SYNC = "CMD_BAKE_MOTION_SYNC"
        const val FADE_SETTING = "CMD_FADE_SETTING"
        const val EXPORT_MOTION = "CMD_EXPORT_MOTION"
        /**
         * The text of this id differs from the constant's name; menus and shortcut maps bind the
         * text, not the name.
         */
        const val EXPORT_VIDEO = "CMD_EXPORT_SCENE_AS_VIDEO"
        const val REPLACE_TRACK_RESOURCE = "CMD_REPLACE_TRACK_RESOURCE"
        const val RELOAD_MODEL = "CMD_RELOAD_MODEL"
        const val REPLACE_MODEL = "CMD_REPLACE_MODEL"
        const val PLAY_STOP = "CMD_PLAY_STOP"
        const val TOGGLE_PLAYBACK_CACHE = "CMD_TOGGLE_PLAYBACK_CACHE"
        const val TOGGLE_PARAM_CTRL_TARGET_TRACKING = "CMD_TOGGLE_PARAM_CTRL_TARGET_TRACKING"
        const val TOGGLE_PARAM_CTRL_MARKER = "CMD_TOGGLE_PARAM_CTRL_MARKER"
        /**
         * The text of this id ends differently from the constant's name; it is the text that must
         * match.
         */
        const val TOGGLE_MOTION_PATH = "CMD_TOGGLE_MOTION_PATH_ANIMATOR"
        const val TOGGLE_PARAMETER_BOOKMARK_LABEL = "CMD_TOGGLE_PARAMETER_BOOKMARK_LABEL"
        const val MOVE_START = "CMD_MOVE_START"
        const val MOVE_END = "CMD_MOVE_END"
        const val MOVE_START_WORKSPACE = "CMD_MOVE_START_WORKSPACE"
        const val MOVE_END_WORKSPACE = "CMD_MOVE_END_WORKSPACE"
        const val PREV_FRAME = "CMD_PREV_FRAME"
        const val NEXT_FRAME = "CMD_NEXT_FRAME"
        const val PREV_KEYFRAME = "CMD_PREV_KEYFRAME"
        const val NEXT_KEYFRAME = "CMD_NEXT_KEYFRAME"
        const val PREV_TRACK_KEYFRAME = "CMD_PREV_TRACK_KEYFRAME"
        const val NEXT_TRACK_KEYFRAME = "CMD_NEXT_TRACK_KEYFRAME"
        const val PREV_TIMELINE_MARKER = "CMD_PREV_TIMELINE_MARKER"
        const val NEXT_TIMELINE_MARKER = "CMD_NEXT_TIMELINE_MARKER"
        const val PREV_ONIONSKIN_MARKER = "CMD_PREV_ONIONSKIN_MARKER"
        const val NEXT_ONIONSKIN_MARKER = "CMD_NEXT_ONIONSKIN_MARKER"
        const val SET_START_WORKSPACE = "CMD_SET_START_WORKSPACE"
        const val SET_END_WORKSPACE = "CMD_SET_END_WORKSPACE"
        const val SET_START_TRACK = "CMD_SET_START_TRACK"
        const val SET_END_TRACK = "CMD_SET_END_TRACK"
        const val MOVE_TRACK_INDICATOR = "CMD_MOVE_TRACK_INDICATOR"
        const val SHOW_FULL_WORKSPACE = "CMD_SHOW_FULL_WORKSPACE"
        const val SHOW_FULL_SCENE = "CMD_SHOW_FULL_SCENE"
        const val SHOW_DEFAULT_ZOOM = "CMD_SHOW_DEFAULT_ZOOM"
        const val ADD_TIMELINE_MARKER = "CMD_ADD_TIMELINE_MARKER"
        const val REFLECT_FADE = "CMD_REFLECT_FADE"
        const val CREATE_FORM_ANIMATION_KEY = "CMD_CREATE_FORM_ANIMATION_KEY"
        const val SHOW_ANIMATION_PREVIEW_SETTING = "CMD_SHOW_ANIMATION_PREVIEW_SETTING"
        const val SWITCH_LOOP_EDITING_SUPPORT = "CMD_SWITCH_LOOP_EDITING_SUPPORT"
        const val PARAM_CTRL_CALC_ORDER_SETTING = "CMD_PARAM_CTRL_CALC_ORDER_SETTING"
        const val PARAM_CTRL_REVERSE_LINE = "CMD_PARAM_CTRL_REVERSE_LINE"
        const val PARAM_CTRL_SPLIT_LINE = "CMD_PARAM_CTRL_SPLIT_LINE"
        const val PARAM_CTRL_CONVERT_TO_LINE = "CMD_PARAM_CTRL_CONVERT_TO_LINE"
        const val PARAM_CTRL_DISPLAY_SETTING = "CMD_PARAM_CTRL_DISPLAY_SETTING"
        const val SHOW_PARAMETER_BOOKMARK_OF_SELECTED_ATTRIBUTES = "CMD_SHOW_PARAMETER_BOOKMARK_OF_SELECTED_ATTRIBUTES"
        const val REMOVE_LABELS_ON_SELECTED_TRACKS = "CMD_REMOVE_LABELS_ON_SELECTED_TRACKS"
        const val COPY_PARAMETER_BOOKMARK_LABEL = "CMD_COPY_PARAMETER_BOOKMARK_LABEL"
        const val SHOW_LABEL_COPY_DIALOG = "CMD_SHOW_LABEL_COPY_DIALOG"
    }

    /** Runs [cmd] when it is a command of the animation; false for any other. */
    fun execute(ctrl: CEAppCtrl, cmd: String, args: Map<Any, Any>): Boolean {
        // Null when the current document is not a scene. Commands that need a scene then do
        // nothing, but they still count as handled and still get the final repaint.
        val sceneDoc = ctrl.currentDoc as? CSceneDocument
        when (cmd) {
            // Works with or without a scene: without one, addScene starts a new animation.
            Commands.ADD_SCENE -> addScene(ctrl, sceneDoc)
            Commands.IMPORT_SCENE_FROM_ANIMATION -> TimelineSceneActions.importSceneFiles(ctrl)
            Commands.CREATE_SCENE_FROM_SOUNDS -> TimelineSceneActions.openLipSyncFromSoundDialog(ctrl)
            Commands.LIPSYNC -> if (sceneDoc != null) TimelineSceneActions.openLipSyncTrackDialog()
            // Unlike its neighbours, this command runs without checking for a scene document.
            Commands.PARAM_CTRL_BAKE -> SceneBakeAction(ctrl).bake()
            Commands.BAKE_PHYSICS -> if (sceneDoc != null) AnimationPhysicsBaking.show(ctrl)
            Commands.BAKE_MOTION_SYNC -> if (sceneDoc != null) bakeMotionSync(sceneDoc)
            Commands.FADE_SETTING -> {
                // If there is no scene, no timeline info or no track source, the command ends here
                // with true and skips the final repaint.
                val track = sceneDoc?.sceneSource?.timelineInfo?.trackSource ?: return true
                // Commits the track's pending edit before the panel opens, so the panel starts
                // from the committed state. After the panel closes, the edit is finished or
                // cancelled and the timeline is redrawn.
                TrackEditUtils.commitTrackEdit(track)
                // Only the selected attributes that belong to this same track, compared by
                // identity, go to the panel; attributes selected on other tracks are left out.
                FadeSettingPanel(track, TimelineState.selectedAttrs.filter { it.track === track }).showDialog()
                TrackEditUtils.finishOrCancelEdit()
                TimelineState.refreshView()
            }
            Commands.EXPORT_MOTION -> if (sceneDoc != null) Motion3ExportDialog.exportMotions(sceneDoc.animationContent)
            Commands.EXPORT_VIDEO -> if (sceneDoc != null) exportVideo(ctrl, sceneDoc)
            Commands.REPLACE_TRACK_RESOURCE ->
                if (sceneDoc != null) SceneResourceRelinker.relinkSelectedTrack(ctrl, sceneDoc, ctrl.mainFrameCtrl.mainFrame)
            Commands.RELOAD_MODEL -> if (sceneDoc != null) SceneResourceRelinker.reloadSelectedModel(ctrl, sceneDoc, ctrl.mainFrameCtrl.mainFrame)
            Commands.REPLACE_MODEL -> if (sceneDoc != null) SceneResourceRelinker.replaceSelectedModel(ctrl, sceneDoc, ctrl.mainFrameCtrl.mainFrame)
            // Toggles playback: a palette that is playing stops, and one that is stopped starts
            // playing.
            Commands.PLAY_STOP -> TimelineState.palette.let { if (it.isPlaying) it.stop() else it.play() }
            // This and the next toggles flip a stored setting in place and call nothing else; the
            // common repaint at the end shows the change.
            Commands.TOGGLE_PLAYBACK_CACHE -> AppSetting.animation.enablePlaybackCache = !AppSetting.animation.enablePlaybackCache
            Commands.TOGGLE_PARAM_CTRL_TARGET_TRACKING ->
                AppSetting.animation.isShowParamCtrlTargetTracking = !AppSetting.animation.isShowParamCtrlTargetTracking
            Commands.TOGGLE_PARAM_CTRL_MARKER -> AppSetting.animation.isShowParamCtrlMarker = !AppSetting.animation.isShowParamCtrlMarker
            // Flips the enable flag of the animation's motion path setting in place.
            Commands.TOGGLE_MOTION_PATH -> AppSetting.tool.motionPathSetting.animation.let { it.isEnable = !it.isEnable }
            Commands.TOGGLE_PARAMETER_BOOKMARK_LABEL -> {
                // The label flag is flipped once, and then every view is refreshed. Only scene
                // views and form animation views have a bookmark label controller; the safe casts
                // skip every other kind of view.
                AppSetting.animation.parameterBookmarkSetting.let { it.hideParameterBookmarkLabel = !it.hideParameterBookmarkLabel }
                for (view in ctrl.completePack.allViewContext) {
                    (view as? CEViewContext_SceneView)?.parameterBookmarkLabelController?.refresh()
                    (view as? CEViewContext_FormAnimationView)?.parameterBookmarkLabelController?.refresh()
                }
                // Keeps the menu's state in step with the flipped flag.
                ctrl.mainFrameCtrl.viewCtrl.updateHideParameterBookmarkLabel()
            }
            Commands.MOVE_START, Commands.MOVE_END, Commands.MOVE_START_WORKSPACE, Commands.MOVE_END_WORKSPACE,
            Commands.PREV_FRAME, Commands.NEXT_FRAME -> {
                // Without a current scene source or its movie info, these navigation commands end
                // here with true and no repaint.
                val info = TimelineState.currentSceneSource()?.movieInfo ?: return true
                // Picks the target frame for each command. For example, in a scene with a duration
                // of 100: at frame 10, NEXT_FRAME gives 11; at frame 100, coerceAtMost keeps it at
                // 100; MOVE_END gives 100.
                val frame = when (cmd) {
                    Commands.MOVE_START -> 0
                    Commands.MOVE_END -> info.duration
                    Commands.MOVE_START_WORKSPACE -> info.workspaceStart
                    Commands.MOVE_END_WORKSPACE -> info.getWorkspaceEnd(true)
                    Commands.PREV_FRAME -> TimelineState.currentFrame - 1
                    else -> (TimelineState.currentFrame + 1).coerceAtMost(info.duration)
                }
                // as the rewind button of the timeline does
                TimelineState.palette.stop()
                // Moves the timeline to the computed frame and refreshes the view there.
                TimelineState.refreshAt(frame)
            }
            // For the move commands, false means previous and true means next. For the bound
            // setters below, true means start and false means end.
            Commands.PREV_KEYFRAME -> TimelineMenuActions.moveToKey(false)
            Commands.NEXT_KEYFRAME -> TimelineMenuActions.moveToKey(true)
            Commands.PREV_TRACK_KEYFRAME -> TimelineMenuActions.moveToTrackKey(false)
            Commands.NEXT_TRACK_KEYFRAME -> TimelineMenuActions.moveToTrackKey(true)
            Commands.PREV_TIMELINE_MARKER -> TimelineMenuActions.moveToMarker(false)
            Commands.NEXT_TIMELINE_MARKER -> TimelineMenuActions.moveToMarker(true)
            Commands.PREV_ONIONSKIN_MARKER -> TimelineMenuActions.moveToOnionSkinMarker(false)
            Commands.NEXT_ONIONSKIN_MARKER -> TimelineMenuActions.moveToOnionSkinMarker(true)
            Commands.SET_START_WORKSPACE -> TimelineMenuActions.setWorkspaceBound(true)
            Commands.SET_END_WORKSPACE -> TimelineMenuActions.setWorkspaceBound(false)
            Commands.SET_START_TRACK -> TimelineMenuActions.setTrackBound(true)
            Commands.SET_END_TRACK -> TimelineMenuActions.setTrackBound(false)
            Commands.MOVE_TRACK_INDICATOR -> TimelineMenuActions.moveTrackToIndicator()
            Commands.SHOW_FULL_WORKSPACE -> TimelineMenuActions.showFullWorkspace()
            Commands.SHOW_FULL_SCENE -> TimelineMenuActions.showFullScene()
            Commands.SHOW_DEFAULT_ZOOM -> TimelineMenuActions.showDefaultZoom()
            Commands.ADD_TIMELINE_MARKER -> TimelineMenuActions.addMarker()
            Commands.REFLECT_FADE -> TimelineMenuActions.reflectFade()
            // The key is created through the current view context.
            Commands.CREATE_FORM_ANIMATION_KEY -> TimelineMenuActions.createFormAnimationKey(ctrl.currentViewContext)
            Commands.SHOW_ANIMATION_PREVIEW_SETTING -> TimelineMenuActions.showPreviewSettings()
            // Sets the menu item's check state from the value switchLoopEditingSupport returns, so
            // the menu shows the state after the switch.
            Commands.SWITCH_LOOP_EDITING_SUPPORT ->
                ctrl.mainFrameCtrl.viewCtrl.menuItem_switch_loop_editing_support.isSelected = TimelineMenuActions.switchLoopEditingSupport()
            Commands.PARAM_CTRL_CALC_ORDER_SETTING -> ParamCtrlMenuActions.showCalcOrderSettings()
            Commands.PARAM_CTRL_REVERSE_LINE -> ParamCtrlMenuActions.reverseLineDirection()
            Commands.PARAM_CTRL_SPLIT_LINE -> ParamCtrlMenuActions.splitLineParamCtrl()
            Commands.PARAM_CTRL_CONVERT_TO_LINE -> ParamCtrlMenuActions.convertToLineParamCtrl()
            Commands.PARAM_CTRL_DISPLAY_SETTING -> ParamCtrlMenuActions.showDisplaySettings()
            Commands.SHOW_PARAMETER_BOOKMARK_OF_SELECTED_ATTRIBUTES -> BookmarkMenuActions.showBookmarkOfSelectedAttributes()
            Commands.REMOVE_LABELS_ON_SELECTED_TRACKS -> BookmarkMenuActions.removeLabelsOnSelectedTracks()
            Commands.COPY_PARAMETER_BOOKMARK_LABEL -> BookmarkMenuActions.copyLabelsOfSelectedTracks()
            Commands.SHOW_LABEL_COPY_DIALOG -> BookmarkMenuActions.showLabelCopyDialog()
            else -> return false
        }
        // Reached by every handled command that did not return early.
        ctrl.completePack.repaintCanvas()
        return true
    }

    /**
     * Adds a scene to the animation of the current scene and opens it. Without one, a new
     * animation is made, for the target version the user picks, with this scene as its first.
     */
    private fun addScene(ctrl: CEAppCtrl, sceneDoc: CSceneDocument?) {
        // Uses the animation of the current scene when there is one. Otherwise it builds a new
        // animation and asks the user for its target version.
        val content = sceneDoc?.animationContent ?: run {
            val animation = CAnimation(Messages.identity("New Animation"))
            // The dialog sets the animation's target version. If it is still UNSELECTED
            // afterwards, addScene returns without creating a file content or a scene.
            TargetVersionSelectDialog.show(animation, true)
            if (animation.targetVersion == CETargetVersion.Animation.UNSELECTED) return
            CAnimationFileContent(ctrl.completePack, animation, null)
        }
        // Names the scene by its position: an animation that already has 2 scenes gets the text of
        // Messages.identity("Scene") followed directly by 3, with no space.
        val scene = CSceneSource(content.animation, Messages.identity("Scene") + (content.animation.scenes.size + 1))
        content.addScene(scene)
    }

    /**
     * Bakes the motion sync of the sound track of the scene of [doc] into the parameters of its
     * model track (the selected one, or the only one), by the first motion sync setting of the
     * model, with the bake options chosen in the bake settings panel (nothing is baked when it is
     * cancelled).
     */
    private fun bakeMotionSync(doc: CSceneDocument) {
        val scene = doc.sceneSource
        // Prefers the selected track when it is a model track. Otherwise it takes the scene's
        // model track only when there is exactly one, since singleOrNull gives null for none or
        // for several.
        val track = scene.timelineInfo.trackSource as? CMvTrack_Live2DModel_Source
            ?: scene.allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>().singleOrNull()
        // Only the first sound track of the scene is used; any later ones are ignored.
        val sound = scene.allTracks.filterIsInstance<CMvTrack_JavaSoundTrack_Source>().firstOrNull()
        // If either track is missing, an information message is shown and nothing is baked.
        if (track == null || sound == null) {
            UUOption.showInformation(Messages.translate("CUB3-1145"))
            return
        }
        // Only the first motion sync setting of the model is used. A model without any gets an
        // information message and no bake.
        val setting = track.model.motionSyncSettingSourceSet.sources.firstOrNull() ?: run {
            UUOption.showInformation(Messages.translate("CUB3-1231"))
            return
        }
        // Keys each float attribute of the key parameter effect by its id with the effect's prefix
        // removed: an id of the prefix followed by ParamA is keyed as ParamA. A track without that
        // effect gives an empty map.
        val prefix = CMvEffect_Live2DParameter.getAttrIdPrefix()
        val paramMap = track.keyParamEffect?.attrList.orEmpty().filterIsInstance<CMvAttrF>()
            .associateBy { it.id.idString.removePrefix(prefix) }
        // The dialog takes the document's first view context, so the document needs at least one
        // (first() throws on an empty list). A null result from the dialog ends the bake before
        // anything changes.
        val bakeSetting = MotionSyncBakeDialog(track, doc.viewContexts.first(), setting).showDialog() ?: return
        MotionSyncBaker.bake(setting, paramMap, sound, track, bakeSetting)
        // the bake opens the track edit: closed here, it is one step of the undo
        TrackEditUtils.finishEdit()
    }

    /**
     * Writes the work area of the scene of [doc] as a movie, with the size and options the video
     * settings dialog gives, to the file the user picks.
     */
    private fun exportVideo(ctrl: CEAppCtrl, doc: CSceneDocument) {
        // The video settings start from the pixel size of the scene canvas, which the dialog can
        // change.
        val canvas = doc.sceneSource.canvas
        val initial = VideoExportSettings().apply {
            width = canvas.pixelWidth
            height = canvas.pixelHeight
        }
        // A null from the dialog ends the export before any file is chosen.
        val settings = MotionSyncPresetDialog(initial, 1.0).showDialog(ctrl.mainFrameCtrl.mainFrame.jFrame) ?: return
        // only MP4 can be written: WebM and MOV are refused
        if (!MotionSyncPresetDialog.mp4Radio.isSelected) {
            UUOption.showInformationOnFrame(Messages.identity("Only MP4 can be written."))
            return
        }
        // Proposes the scene name plus .mp4 as the file name; a null from the save dialog ends the
        // export.
        val chooser = FileChooser.saveFileChooser()
        chooser.setSelectedFile(File(doc.sceneSource.sceneName + ".mp4"))
        val file = chooser.showSaveDialog(ctrl.mainFrameCtrl.mainFrame.jFrame) ?: return
        // MovieExportTask is handed this flag. If it is still false when runWithProgress returns,
        // an error message is shown.
        val done = Ref.BooleanRef()
        SwingTaskRunner.runWithProgress { callback ->
            val source = FrameStrip.FrameSource(doc, settings.width, settings.height, false, false, false)
            try {
                // Writes from the workspace start frame and passes the alpha and colour range
                // choices from the dialog.
                MovieExportTask(source, doc.movieInfo.workspaceStart, file, callback, settings.isAlpha, settings.isColorRange, done).invoke()
            } finally {
                source.dispose()
            }
        }
        if (!done.element) UUOption.showError(Messages.identity("The movie could not be written."))
    }

    // ------------------------------------------------------------------ motion and views

    /** Stops the motion played in the views of [ctrl]. */
    fun reset(ctrl: CEAppCtrl? = null) {
        // Falls back to the published controller when none is passed; with neither, the method
        // does nothing.
        val target = ctrl ?: CEAppCtrl.published() ?: return
        // Calls animationModel(false) on the update manager, then repaints through the complete
        // pack.
        target.updateManager.animationModel(false)
        target.completePack.repaintCanvas()
    }

    /** Repaints [viewContext] after its motion changed. */
    fun update(viewContext: CEViewContext?) {
        // A null view context does nothing.
        viewContext?.repaintCanvas()
    }

    /** Shows the palette [paletteId]. */
    fun showPane(paletteId: CPaletteId) {
        // Uses the controller from CEAppCtrl.getInstance instead of one that is passed in.
        CEAppCtrl.getInstance().mainFrameCtrl.dockManager.setPaletteVisible(paletteId, true)
    }

    /**
     * Shows or hides the dock pane of the main window (every docked palette at once); the palettes
     * keep their places for when it is shown again.
     */
    fun setDockPaneVisible(ctrl: CEAppCtrl, visible: Boolean) {
        // Passes the visibility to the dock manager's dock area as a whole, not palette by
        // palette.
        ctrl.mainFrameCtrl.dockManager.setDockAreaVisible(visible)
    }

    /** The system asked the application to quit (the menu of the platform): true when it quits. */
    fun requestQuit(ctrl: CEAppCtrl): Boolean {
        // When command_exit returns false, the quit is refused and the window stays open;
        // otherwise the main frame is disposed and true is returned.
        if (!ctrl.command_exit()) return false
        ctrl.mainFrameCtrl.mainFrame.dispose()
        return true
    }

    // ------------------------------------------------------------------ update notice

    /** The id this installation sends with the update check, made once and kept in the settings. */
    fun getUuid(controller: AnimationController): String {
        // Returns the stored id when a non-empty one is saved. Otherwise it makes a random UUID,
        // saves it under UUID_KEY and returns it, so later calls return the same id.
        val saved: String = UUConfig.get(UUID_KEY, "")
        if (saved.isNotEmpty()) return saved
        val created = UUID.randomUUID().toString()
        UUConfig.set(UUID_KEY, created)
        return created
    }

    /** The value of [key] in the update check's reply. */
    fun lookupValue(controller: AnimationController, params: Map<String, String>, key: String): String? = params[key]

    /**
     * Stores the download address as given; a null clears the earlier one.
     */
    fun applyDownloadUrl(url: String?) {
        downloadUrl = url
    }

    /**
     * Stores the notice text. Both noticeMessage and releaseNotesBody return it, so the release
     * notes and the notice show the same text.
     */
    fun showNotice(message: String?) {
        notice = message
    }

    fun noticeMessage(): String? = notice

    /**
     * The application name is used as the title of the notice dialogs; releaseNotesTitle reuses
     * it.
     */
    fun dialogTitle(): String = AppContext.getAppName()

    /** The key under which the user may hide the notice. */
    fun hintKey(): String = "UpdateNotice"

    fun hintFlag(): Boolean = false

    /** The release notes shown by the home dialog: the notice of the update check. */
    fun releaseNotesBody(): String? = notice

    fun releaseNotesTitle(): String = dialogTitle()
}
