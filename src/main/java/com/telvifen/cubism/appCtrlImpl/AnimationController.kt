package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.CEViewContext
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
    val instance get() = this

    private const val UUID_KEY = "AnimationController.uuid"

    /** The notice of the last update check, null when there was none. */
    private var notice: String? = null

    /** The download address the last update check gave. */
    var downloadUrl: String? = null
        private set

    // ------------------------------------------------------------------ motion and views

    /** Stops the motion played in the views of [ctrl]. */
    fun reset(ctrl: CEAppCtrl? = null) {
        val target = ctrl ?: CEAppCtrl.published() ?: return
        target.updateManager.animationModel(false)
        target.completePack.repaintCanvas()
    }

    /** Repaints [viewContext] after its motion changed. */
    fun update(viewContext: CEViewContext?) {
        viewContext?.repaintCanvas()
    }

    /** Shows the palette [paletteId]. */
    fun showPane(paletteId: CPaletteId) {
        CEAppCtrl.getInstance().mainFrameCtrl.dockManager.setPaletteVisible(paletteId, true)
    }

    /**
     * Shows or hides the dock pane of the main window (every docked palette at once); the palettes
     * keep their places for when it is shown again.
     */
    fun setDockPaneVisible(ctrl: CEAppCtrl, visible: Boolean) {
        ctrl.mainFrameCtrl.dockManager.setDockAreaVisible(visible)
    }

    /** The system asked the application to quit (the menu of the platform): true when it quits. */
    fun requestQuit(ctrl: CEAppCtrl): Boolean {
        if (!ctrl.command_exit()) return false
        ctrl.mainFrameCtrl.mainFrame.dispose()
        return true
    }

    // ------------------------------------------------------------------ update notice

    /** The id this installation sends with the update check, made once and kept in the settings. */
    fun getUuid(controller: AnimationController): String {
        val saved: String = UUConfig.get(UUID_KEY, "")
        if (saved.isNotEmpty()) return saved
        val created = UUID.randomUUID().toString()
        UUConfig.set(UUID_KEY, created)
        return created
    }

    /** The value of [key] in the update check's reply. */
    fun lookupValue(controller: AnimationController, params: Map<String, String>, key: String): String? = params[key]

    fun applyDownloadUrl(url: String?) {
        downloadUrl = url
    }

    fun showNotice(message: String?) {
        notice = message
    }

    fun noticeMessage(): String? = notice

    fun dialogTitle(): String = AppContext.getAppName()

    /** The key under which the user may hide the notice. */
    fun hintKey(): String = "UpdateNotice"

    fun hintFlag(): Boolean = false

    /** The release notes shown by the home dialog: the notice of the update check. */
    fun releaseNotesBody(): String? = notice

    fun releaseNotesTitle(): String = dialogTitle()
}
