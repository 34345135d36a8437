package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.context.guiEntity.GButtonEntity
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CInsets

/**
 * A hint shown over the canvas (component coordinates): a text in a button that runs [func] when
 * clicked. Hints with the same [hintKey] replace each other.
 */
class HintEntity(
    text: String,
    val hintKey: String?,
    val font: CFont,
    relativeBoundsOnParent: GRectF,
    val padding: CInsets = CInsets(0, 0),
    enabled: Boolean = true,
) : GEntity("Hint") {
    /**
     * Replaced as a whole when the text changes, so nothing else should keep a reference to it.
     */
    private var button = GButtonEntity(text, font, relativeBoundsOnParent, padding)

    /** The text shown; changing it makes the button again. */
    var text: String = text
        set(value) {
            // With the same text the button is kept as it is, with no change to the children.
            if (field == value) return
            field = value
            val old = button
            // The old bounds, both background colours and the click action move to the new button;
            // font and padding come from the hint.
            button = GButtonEntity(value, font, old.bounds, padding).also {
                it.normalBackgroundColor = old.normalBackgroundColor
                it.hoverBackgroundColor = old.hoverBackgroundColor
                it.onAction = old.onAction
            }
            // The old button is removed before the new one is added, so the hint has exactly one
            // button child.
            children.remove(old)
            children.add(button)
        }

    /** Where the hint was placed, for stacking the hints. */
    var bounds: GRectF = GRectF(relativeBoundsOnParent)

    /** Where the hint is drawn on the component. */
    val boundsOnComponent_testImpl: GRectF get() = button.bounds

    /**
     * Opaque white by default.
     */
    var textColor: CColor = CColor(1f, 1f, 1f, 1f)

    /**
     * Starts from the button's own colour; the setter keeps the hint and the button in step.
     */
    var normalBackgroundColor: CColor = button.normalBackgroundColor
        set(value) {
            field = value
            button.normalBackgroundColor = value
        }

    var hoverColor: CColor = button.hoverBackgroundColor
        set(value) {
            field = value
            button.hoverBackgroundColor = value
        }

    /** Colour of the hint while pressed (the button shows its hover colour then). */
    var pressedColor: CColor = button.hoverBackgroundColor

    /** What a click on the hint does. */
    var func: ((GButtonEntity) -> Unit)? = null
        set(value) {
            field = value
            button.onAction = value
        }

    /**
     * Set before the button is added; the button is the hint's only child from here on.
     */
    init {
        this.enabled = enabled
        children.add(button)
    }

    /** Places the hint at [rect] on the component; [scale] sizes it for the screen. */
    fun setBoundsOnComponent(rect: GRectF, scale: Float) {
        // Only the size is scaled, not the position: a rect (10, 20, 100, 30) at scale 2 gives
        // (10, 20, 200, 60).
        button.setBounds(GRectF(rect.x, rect.y, rect.width * scale, rect.height * scale))
    }

    /** Takes the hint apart once it is no longer shown. */
    fun disposeAll() {
        // Setting func to null below also clears onAction on the removed button, through the
        // setter.
        children.removeAll()
        func = null
    }
}
