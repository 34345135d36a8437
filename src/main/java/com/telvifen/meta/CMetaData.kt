package com.telvifen.meta

import com.telvifen.ui.cx.attribute.CXNode

/**
 * Facts about how an object was built: the CX layout node it was created from, and, when the
 * program runs with -DTRACE_MODE, the code that created it.
 */
open class CMetaData {
    /** The CX node that built the owner, when it comes from a layout. */
    var cxNode: CXNode? = null
        private set

    /**
     * Walking the stack is costly, so the creator is looked up only when the TRACE_MODE property
     * is set at all; its value is never read.
     */
    private val creator: String? = if (System.getProperty("TRACE_MODE") != null) findCreator() else null

    /** Records the CX node that built the owner. */
    fun addNode(node: CXNode) {
        cxNode = node
    }

    /** The method that created the owner, or a note how to have it recorded. */
    fun createdBy(): String = creator ?: "(unknown; start with -DTRACE_MODE)"

    private fun findCreator(): String {
        // the first frame outside the metadata and the constructors of the owner
        val frame = Throwable().stackTrace.firstOrNull {
            // Frames in this package and every constructor frame are skipped, so the result is the
            // first method outside that chain of constructors.
            !it.className.startsWith(CMetaData::class.java.packageName) && it.methodName != "<init>"
        }
        return frame?.toString() ?: "?"
    }
}
