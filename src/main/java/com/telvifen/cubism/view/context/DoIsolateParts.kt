package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds

/** Shows only the selected parts (solo). */
object DoIsolateParts {
    /**
     * Neither [source] nor [manage] is read; the solo command runs each time.
     */
    fun prepare(view: CEViewContext, source: EventSource, manage: SelectAndManage) {
        view.completePack.actionPerformed(ActionIds.solo())
    }
}
