/*
 * Picks saving or opening through two factories, since the constructor is private; showSave adds
 * the selected filter's extension to a bare name, and showOpen returns the file as chosen.
 */
package com.telvifen.ui.window

import java.io.File
import javax.swing.JFileChooser

/**
 * ファイルを開く・保存するダイアログ: a [FileChooser] made for one of the two.
 */
class CFileDialog private constructor(forSave: Boolean) : FileChooser(forSave) {

    fun getChooser(): JFileChooser = jFileChooser

    fun showSave(owner: WindowOwner? = null): File? = chooseFile(owner)

    fun showOpen(owner: WindowOwner? = null): File? = open(owner)

    companion object {
        fun forSave(): CFileDialog = CFileDialog(true)

        fun forOpen(): CFileDialog = CFileDialog(false)
    }
}
