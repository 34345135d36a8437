/*
 * Holds the parameter id to name pairs of one cdi3.json byte array. The constructor is private, so
 * callers build instances through load. Construction reads every pair through the reader into a
 * map, and getParameter answers lookups from that map afterwards.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.Result

/**
 * 1つのcdi3.jsonのデータを保持するためのクラス
 */
class Cdi3Data private constructor(cdi3Bytes: ByteArray) {
    sealed class LoadFailure(val exception: Exception) {
        class ArgumentFailure(exception: Exception) : LoadFailure(exception)
        class FormatFailure(exception: Exception) : LoadFailure(exception)
    }

    companion object {
        /**
         * Returns Ok with the new instance. Returns ArgumentFailure if construction throws
         * IllegalArgumentException, or FormatFailure if it throws a_2. Any other exception passes
         * up to the caller.
         */
        fun load(bytes: ByteArray): Result<Cdi3Data, LoadFailure> {
            try {
                val data = Cdi3Data(bytes)
                return Result.Ok(data)

            } catch (e: IllegalArgumentException) {
                return Result.Error(LoadFailure.ArgumentFailure(e))

            } catch (e: com.telvifen.sdk.cubism.a.b.a_2) {
                return Result.Error(LoadFailure.FormatFailure(e))
            }
        }
    }


    /**
     * This is declared before the init block because Kotlin runs initializers in order, and the
     * loop below reads from the reader.
     */
    private val cdi3Reader = com.telvifen.sdk.cubism.a.a_2.a(cdi3Bytes)

    private val parameters = mutableMapOf<String, String>()

    init {
        val parameterCount = cdi3Reader.a()
        for(i in 0 until parameterCount) {
            val id = cdi3Reader.a(i)
            val name = cdi3Reader.b(i)
            // A repeated id overwrites the earlier entry, so the last name read for that id wins.
            parameters[id] = name
        }
    }

    /**
     * cdi3.json内の`[parameterId]`によって指定されたものを返す。
     *
     * @param parameterId cdi3.json に記載されているid
     * @return 見つけられなかった場合は `""` を返す。
     */
    fun getParameter(parameterId:String): String = parameters.getOrDefault(parameterId, "")
}
