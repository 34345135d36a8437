package jp.lanlanex.util

/**
 * Numbers the trace points a parser passes (the source lines it logs) and prints them, so a
 * parse can be followed step by step.
 */
object Tracer {
    val instance get() = this

    /**
     * One counter for the whole process, shared by every trace.
     */
    private var count = 0

    /** Starts a new trace: the numbering begins again at 1. */
    fun reset() {
        count = 0
    }

    /**
     * Trace #n is the n-th point since reset, whatever line it names.
     */
    fun trace(line: Int) {
        count++
        println("trace #$count : line $line\t\t\t\t\t@@Tracer")
    }
}
