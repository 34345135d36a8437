/*
 * Single-method callback taking an ActionEventWrapper; because it is a fun interface, a Kotlin
 * lambda can implement it.
 */
package com.telvifen.ui.event

fun interface ActionHandler {
	fun onAction(event: ActionEventWrapper)
}
