/*
 * Carries an enabled flag and one map that verify calls share; cache() returns that same map.
 */
package com.telvifen.util.verify

import java.util.HashMap

/**
 * verifyメソッドの呼び出しで共有する状態オブジェクト
 *
 */
class VerifyState {

    var enabled= false

    /**
     * verifyメソッドの間で共有する値
     */
    var values = HashMap<Any, Any>()
        private set

    /** verify の呼び出しの間で共有する値（[values]） */
    fun cache(): HashMap<Any, Any> = values

    companion object
}
