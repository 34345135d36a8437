/*
 * A GuidSelection subclass that declares no members of its own.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.GuidSelection

class ViewerAttributePanel : GuidSelection()
