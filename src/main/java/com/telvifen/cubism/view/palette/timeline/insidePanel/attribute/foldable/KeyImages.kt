/*
 * Loads the key icons once, when the object is first used. It then picks the icon that shows a
 * parameter's lock and repeat state.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.graphics.CImage
import com.telvifen.graphics.MultiResImage

object KeyImages {
    val lockIcon: MultiResImage = TimelineIcons.keyLockIcon()
    val overlayIcon: MultiResImage = TimelineIcons.keyOverlayIcon()
    val hoverIcon: MultiResImage = TimelineIcons.keyHoverIcon()
    private val repeatIcon: MultiResImage = TimelineIcons.keyRepeatIcon()
    private val normalIcon: MultiResImage = TimelineIcons.keyNormalIcon()


    /**
     * Lock takes precedence over repeat, so a locked repeating key shows the lock icon. When both
     * flags are false, the normal icon is used.
     */
    fun selectIcon(isLock: Boolean, isRepeat: Boolean): CImage =
        when {
            isLock -> lockIcon
            isRepeat -> repeatIcon
            else -> normalIcon
        } as CImage
}
