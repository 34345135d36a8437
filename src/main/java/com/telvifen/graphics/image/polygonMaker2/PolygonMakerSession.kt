/*
 * Owns one MeshEditor built from the image and settings and runs its stages under a CancelToken.
 * runPass copies the current setting into activeSetting and runs prepare, analyze and segment;
 * runChecked makes the same copy, calls runPass only while pending is set, then runs generate and
 * finish. A cancelled token throws between stages, so the stages after that point do not run.
 */
package com.telvifen.graphics.image.polygonMaker2

import com.telvifen.graphics.CWritableImage
import com.telvifen.util.cancel.CancelToken

class PolygonMakerSession(img: CWritableImage, setting: PolygonMaker2_Setting, settingScale: Float, sizeRatio: Float) {

    val state: MeshEditor

    private var depth: Int = 0
    /**
     * Starts true so the first runChecked also runs the preparation stages; runPass clears it, and
     * setPending can set it again to force them to run.
     */
    private var pending: Boolean = true

    init {
        state = MeshEditor(img.jBufferedImage, setting, settingScale, sizeRatio)
    }

    fun setSetting(setting: PolygonMaker2_Setting) {
        state.setting = setting
    }

    fun setPending(pending: Boolean) {
        this.pending = pending
    }

    fun runPass(token: CancelToken) {
        val setting = state.setting
        state.activeSetting = setting.deepCopy()
        depth++
        val editor = state
        token.throwIfCancelled()

        editor.prepare()

        token.throwIfCancelled()
        editor.analyze()

        token.throwIfCancelled()
        editor.segment()

        token.throwIfCancelled()
        // If the token throws before this point, pending stays true and the next runChecked
        // repeats the preparation stages.
        depth--
        pending = false
    }

    fun runChecked(token: CancelToken): Boolean {
        val setting = state.setting
        state.activeSetting = setting.deepCopy()
        depth++
        if (pending) {
            runPass(token)
        }

        token.throwIfCancelled()
        val editor = state
        editor.generate()

        token.throwIfCancelled()
        editor.finish(null)

        token.throwIfCancelled()
        depth--
        return true
    }

    companion object {
    }
}
