package com.telvifen.cubism.view.context

import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.IUserPreferredSize
import java.awt.MouseInfo
import java.awt.PointerInfo

/*
 * Readings the view's context menus make of widgets and the pointer, in the forms they use.
 */

/** Where the pointer is on the screen now, to open a menu at (null where no pointer is known). */
internal fun AbstractSwingWidget.lastMouseEvent(): PointerInfo? = MouseInfo.getPointerInfo()

/** The pointer's x on the screen. */
internal fun PointerInfo.xOnScreen(): Int = location.x

/** The pointer's y on the screen. */
internal fun PointerInfo.yOnScreen(): Int = location.y

/** Sets the preferred height ([IUserPreferredSize.userPrefH]; -1 keeps the computed one). */
internal fun IUserPreferredSize.setUserPrefH(height: Int) {
    userPrefH = height
}
