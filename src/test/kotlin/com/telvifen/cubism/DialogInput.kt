package com.telvifen.cubism

import com.telvifen.cubism.EditorFixture.onUi
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JDialog

/** Finding the controls of a dialog that a test fills as a user would. */
object DialogInput {

    /** The components of [type] inside [root], depth first. */
    fun <T> components(root: Container, type: Class<T>): List<T> = root.components.flatMap {
        (if (type.isInstance(it)) listOf(type.cast(it)) else emptyList()) +
                ((it as? Container)?.let { c -> components(c, type) } ?: emptyList())
    }

    /** Presses the button of [dialog] labelled [text]. */
    fun press(dialog: JDialog, text: String = "OK") = onUi {
        components(dialog.contentPane, AbstractButton::class.java).first { it.text == text }.doClick()
    }
}
