package unnamed

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutRegistry

/**
 * メインウインドウのショートカットを読み込んだ後に行う処理。
 */
object StartupHooks {
    val instance get() = this

    /**
     * The modeless dialogs registered before the shortcuts were loaded get the main window's
     * shortcuts now.
     */
    fun run() {
        // Before a controller is published there is nothing to apply the shortcuts to, so the call
        // does nothing.
        val ctrl = CEAppCtrl.published() ?: return
        ShortcutRegistry.applyTo(ctrl)
    }
}
