package com.telvifen.cubism.doc.model.affecter

import com.telvifen.cubism.doc.model.CSourceSet
import com.telvifen.serialize.SerializableClass

/**
 * モデルのアフェクタ（接着など）の一覧。
 */
@SerializableClass
class CAffecterSourceSet : CSourceSet<ACAffecterSource>()
