/*
 * Reports whether a frame was supplied at construction; the answer is fixed for the object's
 * lifetime.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.window.CFrame

internal class CEMainFrameCtrlIsFrameSet(private val frame: CFrame?) : () -> Boolean {
    fun isFrameSet(): Boolean = frame != null

    override fun invoke(): Boolean = isFrameSet()
}
