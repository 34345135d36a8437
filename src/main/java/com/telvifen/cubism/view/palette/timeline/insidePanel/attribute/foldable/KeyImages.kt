package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.graphics.CImage
import com.telvifen.graphics.MultiResImage

object KeyImages {
    val iconOne: MultiResImage = TimelineIcons.keyLockIcon()
    val iconTwo: MultiResImage = TimelineIcons.keyOverlayIcon()
    val iconThree: MultiResImage = TimelineIcons.keyHoverIcon()
    private val iconFour: MultiResImage = TimelineIcons.keyRepeatIcon()
    private val iconFive: MultiResImage = TimelineIcons.keyNormalIcon()


    /**
     * Returns the icon for the current value: lock, then repeat, then normal.
     */
    fun selectIcon(isLock: Boolean, isRepeat: Boolean): CImage =
        when {
            // Lock takes precedence over repeat when both flags are set.
            isLock -> iconOne
            isRepeat -> iconFour
            else -> iconFive
        } as CImage
}
