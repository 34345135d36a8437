package com.telvifen.core

import com.telvifen.util.DebugUtil
import com.telvifen.util.log.LogHelper
import com.telvifen.util.reflect.CallerFinder
import app.text.Messages

/**
 * 自分の deep copy と、既存オブジェクトへの reinit を行うインターフェース
 */
interface ICopyable {

    /** 別インスタンスの自分を作成
     *
     * @param param 省略時は backupParam */
    fun deepCopy(param: CopyParam = CopyParam.backupParam): ICopyable {
        // This needs a public no-argument constructor, since newInstance fails without one; the
        // fields are then filled by reinit.
        val c = javaClass.newInstance() as ICopyable
        c.reinit(this, param)
        return c
    }

    /** 自分に別インスタンスの情報を deep copy する */
    fun reinit(source: ICopyable, param:CopyParam = CopyParam.backupParam)

    /** 引数なしコンストラクタと reinit で作った別インスタンスの自分 (deepCopy を上書きしたクラスでも同じ) */
    fun reflectCopy(): ICopyable = reflectCopy(this, CopyParam.backupParam)

    /** 引数なしコンストラクタと reinit（[param] で写す）で作った別インスタンスの自分 */
    fun reflectCopy(param: CopyParam): ICopyable = reflectCopy(this, param)
    /** [source] の内容を自分に写す (backupParam で reinit) */
    fun reflectCopy(source: ICopyable) = reinit(source, CopyParam.backupParam)

    companion object ICopyableDefaults {

        /** source と同じクラスの新しいインスタンスを引数なしコンストラクタで作り、reinit で source を写す
         * deepCopy から呼べるよう deepCopy は使わない */
        fun reflectCopy(source: ICopyable, param: CopyParam): ICopyable {
            val c = source.javaClass.getDeclaredConstructor().newInstance() as ICopyable
            c.reinit(source, param)
            return c
        }

        /** 既存の target に source を写す (backupParam で reinit) */
        fun reflectCopy(target: ICopyable, source: ICopyable) {
            target.reinit(source, CopyParam.backupParam)
        }

        /** 値のコピーを行う
         * ICopyable は deep copy し、それ以外は参照をそのまま返す
         * @param o コピー対象 */
        fun copyValue(o: Any?): Any? {
            // Null and String come back unchanged; a String is immutable, so sharing it is enough.
            if (o == null) {
                return null
            }

            if (o is String) {
                return o
            }

            val result: Any?
            if (o is ICopyable) {
                result = o.deepCopy()
            } else {
                // A non-ICopyable value is shared, not copied; developer mode only logs this and
                // still returns the same reference.
                if (DebugUtil.isDeveloperMode) {
                    val caller = CallerFinder.findCaller(ICopyable::class.java)
                    val builder = StringBuilder()
                    builder.append(Messages["$caller \u306edeepCopy/reinit\u306b\u304a\u3044\u3066\u3001deepCopy\u51fa\u6765\u306a\u3044\u8981\u7d20\u306e\u8907\u88fd\u304c\u547c\u3070\u308c\u307e\u3057\u305f\u3002\n"])
                    builder.append(Messages["\u8907\u88fd\u305b\u305a\u53c2\u7167\u3092\u5171\u6709\u3057\u307e\u3059 : "])
                    LogHelper.log(builder.toString())
                }
                result = o
            }

            return result
        }

    }

}
