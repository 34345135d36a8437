/*
 * Selectable control that can be set, read and forward mouse events to a host.
 */
package com.telvifen.ui.control

interface Toggleable {
    val toggleListener: ((value: Boolean) -> Unit)?

    fun setSelected(value: Boolean)

    fun isSelected(): Boolean

    fun addMouseHandler(host: ControlHost)

    fun removeMouseHandler(host: ControlHost)
}
