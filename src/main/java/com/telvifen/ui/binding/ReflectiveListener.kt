/*
 * Turns a reflected method on a target object into an action handler: Binder.bind checks the
 * method's parameters and fills in a new listener, and onAction later calls the method with no
 * argument or with the event's underlying ActionEvent, as argCount records.
 */
package com.telvifen.ui.binding

import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.event.ActionHandler

import java.awt.event.ActionEvent
import java.lang.reflect.Method

//-------------------------------------------------------------------------------------------------------
class ReflectiveListener : ActionHandler {

  lateinit var target: Any
  lateinit var method: Method
  var argCount = 0

  override fun onAction(event: ActionEventWrapper) {
    try {
      if (argCount == 0) {
        method.invoke(target)
      } else {
        method.invoke(target, event.getEvent())
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  companion object Binder {
    /** [bind] under the name the CX attribute parser uses. */
    fun create(o: Any, method: Method): ReflectiveListener? = bind(o, method)

    fun bind(o: Any, method: Method): ReflectiveListener? {
      if (method.parameterCount >= 2) {
        return null
      }

      // A single parameter must be exactly ActionEvent, so subclasses and supertypes are rejected;
      // two or more parameters give null with no message.
      if (method.parameterCount == 1 && method.parameterTypes[0] != ActionEvent::class.java) {
        System.err.println("failed to bind , type mismatch : " + method.getName())
        return null
      }

      return ReflectiveListener().also {
        it.target = o
        it.method = method
        it.argCount = method.parameterCount
      }
    }
  }
}
