/*
 * Bundles a type and a name string with a mutable location that defaults to -1.
 */
package com.telvifen.graphics3d.shader

data class ShaderParameter(
        val type: String = "not init",
        val name: String = "not init",
        var location: Int = -1
)
