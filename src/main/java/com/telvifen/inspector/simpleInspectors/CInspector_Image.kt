/*
 * Shows an image property read-only as a thumbnail label with its pixel size. Its scaling helper
 * is shared with the image-resource inspector.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.graphics.CImage
import com.telvifen.inspector.ObjectDef
import com.telvifen.ui.CWidget
import java.awt.Image
import javax.swing.ImageIcon
import javax.swing.JLabel

/**
 * 画像のインスペクタ: a thumbnail of the image with its size (images are not edited here).
 */
class CInspector_Image(val def: ObjectDef? = null) : CInspectorBase<CImage?>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private val label = JLabel()

    override fun createControl(): CWidget = wrap(label)

    override fun showValues(values: List<CImage?>) {
        control
        val image = commonValue()
        // The mixed flag is true only when several objects hold differing images.
        showImage(label, image?.jImage, image?.width ?: 0, image?.height ?: 0, values.size > 1 && image == null)
    }

    companion object {
        /** The size of the thumbnails. */
        private const val THUMBNAIL = 48

        internal fun showImage(label: JLabel, image: Image?, w: Int, h: Int, mixed: Boolean) {
            // With no image or a non-positive size there is no icon, and the text is MIXED for
            // differing values or "-" otherwise.
            if (image == null || w <= 0 || h <= 0) {
                label.icon = null
                label.text = if (mixed) MIXED else "-"
                return
            }
            // The longer side is fitted to 48 pixels without enlarging small images: 200 x 100
            // scales by 0.24 to 48 x 24, while 30 x 20 keeps a scale of 1.
            val scale = minOf(1.0, THUMBNAIL.toDouble() / maxOf(w, h))
            // Each side is at least 1 pixel, so a very thin image still gets an icon.
            label.icon = ImageIcon(image.getScaledInstance(maxOf(1, (w * scale).toInt()), maxOf(1, (h * scale).toInt()), Image.SCALE_SMOOTH))
            label.text = "$w x $h"
        }
    }
}
