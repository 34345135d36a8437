/*
 * Gives tree nodes without an explicit name the fixed fallback text "Untitled".
 */
@file:JvmName("DefaultText")

package com.telvifen.inspector.inspectorTree

private fun defaultText(owner: ICTreeAccessible): String {
    return "Untitled"
}


fun getDefaultText(owner: ICTreeAccessible): String {
    return defaultText(owner)
}
