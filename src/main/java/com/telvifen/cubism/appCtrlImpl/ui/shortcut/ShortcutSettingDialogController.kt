package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import java.io.File

/**
 * What the shortcut setting dialog edits: the [bindings] being edited, and the shortcuts in use
 * ([settings]) that they are read from and applied to.
 */
interface ShortcutSettingDialogController {

    /** The bindings being edited. */
    val bindings: ShortcutConfig

    /** The edited shortcut settings, with their per-group bindings ([ShortcutConfig.groupBindings]). */
    val config: ShortcutConfig
        get() = bindings

    /** The shortcuts in use. */
    val settings: ShortcutManager.Keymap

    /** Puts the shortcuts in use back to the editor's defaults. */
    fun reload()

    /** Puts the edited bindings back to the editor's defaults. */
    fun restoreDefaults()

    /** Writes the edited bindings to [file]. */
    fun exportTo(file: File)

    /** Reads the bindings of [file] over the edited ones; false when it is not a shortcut file. */
    fun importFrom(file: File): Boolean
}
