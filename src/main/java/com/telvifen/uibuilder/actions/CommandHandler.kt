/*
 * Connects the command buttons of a window to a handler that receives their action command
 * strings. walkWindow starts from a frame's content pane and menu bar. walkWidget recurses through
 * menu bars, menus, button-menu popups and containers. On each button with a non-null
 * actionCommand, it registers an action that calls performCommand2 with that string. Dialogs and
 * other window types are not walked; for them, only an assertion error is logged.
 */
package com.telvifen.uibuilder.actions

import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.menu.CButtonMenu
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuBar
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.util.DebugUtil

interface CommandHandler {

    fun performCommand2(command: String)

    /** Runs [command] through [performCommand2]. */
    fun performCommand(command: String) = performCommand2(command)

    /** Binds every command button of [window] to this handler. */
    fun bindCommands(window: CWindow?) = walkWindow(this, window)

    /** Called once the handler is set up; nothing by default. */
    fun onInit() {}

    companion object {
        /**
         * Prints each command instead of acting on it.
         */
        private val DUMMY = object : CommandHandler {
            override fun performCommand2(command: String) {
                println("performCommand( $command ) of IController.DUMMY_CONTROLLER_FOR_DEBUG")
            }
        }

        fun walkWidget(commandHandler: CommandHandler, widget: CWidget?) {
            if (widget == null) {
                return
            }

            // The first matching branch wins, so a widget of several listed types is walked only
            // as the earliest one, and widgets that match no branch are skipped.
            when (widget) {
                is CMenuBar -> {
                    for (widget in widget.menus) {
                        walkWidget(commandHandler, widget)
                    }
                }
                is CMenu -> {
                    for (item in widget.items) {
                        walkWidget(commandHandler, item)
                    }
                }
                is CButtonMenu -> {
                    for (item in widget.popupMenu.menuItems) {
                        walkWidget(commandHandler, item)
                    }
                }
                is CAbstractButton -> {
                    // Buttons without an action command are left unbound.
                    val actionCommand = widget.actionCommand ?: return
                    widget.addOnAction {
                        commandHandler.performCommand2(actionCommand)
                    }
                }
                is CContainer -> {
                    for (child in widget.children) {
                        walkWidget(commandHandler, child)
                    }
                }
            }
        }

        fun walkWindow(commandHandler: CommandHandler, window: CWindow?) {
            // The content pane and the menu bar are walked separately, so buttons in both places
            // get bound.
            if (window is CFrame) {
                walkWidget(commandHandler, window.contentPane)
                walkWidget(commandHandler, window.menuBar)
            } else if (window is CDialog) {
                DebugUtil.logAssertionError(false)
            } else {
                DebugUtil.logAssertionError(false)
            }
        }
    }
}
