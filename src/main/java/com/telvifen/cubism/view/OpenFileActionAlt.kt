/*
 * When the action fires, opens the file held in the triple's third element through the app
 * controller; the other elements and the event are unused.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.event.ActionEventWrapper
import java.io.File

class OpenFileActionAlt(
    private val frameCtrl: CEMainFrameCtrl,
    private val fileInfo: Triple<String, String, File>
) : (ActionEventWrapper) -> Unit {

    override fun invoke(CActionEvent: ActionEventWrapper) {
        handleEvent(CActionEvent)
    }

    fun handleEvent(CActionEvent: ActionEventWrapper) {


        frameCtrl.appCtrl.command_open(fileInfo.third)


    }
}
