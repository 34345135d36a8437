/*
 * Holds a Swing ButtonModel so it can be passed to CButtonGroup or have its action command set.
 */
package com.telvifen.ui.control

import javax.swing.ButtonModel

class CButtonModel( jButtonModel: ButtonModel ){
    val model: ButtonModel = jButtonModel

    fun setActionCommand(command: String?) {
        model.actionCommand = command
    }

    /** The Swing model this wraps. */
    fun getDelegate(): ButtonModel = model
}
