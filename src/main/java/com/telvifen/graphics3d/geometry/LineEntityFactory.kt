package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.shader.BuiltinShaders

/**
 * 線のエンティティを作る
 */
object LineEntityFactory {
    /** 線のない、simpleLine シェーダの線エンティティ（線は後から設定する） */
    fun createLines(name: String): GSimpleLinesEntity = GSimpleLinesEntity(name, BuiltinShaders.simpleLine)
}
