package com.telvifen.cubism.view.context.actionManager

/** An action decided for an input: the same as [AbstractActionOption]. */
typealias ActionOption = AbstractActionOption
