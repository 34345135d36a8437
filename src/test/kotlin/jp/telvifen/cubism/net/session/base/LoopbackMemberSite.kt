package jp.telvifen.cubism.net.session.base

import com.sun.net.httpserver.HttpHandler
import com.telvifen.cubism.EditorFixture

/** A member site on loopback answering [path] with [handler]: the requests go to it while it runs. */
class LoopbackMemberSite(path: String, handler: HttpHandler) {
    private val server = EditorFixture.loopbackServer(path, handler)

    fun start() {
        EditorFixture.appCtrl
        server.start()
        // Requests use the site given by this property, pointed here at the server's port.
        System.setProperty(PostRequest.SITE_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    fun stop() {
        // Stops at once without waiting, and the property is cleared so later requests do not use
        // this site.
        server.stop(0)
        System.clearProperty(PostRequest.SITE_PROPERTY)
    }
}
