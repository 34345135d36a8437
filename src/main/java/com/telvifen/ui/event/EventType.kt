/*
 * Event kinds with their AWT ids; CInputEvent's id mapping never returns NOP.
 */
package com.telvifen.ui.event

enum class EventType(val javaEventId: Int) {
	MOUSE_MOVED(503),
	MOUSE_ENTERED(504),
	MOUSE_EXITED(505),
	MOUSE_PRESSED(501),
	MOUSE_DRAGGED(506),
	MOUSE_RELEASED(502),
	MOUSE_CLICKED(500),
	MOUSE_WHEEL(507),
	KEY_PRESSED(401),
	KEY_RELEASED(402),
	KEY_TYPED(400),
	NOP(0)
}
