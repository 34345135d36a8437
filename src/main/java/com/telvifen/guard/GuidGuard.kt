package com.telvifen.guard

import com.telvifen.type.Guid
import org.apache.logging.log4j.LogManager
import java.util.concurrent.atomic.AtomicReference

/**
 * Watches that guids keep their value once they serve as hash keys: a guid whose UUID changes
 * after its hash code was taken can no longer be found in the maps and sets that hold it.
 */
object GuidGuard {
    val instance get() = this

    private val logger = LogManager.getLogger(GuidGuard::class.java)
    /**
     * Holds only the latest report. A second change before verify overwrites the first.
     */
    private val changed = AtomicReference<String?>(null)

    /** Called by [Guid] when a hashed guid is given another value. */
    fun reportChangedAfterHash(guid: Guid) {
        changed.set("${guid.javaClass.simpleName} #${guid.debugNo}")
    }

    /**
     * Checked where guids are compared and hashed; logs (once per occurrence) a guid that changed
     * after it was hashed.
     */
    fun verify() {
        // getAndSet clears the report atomically, so each report is logged only once, even when
        // verify runs on several threads.
        val report = changed.getAndSet(null) ?: return
        logger.error("guid changed after it was used as a hash key : $report")
    }
}
