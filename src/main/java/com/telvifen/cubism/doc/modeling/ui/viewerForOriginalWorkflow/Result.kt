/*
 * Holds either a success value (Ok) or a failure value (Error). Callers can read the success value
 * as nullable, force it with an exception on failure, or fold both branches into one result.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

sealed class Result<out T, out E> {
    data class Ok<out T>(val value: T):Result<T,Nothing>()
    data class Error<out E>(val value: E):Result<Nothing,E>() {
        val error: E get() = value
    }

    private val okLazy = lazy { this is Ok<*> }
    private val errorLazy = lazy { this is Error<*> }

    /**
     * The type check runs once per instance, on first access, and later reads reuse the cached
     * answer.
     */
    val isError get() = errorLazy.value

    fun getOrNull():T? {
        return if (this is Ok) this.value else null
    }

    fun getOrThrow():T {
        return when(this) {
            is Ok -> this.value
            is Error -> {
                // A Throwable error is kept as the exception's cause, so its stack trace survives;
                // any other error becomes the exception message through toString().
                this.value.let {
                    if (it is Throwable) {
                        throw ResultException(it)
                    }
                    else {
                        throw ResultException(it.toString())
                    }
                }
            }
        }
    }


    /** Ok なら [onOk]、Error なら [onError] の結果 */
    fun <R> fold(onOk: (T) -> R, onError: (E) -> R): R = when (this) {
        is Ok -> onOk(value)
        is Error -> onError(value)
    }

    class ResultException: RuntimeException {
        constructor(message:String):super(message)
        constructor(throwable: Throwable):super(throwable)
    }
}
