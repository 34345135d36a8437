/*
 * Holds a value whose observers receive the source, old value and new value when it changes. An
 * update with a different value records the old one as previousValue; with notify set, observers
 * hear at once, otherwise forceNotify later reports the gap between previousValue and the current
 * value.
 */
package com.telvifen.cubism.view

import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger

open class ObservableValue2<T>(private var value: T) {

    val observers = ObserverList<(Any?, T, T) -> Unit>()

    /**
     * Caller passed to the last effective update; handed to observers and kept until the next
     * change.
     */
    private var source: Any? = null

    private var dirty: Boolean = false

    private var previousValue: T = getValue()

    // Reading the value re-arms the pending notification.
    fun getValue(): T {
        dirty = true
        return value
    }

    /**
     * Example: value 100, update(s, 50, false) stores 50 with previousValue 100; forceNotify then
     * sends (s, 100, 50), and a second forceNotify sends nothing because both are 50.
     */
    fun update(source: Any?, newValue: T, notify: Boolean) {
        if (getValue() != newValue) {
            this.source = source
            this.previousValue = getValue()
            this.value = newValue

            if (notify) {

                flushPending()
            }
        }
    }

    private fun flushPending() {
        if (dirty) {
            dirty = false
            notifyObservers()
        }
    }

    private fun notifyObservers() {
        val oldValue = previousValue
        previousValue = getValue()
        if (previousValue != oldValue) {


            try {

                if (DebugUtil.isLocalDebug() && DebugUtil.DebugFlags.isFireEventDebug()) {
                    AppLogger.info(getValue().toString())
                }
                observers.forEach { it(source, oldValue, previousValue) }
            } catch (ex: Exception) {
                throw ex
            }
        }
    }

    fun forceNotify() {
        notifyObservers()
    }

    /**
     * Notifies the observers with the current value as both old and new value, without changing
     * it, so they resync to it.
     */
    fun fireChanged() {
        val current = getValue()
        observers.forEach { it(source, current, current) }
    }
}
