package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.BuiltinShaders

/**
 * [setLineSegments] で与えた線分を描く。
 */
class GLineSegmentEntity(entityName: String = "Line Segment") :
    GSimpleLinesEntity(entityName, GMaterial(entityName).apply { shader = BuiltinShaders.simpleLine })
