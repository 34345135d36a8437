/*
 * Subclasses GuidSelection and adds no members, so it behaves just like GuidSelection.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.GuidSelection

class TimelineAttributeTemplate : GuidSelection() {

}
