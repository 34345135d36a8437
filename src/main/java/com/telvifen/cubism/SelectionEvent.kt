package com.telvifen.cubism

/**
 * 選択の変更。[payload] is the object that changed the selection.
 */
class SelectionEvent(val payload: Any)
