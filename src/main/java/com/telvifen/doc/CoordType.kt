/*
 * Names the coordinate system a value is expressed in; the companion gives static accessors that
 * Java callers can use.
 */
package com.telvifen.doc

/**
 * 座標値がどの座標系で表されているか。
 */
enum class CoordType
{
    /** キャンバス座標 */
    CANVAS,

    /** デフォーマーのローカル座標 */
    DEFORMER_LOCAL,

    /** OpenGL の座標 */
    GL_COORD;

    companion object
    {
        @JvmStatic
        fun canvas(): CoordType = CANVAS

        @JvmStatic
        fun deformerLocal(): CoordType = DEFORMER_LOCAL

        @JvmStatic
        fun glCoord(): CoordType = GL_COORD
    }
}
