package com.telvifen.util

import java.awt.Window
import kotlin.jvm.internal.Ref

/**
 * 「次回から表示しない」のチェックボックス付きのヒントダイアログ。チェックの初期値を値で受け取る。
 */
class UUOption2HintDialog(
    isSelected: Boolean,
    parent: Window,
    message: String,
    title: String,
) : UUOption1HintDialog(Ref.BooleanRef().also { it.element = isSelected }, parent, message, title)
