package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.cubism.doc.model.param.CParameter

/**
 * モデルのインスタンス上のバインディング: グリッドの軸と、その軸を動かすパラメータ。
 */
class ParameterBindingEntry(val binding: KeyformBindingSource, val parameter: CParameter)
