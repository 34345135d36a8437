/*
 * Three display modes, each holding a translated label that is fetched at enum initialization and
 * returned by toString.
 */
package com.telvifen.cubism.doc.modeling.ui.template.settings

import app.text.Messages

enum class DisplayMode( private val text: String) {
    ALWAYS(Messages.translate("CUB3-3885")),
    ONLY_QUAD(Messages.translate("CUB3-3886")),
    NEVER(Messages.translate("CUB3-3887"));

  override fun toString(): String {
    return text
  }
}
