/*
 * Adds a typed load-completion callback to FileChangeListener, so one listener gets both change
 * events and the loaded, possibly null, instance.
 */
package com.telvifen.cubism.doc.files

import com.telvifen.cubism.doc.files.instance.FileInstance
import com.telvifen.cubism.doc.files.event.FileChangeListener
import com.telvifen.serialize.NotSerializableClass

@NotSerializableClass
interface ExtendedFileLoadListener<LoadDataType> : FileChangeListener {

    /**
     * ファイルクラスの読み込み完了イベント。
     */
    fun onFileLoaded(fileInstance: FileInstance<LoadDataType>?)
}
