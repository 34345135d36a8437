/*
 * An open Action2 subclass with no added behavior and a default priority of zero.
 */
package com.telvifen.uibuilder.action

open class DefaultBehavior(priority: Priority = Priority.zero) : Action2(priority) {
    companion object
}
