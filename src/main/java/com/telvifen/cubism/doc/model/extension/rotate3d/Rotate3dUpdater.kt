/*
 * Both calls forward straight to EditorHost, with no checks of their own.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d

/**
 * モデルが変わったとき、3D 回転のエディタの表示を合わせる。
 */
object Rotate3dUpdater {
    /** 表示を作り直す（Undo・Redo の後など） */
    fun refresh() {
        EditorHost.refresh()
    }

    /** 開いていれば表示を合わせる */
    fun update() {
        EditorHost.update()
    }
}
