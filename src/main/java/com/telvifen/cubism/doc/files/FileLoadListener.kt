/*
 * Declares one callback run when a file instance finishes loading; the instance may be null.
 */
package com.telvifen.cubism.doc.files

import com.telvifen.cubism.doc.files.instance.FileInstance
import com.telvifen.serialize.NotSerializableClass

@NotSerializableClass
interface FileLoadListener<LoadDataType> {

    /**
     * ファイルクラスの読み込み完了イベント。
     */
    fun onFileLoaded(fileInstance: FileInstance<LoadDataType>?)
}
