package com.telvifen.cubism.doc.modeling.ui.template.chooser.config

import com.telvifen.util.ResourceUtils
import java.io.File

/**
 * テンプレートの置き場所: two folders under the data folder, one for the model templates the chooser
 * lists and one for the motions the preview plays.
 */
object TemplateDirectories {
    /** モデルテンプレートのフォルダ名 */
    fun primaryDirName(): String = "template"

    /** テンプレート用モーションのフォルダ名 */
    fun secondaryDirName(): String = "template_mtn"

    /**
     * Both folders are resolved again on each call under the data folder, and neither is created
     * here, so callers check that it exists.
     */
    fun primaryDir(): File = File(ResourceUtils.getDataDir(), primaryDirName())

    fun secondaryDir(): File = File(ResourceUtils.getDataDir(), secondaryDirName())
}
