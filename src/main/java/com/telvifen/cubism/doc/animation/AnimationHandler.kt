/*
 * Turns on the animation's flag for hiding absolute paths on link errors freely, but turns it off
 * only when every resource reference is available and the user confirms a dialog.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import app.text.Messages

class AnimationHandler(private val animation: CAnimation) {
    fun hasAllResourcesAvailable() = animation.resourceManager.allResourceRef.all { it.isAvailable }

    fun setHideAbsolutePathIfLinkError(hide: Boolean) {
        // Returns early when the value is unchanged, so no message or dialog appears for a no-op.
        if (animation.hideAbsolutePathIfLinkError == hide) return
        if (hide) {
            animation.hideAbsolutePathIfLinkError = true
        } else {
            val hasAllResourcesAvailable = hasAllResourcesAvailable()
            if (!hasAllResourcesAvailable) {
                // リンクエラーがあった場合は元に戻せないようにする
                UUOption.showInformationOnFrame(Messages.translate("CUB3-2042"))
                return
            }

            // The `!!` throws if no window is found. A false result leaves the flag set.
            val result = UUOption.confirmWithHint(Messages.translate("CUB3-2041"),
                    window = GuiUtils.findCxWindow()!!,
                    hintKey = "com.telvifen.cubism.doc.animation.AnimationHandler.setHideAbsolutePathIfLinkError")
            if (result) {
                animation.hideAbsolutePathIfLinkError = false
            }
        }
    }
}
