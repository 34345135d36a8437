/*
 * Contract for exposing mutable properties and for inserting a list of widgets into a container at
 * an index.
 */
package com.telvifen.uibuilder.actions

import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CContainer
import kotlin.reflect.KMutableProperty

interface ChildBinder {

    fun getProperties(): Array<KMutableProperty<*>>

    fun insertChildren(container: CContainer, widgets: List<CWidget>, index: Int)
}
