package com.telvifen.cubism.view.gl.SGFramework

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.view.glWrapper.GLJPanelWrapper
import com.telvifen.type.CRect
import java.awt.Point
import javax.swing.SwingUtilities

/**
 * ビューパネルの座標変換.
 */
object ViewportHelper {
    /**
     * A rectangle of the panel (logical pixels, y down) as the GL viewport of it (device pixels,
     * y up).
     */
    fun toDeviceViewport(panel: GLJPanelWrapper, viewport: CRect): CRect {
        val scale = panel.dpiScale
        val height = panel.jComponent.height
        // Example: panel height 600, scale 2, viewport (10, 24, 200, 100) gives (20, 952, 400,
        // 200). y is counted from the bottom, as GL does.
        return CRect(
            Math.round(viewport.x * scale.x),
            Math.round((height - viewport.y - viewport.height) * scale.y),
            Math.round(viewport.width * scale.x),
            Math.round(viewport.height * scale.y)
        )
    }

    /**
     * A point of the window holding [panel] as a point of the panel in 0..1 coordinates (x right,
     * y down), the space of the tab boxes' bounds ([com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewTabBox.getBounds01onComp]).
     */
    fun toVector(panel: GLJPanelWrapper, point: Point): GVector2 {
        val component = panel.jComponent
        val window = SwingUtilities.getWindowAncestor(component)
        // With no window ancestor the point is taken as a panel point already.
        val p = if (window != null) SwingUtilities.convertPoint(window, point, component) else point
        return GVector2(p.x.toFloat() / maxOf(1, component.width), p.y.toFloat() / maxOf(1, component.height))
    }
}
