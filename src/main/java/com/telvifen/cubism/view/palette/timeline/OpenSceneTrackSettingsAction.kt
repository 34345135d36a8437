/*
 * Menu action that opens the scene track settings dialog over the top window. When settings come
 * back, it applies them to the scene track and resets the scene view's instance.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Scene_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.ui.sceneTrack.SceneTrackSettingDialog
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.GuiUtils

internal class OpenSceneTrackSettingsAction(
  private val source: ICMvTrack_Source,
  private val handler: TimelineMouseHandler,
) : (ActionEventWrapper) -> Unit {
  /**
   * The reset only runs when the dialog and applySceneSettings both return non-null and the
   * current view context is a scene view. applySceneSettings's result only decides whether to go
   * on, and its value is dropped.
   */
  override fun invoke(event: ActionEventWrapper) {
    // The dialog is offered every scene of the animation except the current one, matched by guid.
    source.sceneSource.animation.scenes
      .filter { data: CSceneSource -> data.guid != handler.controller.currentScene.guid }
      .let { CAnimationFileContent.createSceneList(it) }
      .run { SceneTrackSettingDialog(handler.controller.currentScene, this, source as CMvTrack_Scene_Source) }
      .showSettingDialog(GuiUtils.getTopWindow()!!)
      ?.let { handler.applySceneSettings(source as CMvTrack_Scene_Source, it) }
      ?.let { TimelineState.current().viewContext as? CEViewContext_SceneView }
      ?.resetSceneInstance()
  }
}
