package com.telvifen.ui.border

import javax.swing.border.Border

/**
 *  javax.swing.border.Border を CBorder に変換します。
 *
 * @return CBorder
 */
fun Border.toCBorder() = CBorder.fromJBorder(this)!!
