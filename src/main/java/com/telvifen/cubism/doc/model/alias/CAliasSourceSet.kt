package com.telvifen.cubism.doc.model.alias

import com.telvifen.cubism.doc.model.CSourceSet
import com.telvifen.serialize.SerializableClass

/**
 * モデルのエイリアスの一覧。
 */
@SerializableClass
class CAliasSourceSet : CSourceSet<CAliasSource>()
