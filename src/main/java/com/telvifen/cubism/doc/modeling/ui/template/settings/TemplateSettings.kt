/*
 * Mutable template options, defaulting to automatic apply order, quad-only display, same-name
 * preference and every feature flag on.
 */
package com.telvifen.cubism.doc.modeling.ui.template.settings

class TemplateSettings {
  var applyOrder: ApplyOrder = ApplyOrder.APPLY_ORDER_AUTO
  var displayMode = DisplayMode.ONLY_QUAD
  var nameMatch = NameMatch.PREFER_SAME_NAME
  var deformersEnabled = true
  var parametersEnabled = true
  var meshesEnabled = true
  var partsEnabled = true
}
