package com.telvifen.cubism.doc.model

/**
 * 点ではなくオブジェクト全体（線や面）に当たったときのヒットの結果。
 */
class HitResult(controllable: ACParameterControllable) : ControllableHit(controllable)
