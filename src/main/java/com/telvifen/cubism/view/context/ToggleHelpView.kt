package com.telvifen.cubism.view.context

import com.telvifen.cubism.help.links.ManualLinks
import com.telvifen.util.BrowserLauncher

/** Opens the online manual in the browser. */
object ToggleHelpView {
    /**
     * Both arguments are ignored; every call opens the same manual link.
     */
    fun execute(view: CEViewContext, source: EventSource) {
        BrowserLauncher.open(ManualLinks.manualUrl())
    }
}
