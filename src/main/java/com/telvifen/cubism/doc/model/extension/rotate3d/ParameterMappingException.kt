package com.telvifen.cubism.doc.model.extension.rotate3d

/**
 * 3D 回転に対応付けたパラメータが使えない（見つからない・モーフターゲットなど）。メッセージはそのまま利用者に見せる。
 */
class ParameterMappingException(message: String) : Exception(message)
