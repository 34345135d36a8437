package com.telvifen.graphics3d.type

/**
 * GMatrix44 の演算を Java 形式の static 呼び出しで提供する。
 */
object Matrix44Ex
{
    /** v を点として mat で変換する（w = 1） */
    @JvmStatic
    fun transform(mat: GMatrix44, v: GVector3): GVector3 = mat.transform(v)
}
