/*
 * Wraps a SizedPopupMenu and fills it with CMenuItem wrappers, plain widgets and separators in
 * call order. It picks the Swing component that each wrapper exposes. The show variants open the
 * popup relative to a widget, and take the position from a mouse event when there is one.
 * menuItems maps the popup's children back to their wrappers.
 */
package com.telvifen.ui.menu

import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.swingImpl.SizedPopupMenu
import java.awt.GridBagConstraints
import javax.swing.JPopupMenu

class ContextMenu {

	@JvmField
	val popup = SizedPopupMenu()

	fun getPopup(): SizedPopupMenu = popup
	val jPopupMenu: SizedPopupMenu get() = popup
	fun popupMenu(): SizedPopupMenu = popup

	fun addItem(menuItem: CMenuItem) = addMenuItem(menuItem)
	fun appendItem(menuItem: CMenuItem) = addMenuItem(menuItem)
	/**
	 * Separator is tested before CMenu, so that order decides the branch. A submenu adds its
	 * jMenu; any other item adds its jMenuItem.
	 */
	fun addMenuItem(menuItem: CMenuItem) {
		if (menuItem is CSeparatorMenuItem) {
			popup.addSeparator()
		} else if (menuItem is CMenu) {
			popup.add(menuItem.jMenu)
		} else {
			popup.add(menuItem.jMenuItem)
		}
	}

	fun addItem(menuItem: CMenuItem, constraints: GridBagConstraints?) {
		// Null constraints fall back to the plain add path with no layout hint.
		if (constraints == null) {
			addMenuItem(menuItem)
			return
		}
		// The separator branch builds a JPopupMenu.Separator because addSeparator takes no
		// constraints.
		when (menuItem) {
			is CSeparatorMenuItem ->
				popup.add(JPopupMenu.Separator(), constraints)

			is CMenu ->
				popup.add(menuItem.jMenu, constraints)

			else ->
				popup.add(menuItem.jMenuItem, constraints)
		}
	}

	/** [addItem] with layout constraints */
	fun addConstrained(menuItem: CMenuItem, constraints: GridBagConstraints?) = addItem(menuItem, constraints)

	fun addWidget(component: CWidget) {
		popup.add(component.jComponent)
	}

	/** A widget that is not a menu item (e.g. a check box) is added as it is ([addWidget]). */
	fun addItem(component: CWidget) = addWidget(component)

	fun addSeparator() = popup.addSeparator()
	fun pack() = popup.pack()

	val menuItems: List<CMenuItem>
		/**
		 * Rebuilt on each read from the popup's current children. Any child that WidgetLookup does
		 * not map to a CMenuItem is dropped.
		 */
		@JvmName("menuItemList") get() = popup.components.mapNotNull { WidgetLookup.findWidget(it) as? CMenuItem };

	fun getMenuItems(): List<CMenuItem> = menuItems

	/** [menuItems] */
	val items: List<CMenuItem>
		get() = menuItems

	fun show(component: AbstractSwingWidget?, x: Int = 0, y: Int = 0) = popup.show(component?.swingComponent, x, y);
	/**
	 * Events that are not WidgetMouseEvent open the menu at (0, 0) of the event's widget.
	 */
	fun showAtEvent(event: CInputEvent) = show((event as CInputEvent).widget, (event as? WidgetMouseEvent)?.localX ?: 0, (event as? WidgetMouseEvent)?.localY ?: 0);
	/**
	 * The offset is added to the local mouse position. For example, a click at (10, 5) with offset
	 * (3, 4) opens the menu at (13, 9).
	 */
	fun showAtEventOffset(event: CInputEvent, x: Int, y: Int) = show((event as CInputEvent).widget, ((event as? WidgetMouseEvent)?.localX ?: 0) + x, ((event as? WidgetMouseEvent)?.localY
		?: 0) + y);

	/** Opens the menu at ([x], [y]) of [widget]. */
	fun showAtEventOffset(widget: AbstractSwingWidget?, x: Int, y: Int) = show(widget, x, y)
	fun show(event: CInputEvent) = showAtEvent(event)
}
