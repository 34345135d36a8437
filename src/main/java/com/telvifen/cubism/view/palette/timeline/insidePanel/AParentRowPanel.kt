package com.telvifen.cubism.view.palette.timeline.insidePanel

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CTwoStateIconButton

/**
 * A row of the name column that folds: its own row ([foldingPane] top) over the rows under it
 * ([childVbox]). Its edit row ([pairEditRowPanel]) folds with it.
 */
abstract class AParentRowPanel : ARowPanel(), TimelineRowPanel {

    val foldingPane = CFoldingPane()

    val childVbox = CVBox()

    /** Opens and closes the row (main: open, sub: closed). */
    val expandButton: CTwoStateIconButton
        /**
         * The JvmName avoids a clash with getExpandButton().
         */
        @JvmName("expandButtonValue") get() = expandButtonImpl

    private val expandButtonImpl = CTwoStateIconButton(TimelineIcons.expandedIcon(), TimelineIcons.collapsedIcon()).apply {
        // A click does not switch the icon by itself.
        setNeedAutoChangeStateOnAction(false)
        jButton.isContentAreaFilled = false
    }

    fun getExpandButton(): CTwoStateIconButton = expandButtonImpl

    open val isExpand: Boolean get() = foldingPane.isExpand

    override val self: ARowPanel get() = this

    override fun openExpandToTop() = ExpandableRowPanel.ExpandHelper.expandToTop(this)

    /** Opens or closes this row and every row under [widgetOnRow]. */
    fun openExpandToChild(expand: Boolean, widgetOnRow: CWidget) =
        ExpandableRowPanel.ExpandHelper.changeExpandAll(this, expand, widgetOnRow)

    /** Updates the rows under this one for the frame [viewTime]. */
    open fun update(viewTime: Int) {
        // traverse() includes childVbox itself, which is skipped. The rows are updated without
        // viewTime.
        for (w in childVbox.traverse()) if (w !== childVbox && w is Updatable) w.update()
    }
}
