/*
 * Three null-tolerant checks on a UiEvent's consumed flag; a null event makes the first two false
 * and the third true.
 */
package com.telvifen.undo

import jp.lanlanex.ui.event.UiEvent

fun isUsable(e: UiEvent?): Boolean {
    return (e != null && !e.isConsumed());
}

fun isUsableOrActive(e: UiEvent?): Boolean {
    return (e != null && (e.isConsumed() || isUsable(e)));
}

fun isUnusable(e: UiEvent?): Boolean {
    return (e == null || !e.isConsumed());
}
