/*
 * Menu handlers that open settings dialogs, reset settings and repaint the canvas, without keeping
 * any state of their own. Most dialogs use the same pattern. The handler first copies the current
 * values. The inspector dialog then edits the live settings object directly. If the dialog reports
 * a cancel, the handler writes the copies back. The canvas handlers then pass the canvas color to
 * the canvas entity, so the entity matches whatever values remain. Handlers that cast a frame to
 * CWindow throw ClassCastException when that frame is some other type.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.dialog.UiDialog
import com.telvifen.cubism.appCtrlImpl.ui.settings.SettingsPanel
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutRegistry
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_EditableMesh
import com.telvifen.cubism.doc.webSocket.WebSocketSettingDialog
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.graphics3d.sceneGraph.GCanvasEntity
import com.telvifen.type.CColor
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CWindow
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption

object AppMenuActions {

    /**
     * The three canvas values are copied before the dialog opens, because the dialog changes
     * AppSetting.canvas in place. Only these three fields are restored on cancel.
     */
    fun editCanvasSettings(ctrl: CEAppCtrl) {
        val transparentCheckSize = AppSetting.canvas.transparentCheckSize;
        val checkColorDiff = AppSetting.canvas.checkColorDiff;
        // The opaque color is kept as its jColor and wrapped in a new CColor when it is restored.
        val opaqueColor = AppSetting.canvas.opaqueColor.jColor

        // Restores the previous values when the dialog is cancelled
        if (UUOption.instance.showInspectorDialog(Messages.instance.translate("CUB3-0025"),
                        AppSetting.canvas,
                        "",
                        400,
                        null,
                        BoundsKeyManager.BoundsKey.AppCtrl_Setting_2
                ) { setting, fieldName ->
                    ctrl.completePack.currentViewContext?.repaintCanvas()
                    // The callback repaints after each edit. It returns true only while
                    // checkColorDiff is between 0 and 1 inclusive. For example, 0.5 gives true and
                    // 1.2 gives false.
                    setting.checkColorDiff in 0.0f..1.0f
            }) {

        } else {
            // These lines run only on cancel. The canvas must be repainted afterwards, because the
            // callback last painted it with the discarded edits.
            AppSetting.canvas.transparentCheckSize = transparentCheckSize
            AppSetting.canvas.checkColorDiff = checkColorDiff
            AppSetting.canvas.opaqueColor = CColor(opaqueColor)
            ctrl.completePack.currentViewContext?.repaintCanvas()
        }
        // This runs after both OK and cancel, so the canvas entity's color follows the settings
        // that were kept.
        ctrl.mainFrameCtrl.canvasCtrl.canvasEntity().setColor(GCanvasEntity.canvasColor())
    }

    /**
     * Sets the check difference to 0.03, the check size to 10 and the opaque color to the canvas
     * entity's default. The entity color is updated before the repaint.
     */
    fun resetCanvasSettings(ctrl: CEAppCtrl) {
        AppSetting.canvas.checkColorDiff = 0.03f
        AppSetting.canvas.transparentCheckSize = 10.0f
        AppSetting.canvas.opaqueColor = GCanvasEntity.defaultOpaqueColor()

        ctrl.mainFrameCtrl.canvasCtrl.canvasEntity().setColor(GCanvasEntity.canvasColor())
        ctrl.completePack.currentViewContext?.repaintCanvas()
    }

    /**
     * Only an accepted dialog takes effect. The key bindings are registered on the main frame and
     * the shortcut registry is applied before the manager saves. A cancelled dialog leaves all
     * three steps undone.
     */
    fun openShortcutSettings(ctrl: CEAppCtrl) {
        val manager = ctrl.mainFrameCtrl.shortcutManager
        val dlg = ShortcutSettingDialog(manager)
        if (dlg.showDialog(GuiUtils.getTopFrame())) {
            manager.keyBindings().register(ctrl.mainFrameCtrl.mainFrame as CWindow)
            ShortcutRegistry.applyTo(ctrl)
            manager.save()
        }
    }

    /**
     * The settings the mesh editor draws the edited mesh with, in the inspector; a cancelled
     * dialog puts back the values they had.
     */
    fun editMeshEditorSettings(ctrl: CEAppCtrl) {
        val setting = DrawEntity_EditableMesh.getEditSetting()
        // The four colors are wrapped in new CColor instances before the inspector can edit the
        // setting. Their list order is edge, point, selected point, inactive, and the restore
        // below depends on that order.
        val colors = listOf(setting.edgeColor, setting.pointColor, setting.selectedPointColor, setting.inactiveColor).map { CColor(it) }
        val sizes = setting.lineWidth to setting.pointSize
        if (!UUOption.showInspectorDialog(Messages.translate("CUB3-3157"), setting, width = 300,
                        boundsKey = BoundsKeyManager.BoundsKey.AppCtrl_Setting)) {
            setting.edgeColor = colors[0]
            setting.pointColor = colors[1]
            setting.selectedPointColor = colors[2]
            setting.inactiveColor = colors[3]
            setting.lineWidth = sizes.first
            setting.pointSize = sizes.second
        }
        // The repaint runs whether the dialog was accepted or cancelled.
        ctrl.completePack.repaintCanvas()
    }

    /**
     * The dialog's result is ignored, so bookmark edits are kept even when the dialog is
     * cancelled.
     */
    fun editParameterBookmarks() {
        UUOption.instance.showInspectorDialog(
                Messages.instance.translate("CUB3-3122"),
                AppSetting.animation.parameterBookmarkSetting,
                width = 400,
                boundsKey = BoundsKeyManager.BoundsKey.AppCtrl_Setting
        )
    }

    /**
     * The two translated texts are joined with a blank line. Stored window bounds are removed only
     * when the user answers yes.
     */
    fun clearBoundsSettings(ctrl: CEAppCtrl) {
        var message = Messages.instance.translate("CUB3-3332") + "\n\n"
        message += Messages.instance.translate("CUB3-3333")

        if (UUOption.instance.confirmYesNoOnFrame(message)) {
            BoundsKeyManager.removeBoundsSetting()
        }
    }

    /**
     * Only the margin is copied and restored on cancel. Any other field in psdImportSetting keeps
     * its edited value.
     */
    fun editPsdImportMargin() {
        val margin = AppSetting.psdImportSetting.margin

        if (UUOption.instance.showInspectorDialog(
                        Messages.instance.translate("CUB3-3400"),
                        AppSetting.psdImportSetting,
                        width = 350,
                        boundsKey = BoundsKeyManager.BoundsKey.AppCtrl_PsdSetting
                )) {
        } else {
            AppSetting.psdImportSetting.margin = margin
        }
    }

    /**
     * Builds a new SettingsPanel on each call and shows it.
     */
    fun openSettingsDialog(ctrl: CEAppCtrl) {
        val panel = SettingsPanel(ctrl)
        panel.showConfigDialog()
    }

    fun openUiDialog(ctrl: CEAppCtrl) {
        // Throws ClassCastException if the active frame is not a CWindow.
        UiDialog.show(ctrl, GuiUtils.currentActiveCFrame as CWindow)
    }

    fun openWebSocketSettings(ctrl: CEAppCtrl) {
        // The main frame must be a CWindow for this cast to succeed.
        WebSocketSettingDialog.show(ctrl.mainFrameCtrl.mainFrame as CWindow)
    }
}
