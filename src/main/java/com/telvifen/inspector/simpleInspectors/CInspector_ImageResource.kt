/*
 * Shows an image resource read-only as a thumbnail with its size and name, drawn by the image
 * inspector's helper.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.graphics.CImageResource
import com.telvifen.inspector.ObjectDef
import com.telvifen.ui.CWidget
import javax.swing.JLabel

/**
 * 画像リソースのインスペクタ: a thumbnail of the resource's image with its size and name.
 */
class CInspector_ImageResource(val def: ObjectDef? = null) : CInspectorBase<CImageResource?>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private val label = JLabel()

    override fun createControl(): CWidget = wrap(label)

    override fun showValues(values: List<CImageResource?>) {
        control
        val res = commonValue()
        val image = res?.getImage()
        // The size passed in comes from the resource, not from the loaded image.
        CInspector_Image.showImage(label, image?.jImage, res?.width ?: 0, res?.height ?: 0, values.size > 1 && res == null)
        // Whenever a shared resource has a name, the name follows whatever text the helper set:
        // the size, or "-" when no image is drawn.
        res?.name?.let { label.text = "${label.text}  $it" }
    }
}
