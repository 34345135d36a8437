package com.telvifen.cubism.view.context.action.markerSelection

import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.CTrackSelector
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_ParamCtrlGroups
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Instance
import com.telvifen.cubism.doc.animation.movie.track.IHoverAbleForAnimation
import com.telvifen.cubism.doc.animation.movie.track.TrackSelection
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.context.actionManager.MovieTrackActionManager
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.selection.ISelection
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.ui.CWidget
import com.telvifen.undo.GroupUndo
import jp.lanlanex.ui.event.UiEvent

/*
 * What the marker actions read from the scene view's action context, in the forms they use.
 */

/** The selected tracks and, inside them, the selected markers ([MovieTrackActionManager.getSelector]). */
internal val MovieTrackActionManager.selector2: CTrackSelector
    get() = selector

/** [selector2] */
internal val MovieTrackActionManager.selection: CTrackSelector
    get() = selector

/** Passes the marker selection on to the inspector and the timeline. */
internal fun MovieTrackActionManager.selectionSync(): SceneSelectionSync = SceneSelectionSync(this)

/** [selectionSync] */
internal val MovieTrackActionManager.selectionListener: SceneSelectionSync
    get() = selectionSync()

/** The instance of the scene drawn by the view. */
internal fun MovieTrackActionManager.sceneInstance(): CSceneInstance = scene

/** The scene the view shows. */
internal fun MovieTrackActionManager.sceneSource(): CSceneSource = viewSceneSource

/** [sceneSource] */
internal val MovieTrackActionManager.sceneSource: CSceneSource
    get() = viewSceneSource

/** The frame the scene is at. */
internal fun MovieTrackActionManager.currentTime(): FramePos = currentTime2

/** [currentTime] */
internal val MovieTrackActionManager.currentTime: FramePos
    get() = currentTime2

/** Every track instance of the scene, those in groups too. */
internal val MovieTrackActionManager.trackInstances: List<ICMvTrack_Instance>
    get() = getAllTracks()

/** The tool in use. */
internal val MovieTrackActionManager.toolMode: AToolMode?
    get() = currentToolMode()

/** The tool group in use. */
internal val MovieTrackActionManager.toolGroup: AToolGroup?
    get() = toolPalette()

/** [toolGroup] */
internal val MovieTrackActionManager.currentToolGroup: AToolGroup?
    get() = toolPalette()

/** Canvas position of the press that began the gesture. */
internal val MovieTrackActionManager.dragStartPos: GVector2
    get() = pressPosition()

/** Shift: the picked marker is added to the selection. */
internal fun MovieTrackActionManager.isAddModifierDown(): Boolean = isShiftDown()

/** Alt: markers are removed. */
internal fun MovieTrackActionManager.isSubModifierDown(): Boolean = isAltDown()

/** The shortcut key (Ctrl, Command on macOS): markers are selected whatever the tool. */
internal fun MovieTrackActionManager.isSelectModifierDown(): Boolean = isCtrlPressed()

/** Opens the undo group [name] that the next [executeWithUndo] closes. */
internal fun MovieTrackActionManager.createGroupUndo(name: String): GroupUndo = beginUndoGroup(name)

/** Closes the open undo group with [function] as its update, recorded. */
internal fun MovieTrackActionManager.executeWithUndo(function: (UiEvent?) -> Unit) = executeWithUndo(true, false, function)

/** Shows [selection] as the one under the pointer. */
internal fun CTrackSelector.setHoveringObject(selection: ISelection?) {
    // Only the hovered object is set here; no redraw is asked for.
    hoveringObject = selection
}

/** Shows [target] as the object under the pointer inside the track. */
internal fun TrackSelection.setHoverTargetObject(target: IHoverAbleForAnimation?) {
    hoverTargetObject = target
}

/** The track's parameter controller effect, added first when it has none. */
internal val IParamCtrlSupportedTrackSource.orAddParamCtrlGrpEffect: CMvEffect_ParamCtrlGroups
    get() = getOrAddParamCtrlGrpEffect()

/** The widget that holds the main window's views ([CEMainFrameCtrl.CEMainFrameViewCtrl.mainContainer]). */
internal fun CEMainFrameCtrl.CEMainFrameViewCtrl.viewComponent(): CWidget = mainContainer
