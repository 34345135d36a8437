/*
 * Builds the window icon as a multi-resolution image from the 16x16 image set resource through
 * HiDPIUtils.createMultiResImage.
 */
package com.telvifen.cubism.view

import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.MultiResImage
import com.telvifen.graphics.ResolutionImageSet

internal object WindowIconFactory : () -> MultiResImage {
    override operator fun invoke(): MultiResImage {
        return HiDPIUtils.createMultiResImage(ResolutionImageSet("image/window/Cubism5-Editor_16x16.png"))
    }
}
