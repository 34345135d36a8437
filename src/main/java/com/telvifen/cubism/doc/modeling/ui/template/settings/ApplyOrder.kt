/*
 * Lists the ways a template's apply order can be chosen and gives each a display label; the labels
 * come from Messages once, when the private Labels object first loads.
 */
package com.telvifen.cubism.doc.modeling.ui.template.settings

import app.text.Messages

enum class ApplyOrder {
  APPLY_ORDER_NONE,
  APPLY_ORDER_TEMPLATE,
  APPLY_ORDER_AUTO,
  APPLY_ORDER_ORIGINAL;

  override fun toString(): String {
    return when (this) {
      APPLY_ORDER_NONE -> Labels.none

      APPLY_ORDER_TEMPLATE -> Labels.template

      APPLY_ORDER_AUTO -> Labels.auto

      APPLY_ORDER_ORIGINAL -> Labels.original
    }
  }

  companion object {
    private object Labels {
      val none = ""
      val template = Messages.translate("CUB3-3879")
      val auto = Messages.translate("CUB3-2850")
      val original = Messages.translate("CUB3-3880")
    }
  }
}
