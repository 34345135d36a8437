/*
 * Builds a vertical box holding an inspector panel whose widget is set to always grow vertically,
 * so it fills the box's height.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.sidepanel

import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Panel
import com.telvifen.inspector.InspectorPanel
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy

class ViewerSidePanel(private val viewerPanel: ViewerUI_Panel)
{
	private val box = CVBox()

	val inspectorPanel = InspectorPanel()

	init
	{
		box.apply {
			+inspectorPanel.widget.apply {
				box.setVgrow(inspectorPanel.widget, FillPolicy.ALWAYS)
			}
		}
	}
}
