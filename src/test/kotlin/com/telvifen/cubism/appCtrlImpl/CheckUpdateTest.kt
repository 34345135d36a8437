package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URLDecoder
import java.security.Permission
import java.util.prefs.Preferences
import javax.swing.JButton
import javax.swing.JCheckBox

/**
 * Check for updates against an update server on loopback: the notice of its reply, the user's
 * "don't show again", and the end of the application when the server says it has expired.
 */
class CheckUpdateTest {

    /**
     * The update server runs on loopback, and the test points the check's URL at it, so the real
     * address is never reached.
     */
    @Test
    fun theReplyIsNoticedUntilTheUserHidesItAndAnExpiredReplyEndsTheApplication() {
        // The server thread records the raw query of each request. Its size is read only after the
        // checks have been joined.
        val queries = ArrayList<String>()
        // This is a var because the handler reads it on every request, so setting it later changes
        // the next reply.
        var reply = "notice=1"
        val server = EditorFixture.loopbackServer("/") { exchange ->
            queries += exchange.requestURI.rawQuery
            EditorFixture.reply(exchange, reply)
        }
        server.start()
        val ctrl = EditorFixture.appCtrl
        // the check the start runs (against no server) is over first
        Thread.getAllStackTraces().keys.filter { it.name == "check update" }.forEach { it.join(10_000) }
        // The uuid is read up front: the query must carry it, and the stored replies are found by
        // it during cleanup.
        val uuid = AnimationController.getUuid(AnimationController)
        try {
            onUi { UUConfig["CheckUpdateAction.url"] = "http://127.0.0.1:${server.address.port}/check" }

            // the reply brings the notice: "don't show again" and "later"
            val check = Thread { CheckUpdateAction(ctrl)() }.also { it.start() }
            val notice = EditorFixture.awaitDialog { it.title == AnimationController.dialogTitle() }
            onUi {
                // The box is ticked before the button is pressed, and the hint-skip assertion
                // below relies on that order.
                EditorFixture.find<JCheckBox>(notice).single().isSelected = true
                EditorFixture.find<JButton>(notice)[1].doClick()
            }
            check.join(10_000)
            // Splits "a=1&b=x%20y" into {a=1, b=x y}. single() fails if the check sent more than
            // one request.
            val sent = queries.single().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            assertEquals(setOf("t", "app", "ver", "uuid", "lang"), sent.keys)
            assertEquals(uuid, sent["uuid"])
            assertTrue(UUOption.HintSkipStore.isHintSkipped(AnimationController.hintKey(), false))

            // the server's status (its name and value are hidden, so both are empty) says the
            // application has expired: no notice any more, and the application is ended
            reply = "="
            val exits = ArrayList<Int>()
            // checkPermission is left empty so that installing the manager denies nothing else.
            // Only an exit from the named thread is refused and its status recorded.
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: Permission) {}
                override fun checkExit(status: Int) {
                    if (Thread.currentThread().name == "expired check") {
                        exits += status
                        throw SecurityException("exit")
                    }
                }
            })
            try {
                Thread({ CheckUpdateAction(ctrl)() }, "expired check").also { it.start() }.join(10_000)
            } finally {
                // The manager is removed in finally, so a timed-out join cannot leave exits
                // blocked for later tests.
                System.setSecurityManager(null)
            }
            assertEquals(listOf(0), exits)
            // Each check sends one request, so the expired check is the second.
            assertEquals(2, queries.size)
            assertFalse(EditorFixture.openDialogs().any { it.title == AnimationController.dialogTitle() })
        } finally {
            server.stop(0)
            onUi { UUConfig.remove("CheckUpdateAction.url") }
            // the replies are kept under the query (when it is short enough for a preference key)
            val prefs = Preferences.userRoot()
            prefs.keys().filter { uuid in it }.forEach { prefs.remove(it) }
        }
    }
}
