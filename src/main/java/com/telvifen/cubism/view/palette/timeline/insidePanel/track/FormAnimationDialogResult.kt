/*
 * Opens the form animation view for a Live2D model source track. It first selects the track, and
 * it reports and stops if the track's resource reference is invalid. It then shows two hints. If
 * the scene's target version is not FOR_MOVIE, the user must confirm a switch to FOR_MOVIE before
 * the view opens. The switch runs between beginEdit and endEdit, with a snapshot added before the
 * version changes. Cancelling leaves the scene untouched and the view closed.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.track

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.animation.ResourceActions
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.UUOption
import app.text.Messages

internal class FormAnimationDialogResult(
    private val source: CMvTrack_Live2DModel_Source,
    private val panel: TrackRowPanel,
) : (ActionEventWrapper) -> Unit {

    override fun invoke(evt: ActionEventWrapper) {
        TimelineUtils.selectTrack(source)
        // Nothing beyond selecting the track happens for an invalid resource; no hint or dialog is
        // shown.
        if (!source.resourceRef.isValid) {
            TimelineUtils.reportInvalidResource(source)
            return
        }

        val message =
            Messages.instance.translate("CUB3-2550") +
                Messages.instance.translate("CUB3-2551") +
                Messages.instance.translate("CUB3-2552") +
                "\n" +
                Messages.instance.translate("CUB3-2533")
        val details =
            Messages.instance.translate("CUB3-2553") +
                Messages.instance.translate("CUB3-2642") +
                Messages.instance.translate("CUB3-2643") +
                Messages.instance.translate("CUB3-2644") +
                Messages.instance.translate("CUB3-2645") +
                "\n\n" +
                String.format(
                    Messages.instance.translate("CUB3-4356"),
                    AppContext.ClippingMaskPool.settings.current.getManualUrl(),
                )
        // The first hint is shown through showHint on every call, while the second uses
        // showHintOnce under its own key.
        UUOption.instance.showHint(
            details,
            Messages.instance.translate("CUBI-0607"),
            "formAnimation_hint_and_manual_link",
            false,
        )
        UUOption.instance.showHintOnce(
            Messages.instance.translate("CUB3-4113"),
            Messages.instance.translate("CUBI-0607"),
            "loopMotionEditAssist_formAnimation_hint",
            false,
        )

        if (panel.track.sceneSource.targetVersion != CETargetVersion.Animation.FOR_MOVIE) {
            // A cancel returns before any edit begins, so no undo step is recorded and the view
            // stays closed.
            if (!UUOption.instance.confirmYesCancel(message)) {
                return
            }

            val scene = panel.track.getSceneSource()
            // The snapshot is taken while the old target version is still set, so the edit keeps
            // the state from before the switch.
            scene.getDocument()!!.getCurrentEditMode().beginEdit("Change Animation Target Version")
                .plusAssign(scene.getHandler().createSnapshot())

            scene.setTargetVersion(CETargetVersion.Animation.FOR_MOVIE)

            // The block passed to endEdit refreshes the scene's resources, reloads the palette's
            // scene instance and updates the inspector after the new version is in place.
            scene.getDocument()!!.getCurrentEditMode().endEdit {
                ResourceActions.refresh(scene)
                TimelineState.getPalette().setSceneInstance(TimelineState.getSceneInstance()!!, true)
                TimelineState.getCompletePack().updateInspector()
            }

            panel.openFormAnimationView(source)
        } else {
            panel.openFormAnimationView(source)
        }
    }
}
