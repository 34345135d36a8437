/*
 * Translates a numeric type code, as reported for a shader uniform or attribute, into the GLSL
 * type keyword used to name it. The single when expression compares the code by equality against
 * groups for float, double, signed and unsigned integer, bool, matrix and sampler types. Because
 * matching is by equality, the order of the branches has no effect on the result.
 */
package com.telvifen.graphics3d.shader

// Maps an OpenGL uniform/attribute type enum to its GLSL type name
fun typeName(type: Int): String {
    // For example, typeName(35665) matches the vec3 branch and returns "vec3". A code with no
    // branch, such as 0, falls to else and returns "unknown" rather than throwing.
    return when (type) {
        5126 -> "float"
        35664 -> "vec2"
        35665 -> "vec3"
        35666 -> "vec4"

        5130 -> "double"
        36860 -> "dvec2"
        36861 -> "dvec3"
        36862 -> "dvec4"

        5124 -> "int"
        35667 -> "ivec2"
        35668 -> "ivec3"
        35669 -> "ivec4"

        5125 -> "unsigned int"
        36294 -> "uvec2"
        36295 -> "uvec3"
        36296 -> "uvec4"

        35670 -> "bool"
        35671 -> "bvec2"
        35672 -> "bvec3"
        35673 -> "bvec4"

        35674 -> "mat2"
        35685 -> "mat2x3"
        35686 -> "mat2x4"
        35675 -> "mat3"
        35687 -> "mat3x2"
        35688 -> "mat3x4"
        35676 -> "mat4"
        35689 -> "mat4x2"
        35690 -> "mat4x3"

        36678 -> "dmat2"
        36681 -> "dmat2x3"
        36682 -> "dmat2x4"
        36679 -> "dmat3"
        36683 -> "dmat3x2"
        36684 -> "dmat3x4"
        36680 -> "dmat4"
        36685 -> "dmat4x2"
        36686 -> "dmat4x3"

        // The sampler codes lie in several non-contiguous ranges, so each one is listed
        // individually instead of being derived from an offset.
        35677 -> "sampler1D"
        35681 -> "sampler1DShadow"
        36288 -> "sampler1DArray"
        36291 -> "sampler1DArrayShadow"
        36297 -> "isampler1D"
        36305 -> "usampler1D"
        36302 -> "isampler1DArray"
        36310 -> "usampler1DArray"

        35678 -> "sampler2D"
        35682 -> "sampler2DShadow"
        36289 -> "sampler2DArray"
        36292 -> "sampler2DArrayShadow"
        37128 -> "sampler2DMS"
        37131 -> "sampler2DMSArray"
        35683 -> "sampler2DRect"
        35684 -> "sampler2DRectShadow"
        36298 -> "isampler2D"
        36303 -> "isampler2DArray"
        37129 -> "isampler2DMS"
        37132 -> "isampler2DMSArray"
        36301 -> "isampler2DRect"
        36306 -> "usampler2D"
        36311 -> "usampler2DArray"
        37130 -> "usampler2DMS"
        37133 -> "usampler2DMSArray"
        36309 -> "usampler2DRect"

        35679 -> "sampler3D"
        36299 -> "isampler3D"
        36307 -> "usampler3D"

        35680 -> "samplerCube"
        36293 -> "samplerCubeShadow"
        36300 -> "isamplerCube"
        36308 -> "usamplerCube"

        36290 -> "samplerBuffer"
        36304 -> "isamplerBuffer"
        36312 -> "usamplerBuffer"

        else -> "unknown"
    }
}
