package com.telvifen.ui.cx.attribute

import java.lang.reflect.Method

/**
 * CX フレームワークで使うリフレクション操作と URL 操作のユーティリティ。
 */
object ReflectionHelper
{
    /**
     * [dom] URL から Parent URL 文字列を取得する。
     *
     * UtURL.getParentURL → toString → trimEnd('/') の順で処理する。
     *
     * @param dom 基準となる URL
     * @return Parent URL の文字列表現、取得できなければ null
     */
    fun getParentPath(dom: java.net.URL): String?
    {
        val parent = jp.lanlanex.util.UtURL.getParentURL(dom) ?: return null
        // Trailing slashes are removed, so "file:/a/b/" becomes "file:/a/b".
        return parent.toString().trimEnd('/')
    }

    /**
     * アノテーションが付いたフィールドに値を設定する。
     *
     * @param component 設定対象のオブジェクト
     * @param fieldValue 設定する値
     * @param fieldName フィールド名
     */
    fun setAnnotatedField(component: Any, fieldValue: Any, fieldName: String)
    {
        val field = try
        {
            // getDeclaredField looks only at the exact runtime class, so fields declared in a
            // superclass are ignored silently.
            component.javaClass.getDeclaredField(fieldName)
        }
        catch (e: Exception)
        {
            null
        }
        // Nothing is set unless the field carries @CX; a missing field is ignored without any
        // error.
        if (field != null &&
            field.isAnnotationPresent(com.telvifen.ui.cx.CX::class.java))
        {
            // The field is made accessible first, so a private field can be set as well.
            field.isAccessible = true
            field.set(component, fieldValue)
        }
    }

    /**
     * Setter を名前で探す。
     *
     * @param component 設定対象のオブジェクト
     * @param fieldName フィールド名（"text" → "setText"）
     * @return Setter の Method、なければ null
     */
    fun findSetter(component: Any, fieldName: String): Method?
    {
        val methodName = "set${fieldName.capitalize()}"
        return component.javaClass.methods.find { method ->
            method.name == methodName && method.parameterCount == 1
        }
    }
}
