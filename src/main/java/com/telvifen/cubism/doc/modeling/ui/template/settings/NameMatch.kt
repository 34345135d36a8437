/*
 * Two ways of treating names when matching. Each has a short label from toString and a longer one
 * from detail, and both label sets are translated once, when their holder object first loads.
 */
package com.telvifen.cubism.doc.modeling.ui.template.settings

import app.text.Messages

enum class NameMatch {
  PREFER_SAME_NAME,
  NAME_IS_MEANINGLESS;

  override fun toString(): String {
    return when (this) {
      PREFER_SAME_NAME -> ShortLabels.preferSameName
      NAME_IS_MEANINGLESS -> ShortLabels.nameIsMeaningless
    }
  }

  fun detail(): String {
    return when (this) {
      PREFER_SAME_NAME -> DetailLabels.preferSameName

      NAME_IS_MEANINGLESS -> DetailLabels.nameIsMeaningless
    }
  }

  companion object {
    private object ShortLabels {
      val preferSameName = Messages.translate("CUB3-3881")
      val nameIsMeaningless = Messages.translate("CUB3-3882")
    }

    /**
     * Unlike ShortLabels, this holder is public, so these texts can be read without an enum value.
     */
    object DetailLabels {
      val preferSameName = Messages.translate("CUB3-3883")
      val nameIsMeaningless = Messages.translate("CUB3-3884")
    }
  }
}
