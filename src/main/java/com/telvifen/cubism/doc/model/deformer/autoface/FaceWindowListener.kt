/*
 * Receives the AppDialog to bind, which may be null.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.ui.window.AppDialog

interface FaceWindowListener {
    fun bindWindow(window: AppDialog?)
}
