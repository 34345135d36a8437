package com.telvifen.ui.cx.binding

import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.lang.reflect.Method

/**
 * An [ActionListener] that calls a method of the controller, with the [ActionEvent] when the
 * method takes one parameter, without arguments when it takes none.
 */
class ReflectiveActionListener private constructor(
    private val target: Any,
    private val method: Method
) : ActionListener {

    /**
     * A failure inside the handler is printed and swallowed, so it never reaches the event source.
     */
    override fun actionPerformed(e: ActionEvent) {
        try {
            // Without parameters, the method is called bare. Otherwise it gets the event, and
            // unfitting parameters throw IllegalArgumentException here.
            if (method.parameterCount == 0) method.invoke(target) else method.invoke(target, e)
        } catch (ex: Exception) {
            // An exception thrown by the handler arrives wrapped in InvocationTargetException,
            // with the handler's own exception as its cause.
            ex.printStackTrace()
        }
    }

    companion object {
        /**
         * A method whose parameters do not fit (more than one, or one that is not an
         * [ActionEvent]) fails, and is reported, at each event.
         */
        @JvmStatic
        fun create(target: Any, method: Method): ReflectiveActionListener = ReflectiveActionListener(target, method)
    }
}
