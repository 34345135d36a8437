/*
 * Callable that checks the first file in a list and, if it is audio, puts its path relative to the
 * owner's UI model into the widget's sound file field.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.motion

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ViewerConstants
import com.telvifen.util.UUOption
import java.io.File

class OWMotionSoundFileSetter(
    val files: List<File>, val widget: OWMotionSettingWidget
) : () -> Unit {

    fun applySoundFile() {
        // Only files[0] is read. An empty list throws IndexOutOfBoundsException here.
        if (!ViewerConstants.instance.isAudioFile(files[0])) {
            val message = Messages.getString("CUB3-1799") + files[0].name
            UUOption.instance.showInformation(message)
            return
        }

        val rel_path = widget.getOwner().uiModel.toRelativePath(files[0])
        widget.soundFileTextField.setText(rel_path)
    }

    /**
     * Lets an instance be passed wherever a () -> Unit is expected.
     */
    override fun invoke(){
        applySoundFile()
    }
}
