package com.telvifen.cubism.appCtrlImpl.ui.shortcut

/**
 * An edit of the shortcut settings.
 */
interface Command {

    /**
     * The edited shortcuts of one command ([ShortcutConfig.UndoState]), which the setting dialog's
     * row actions select and rebuild.
     */
    interface Impl : Command
}
