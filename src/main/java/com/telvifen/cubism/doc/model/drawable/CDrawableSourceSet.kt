package com.telvifen.cubism.doc.model.drawable

import com.telvifen.cubism.doc.model.CSourceSet
import com.telvifen.serialize.SerializableClass

/**
 * モデルの描画オブジェクト（アートメッシュ・アートパス）の一覧。
 */
@SerializableClass
class CDrawableSourceSet : CSourceSet<ACDrawableSource>()
