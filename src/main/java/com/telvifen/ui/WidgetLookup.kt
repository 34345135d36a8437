package com.telvifen.ui

import java.awt.Component

fun Component?.findWidget(): CWidget? {
    return this?.let{
        // Returns null when there is no component or the registered widget is not a CWidget.
        ComponentUtils.getWidget(it) as? CWidget
    }
}
fun Component?.findWidgetCopy(): CWidget?{
    return this?.let{
        ComponentUtils.getWidget(it) as? CWidget
    }
}
fun Component.findOwner(): AbstractSwingWidget?{
    // Unlike findWidget, the receiver must not be null.
    return ComponentUtils.getWidget(this) as? AbstractSwingWidget?
}

/**
 * Swingのコンポーネントから Widget を引く窓口 (the extension functions above in call form).
 */
object WidgetLookup {
    val instance get() = this

    @JvmStatic
    fun findWidget(component: Component?): CWidget? = component.findWidget()

    @JvmStatic
    fun findWidgetCopy(component: Component?): CWidget? = component.findWidgetCopy()

    @JvmStatic
    fun findOwner(component: Component): AbstractSwingWidget? = component.findOwner()
}

/** The widget of this component ([findOwner]). */
fun Component.toWidget(): AbstractSwingWidget? = findOwner()

/** The widget of [component] ([findOwner]). */
fun widgetOf(component: Component): AbstractSwingWidget? = component.findOwner()
