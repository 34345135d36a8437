/*
 * Maps AWT mouse events onto a fixed set of singleton buttons, each carrying an int code and a
 * label. fromEvent chooses its source by event id: click, release, move, enter, exit and wheel
 * events read event.button, while press and drag events read the extended modifier masks.
 * Unrecognized buttons, masks or ids are logged as warnings and yield UnknownButton. getButtonType
 * supplies the button argument when WidgetMouseEvent builds a synthetic AWT event, and the
 * singletons are compared by identity elsewhere.
 */
package com.telvifen.ui.event

import com.telvifen.util.log.AppLogger
import java.awt.event.InputEvent
import java.awt.event.MouseEvent

sealed class MouseButton private constructor(javaButtunType: Int, name: String) {
    companion object {
        /**
         * Union of the down masks for buttons 1 to 5, so an AND with modifiersEx that gives zero
         * means no button is held.
         */
        private val BUTTON_MASK = (InputEvent.BUTTON1_DOWN_MASK or
                InputEvent.BUTTON2_DOWN_MASK or
                InputEvent.BUTTON3_DOWN_MASK or
                InputEvent.getMaskForButton(4) or
                InputEvent.getMaskForButton(5))

        fun fromEvent(event: MouseEvent) = when (event.id) {
            MouseEvent.MOUSE_CLICKED, MouseEvent.MOUSE_RELEASED,
            MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_ENTERED,
            MouseEvent.MOUSE_EXITED, MouseEvent.MOUSE_WHEEL -> {
                when (event.button) {
                    MouseEvent.NOBUTTON -> NoButton
                    MouseEvent.BUTTON1 -> LeftButton
                    MouseEvent.BUTTON2 -> CenterButton
                    MouseEvent.BUTTON3 -> RightButton
                    4 -> Button4
                    5 -> Button5
                    else -> {
                        AppLogger.instance.warn("not supported button: ${event.button}")
                        UnknownButton
                    }
                }

            }
            // Masks are tested in the order left, center, right, 4, 5, and the first held button
            // wins: dragging with left and right both down gives LeftButton.
            MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED -> {
                // note that getButton() returns NOBUTTON (0) for Drag events
                // use getModifiersEx() instead.
                if (event.modifiersEx and MouseEvent.BUTTON1_DOWN_MASK == MouseEvent.BUTTON1_DOWN_MASK) LeftButton
                else if (event.modifiersEx and MouseEvent.BUTTON2_DOWN_MASK == MouseEvent.BUTTON2_DOWN_MASK) CenterButton
                else if (event.modifiersEx and MouseEvent.BUTTON3_DOWN_MASK == MouseEvent.BUTTON3_DOWN_MASK) RightButton
                else if (event.modifiersEx and InputEvent.getMaskForButton(4) == InputEvent.getMaskForButton(
                        4
                    )
                ) Button4
                else if (event.modifiersEx and InputEvent.getMaskForButton(5) == InputEvent.getMaskForButton(
                        5
                    )
                ) Button5
                else if ((event.modifiersEx and BUTTON_MASK) == 0) NoButton
                else {
                    AppLogger.instance.warn("not supported mask : ${event.modifiersEx}")
                    UnknownButton
                }
            }
            else -> {
                AppLogger.instance.warn("not supported id : ${event.id}")
                UnknownButton
            }
        }
    }

    private val buttonType: Int
    private val label: String


    /**
     * Codes 1 to 3 equal AWT BUTTON1 to BUTTON3. Button4 and Button5 both carry 0, NoButton -1 and
     * UnknownButton -2, so getButtonType cannot tell Button4 from Button5.
     */
    object LeftButton : MouseButton(1, "Left Mouse Button")

    object CenterButton : MouseButton(2, "Center Mouse Button")

    object RightButton : MouseButton(3, "Right Mouse Button")

    object Button4 : MouseButton(0, "Incompatible Mouse Button")

    object Button5 : MouseButton(0, "Incompatible Mouse Button")


    object NoButton : MouseButton(-1, "No Button Pressed")

    object UnknownButton : MouseButton(-2, "Unknown")

    /**
     * Copies the constructor arguments. toString then renders, for example, "Left Mouse
     * Button(1)".
     */
    init {
        this.buttonType = javaButtunType
        this.label = name
    }

    fun getButtonType(): Int {
        return buttonType
    }

    override fun toString(): String {
        return "$label($buttonType)"
    }
}
