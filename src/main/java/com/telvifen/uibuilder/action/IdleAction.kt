/*
 * An action that keeps every default, so it proposes nothing and handles no events.
 */
package com.telvifen.uibuilder.action

open class IdleAction(state: Priority = Priority.zero) : Action2(state) {

    companion object
}
