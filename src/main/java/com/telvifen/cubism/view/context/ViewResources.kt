package com.telvifen.cubism.view.context

import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints

/**
 * The images and colours of the panel the modeling view shows over the canvas in mesh edit mode
 * (panel, OK and cancel buttons, view mode combo box). The images are drawn in the colours of the
 * current theme, at twice their size on screen.
 */
object ViewResources {
    /**
     * Read on every access, so buttons, combo box and colours follow a theme change; the panel
     * texture does not.
     */
    private val theme get() = FlatLaFCommon.getTheme()

    /**
     * Drawn once on first use in the theme of that moment; a later theme change does not redraw
     * it.
     */
    private val panelTexture: GTexture2D by lazy { GTexture2D(panel(600, 116, theme.meshEditBackground(), theme.border())) }

    fun meshEditPanelImage(): GTexture2D = panelTexture

    fun okButtonImage(): CWritableImage = button(theme.accent(), 0f)
    fun okButtonHoverImage(): CWritableImage = button(theme.accent(), 0.2f)
    fun okButtonPressedImage(): CWritableImage = button(theme.accent(), -0.2f)

    fun ngButtonImage(): CWritableImage = button(theme.panelBackground(), 0f)
    fun ngButtonHoverImage(): CWritableImage = button(theme.panelBackground(), 0.2f)
    fun ngButtonPressedImage(): CWritableImage = button(theme.panelBackground(), -0.2f)

    fun comboBoxImage(): CWritableImage = panel(290, 42, theme.fieldBackground(), theme.fieldBorder())

    fun editModeNameColor(): Color = theme.foregroundColor()
    fun editModeHintColor(): Color = theme.hintTextColor()
    fun viewModeTextColor(): Color = theme.editableForeground()

    /** A rounded panel filled with [fill] and framed with [border]. */
    private fun panel(width: Int, height: Int, fill: Color, border: Color): CWritableImage {
        // Starts fully transparent so the corners outside the rounded rectangle leave the canvas
        // visible.
        val image = CWritableImage.createFilled(width, height, CColor(0f, 0f, 0f, 0f))
        val g = image.getJBufferedImage().createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = fill
            // Fill spans width - 2 and the frame width - 3 from offset 1, so the 2 px stroke,
            // centred on its path, stays inside the image.
            g.fillRoundRect(1, 1, width - 2, height - 2, 12, 12)
            g.color = border
            g.stroke = BasicStroke(2f)
            g.drawRoundRect(1, 1, width - 3, height - 3, 12, 12)
        } finally {
            // Disposed in finally so the graphics context is released even when drawing throws.
            g.dispose()
        }
        return image
    }

    /** A button of [base] made lighter (positive [shade]) or darker (negative). */
    private fun button(base: Color, shade: Float): CWritableImage {
        // A shade of zero takes the white branch, but with s = 0 the colour is unchanged.
        val target = if (shade >= 0f) Color.WHITE else Color.BLACK
        val s = Math.abs(shade)
        // Each channel moves s of the way to the target: base 100 with shade 0.2 gives 100 + 155 *
        // 0.2 = 131; with -0.2 it gives 100 - 100 * 0.2 = 80.
        val fill = Color(
            (base.red + (target.red - base.red) * s).toInt(),
            (base.green + (target.green - base.green) * s).toInt(),
            (base.blue + (target.blue - base.blue) * s).toInt()
        )
        return panel(120, 50, fill, theme.border())
    }
}
