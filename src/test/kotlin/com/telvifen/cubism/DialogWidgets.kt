package com.telvifen.cubism

import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JToggleButton

/** The components of [root] and all below it, depth first (the dialogs' texts are unresolved keys, so tests find widgets by place). */
fun components(root: Component): List<Component> =
    listOf(root) + ((root as? Container)?.components?.flatMap { components(it) } ?: emptyList())

/** The push buttons below [root] in layout order (not the check, radio or combo buttons). */
fun pushButtons(root: Component): List<AbstractButton> = components(root).filterIsInstance<AbstractButton>()
    .filter { it !is JToggleButton && it.parent !is JComboBox<*> && it.javaClass.simpleName != "FlatComboBoxButton" }
