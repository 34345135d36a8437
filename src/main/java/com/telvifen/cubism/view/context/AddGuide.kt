package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds

/** Adds a guide of a direction at the clicked position (the map's "addGuidPosition"). */
object AddGuide {
    fun execute(view: CEViewContext, source: EventSource, type: GuideType, position: Map<String, Any>) {
        // Any type other than HORIZONTAL adds a vertical guide.
        val command = if (type == GuideType.HORIZONTAL) ActionIds.addHorizontalGuideAction() else ActionIds.addVerticalGuideAction()
        // The position map is copied into a fresh map for the command; source is not read.
        view.completePack.actionPerformed(command, HashMap<Any?, Any?>(position))
    }
}
