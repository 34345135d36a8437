/*
 * Converts window icons between CImage wrappers and AWT Image lists, and guards a one-time native
 * setup call. Setting unwraps each CImage in order, while reading wraps each AWT image in a new
 * CImage on every call, so each returned list is fresh.
 */
package com.telvifen.ui.window

import com.telvifen.graphics.CImage
import com.telvifen.util.GuiUtils
import java.awt.Image
import java.awt.Window

/** java의 아이콘 처리  */
object WindowIcons {
    fun setWindowIcons(window: Window, icons: ArrayList<CImage>) {
        val jIcons = ArrayList<Image>(icons.size)
        for (i in icons.indices) {
            val cImage: CImage = icons[i]
            // List order is kept, and AWT picks from the images the size that fits each place the
            // icon is shown.
            jIcons.add(cImage.jImage)
        }
        window.setIconImages(jIcons)
    }

    fun getWindowIcons(window: Window): ArrayList<CImage> {
        val jIcons = window.getIconImages()
        val images = ArrayList<CImage>(jIcons.size)
        for (i in jIcons.indices) {
            val jImage: Image = jIcons.get(i)
            images.add(CImage(jImage))
        }
        return images
    }

    fun getFirstWindowIcon(window: Window): CImage? {
        val jIcons = window.getIconImages()
        // No icons gives null rather than an empty wrapper.
        return if (null != jIcons && 0 < jIcons.size) {
            val icon = jIcons.get(0)
            CImage(icon)
        } else {
            null
        }
    }

    private var loaded = false

    fun loadLibrary() {
        if (loaded) return
        // The flag is set before the attempt, so a setNativeFlag call that throws is printed once
        // and never retried.
        loaded = true

        try {
            GuiUtils.setNativeFlag()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
