package com.telvifen.util.verify

import com.telvifen.serialize.SerializableClass

/**
 * モデルまたはセッティングの状態を検証する。
 */
@SerializableClass
interface IVerifiable {

    /**
     * 検証を行う。
     */
    fun verify(checkFile: Boolean, state: VerifyState = VerifyState())
}
