package jp.lanlanex.util

/** [TextFieldUtil] under the name the object viewer uses. */
typealias TextComponentUtil = TextFieldUtil
