package strings

/**
 * Key names that the code builds from a coded form. Nothing is decoded here: the text comes back
 * as it was given.
 */
object StringCodec {
    /**
     * Identity: for every input, the empty string included, the result equals the argument.
     */
    fun decode(text: String): String = text
}
