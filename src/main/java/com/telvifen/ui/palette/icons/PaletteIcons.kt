/*
 * Provides 16x16 palette icons from image/icon/palette/project. Each is created lazily on first
 * access and then reused, and nullIcon() returns the same instance as the nullIcon property.
 */
package com.telvifen.ui.palette.icons

import com.telvifen.type.CIcon

object PaletteIcons {
    val transformIcon by lazy { createIcon("icon16_transform.png") }
    val materialIcon by lazy { createIcon("icon16_material.png") }
    val shaderIcon by lazy { createIcon("icon16_shader.png") }
    val meshIcon by lazy { createIcon("icon16_mesh.png") }
    val nullIcon by lazy { createIcon("icon16_null.png") }

    fun nullIcon(): CIcon = nullIcon

    private fun createIcon(fileName: String): CIcon {
        return CIcon("image/icon/palette/project/$fileName", 16, 16, true)
    }
}
