package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.AppContext

/**
 * ModelTemplate関連で使用するモデル名の種類
 */
object ModelTemplateNames {

	/** デフォルトのモデル名 */
	val defaultName: String get() = AppContext.Strings.Label.UITreeNew
}
