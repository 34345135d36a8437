/*
 * Builds one collapsible row for a parameter bookmark in a copy dialog. Its header holds an expand
 * button and the bookmark's title, and below it sits one line per bookmarked parameter, ordered by
 * where each id appears in the other track's model. setOtherFolding links the pane to a partner
 * widget, a button pane and a callback, so one click toggles them together. That call must come
 * before any click for the partners to follow.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.copyUi

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.ParameterBookmarkLabelInfo
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.ParameterBookmarkTrackAdapter
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel

class LabelCoLpyDialogInterlockFoldingPane(
    entry: ParameterBookmarkLabelInfo,
    headHeight:Int,
    track:ParameterBookmarkTrackAdapter,
    otherTrack:ParameterBookmarkTrackAdapter
):CSimplePane() {

    private val expandBtn: CIconButton
    private val titlePane: CSimplePane
    private val titleLinePane: CHBox

    private val foldingPane: CFoldingPane

    /**
     * The partner is either another pane of this type or a plain CFoldingPane; setOtherFolding
     * fills whichever cast succeeds and leaves the other null.
     */
    private var interlockPairTarget:LabelCoLpyDialogInterlockFoldingPane? =null
    private var pairEmptyFoldingPane:CFoldingPane? =null
    private var buttonFoldingPane:CFoldingPane? =null
    private var updateAction:((Boolean)->Unit)? =null

    fun setOtherFolding(pair:CWidget, buttonPane:CFoldingPane,action:(Boolean)->Unit){
        interlockPairTarget=pair as? LabelCoLpyDialogInterlockFoldingPane
        pairEmptyFoldingPane=pair as? CFoldingPane

        buttonFoldingPane=buttonPane
        updateAction=action
    }

    fun changeExpandButton(){
        val isExpand= foldingPane.isExpand.not()
        // The partner gets the private overload, which only updates its own pane and icon, so the
        // toggle does not bounce back here.
        interlockPairTarget?.changeExpandButton(isExpand)
        pairEmptyFoldingPane?.isExpand= isExpand
        buttonFoldingPane?.isExpand = isExpand
        changeExpandButton(isExpand)
        // The callback receives the new state after all linked panes have been updated.
        updateAction?.invoke(isExpand)
    }

    /**
     * 展开按钮改变UI
     */
    private fun changeExpandButton(newStat:Boolean){
        foldingPane.isExpand =newStat

        if(newStat){
            expandBtn.icon = TimelineIcons.expandedIcon()
        }else{
            expandBtn.icon = TimelineIcons.collapsedIcon()
        }
    }

    init {
        expandBtn= CIconButton(TimelineIcons.expandedIcon())
            .apply {
                jButton.isContentAreaFilled =false

                addOnAction {
                    changeExpandButton()
                }
            }

        // Matches come from == against every entry of the track. With one match or none, the title
        // is the entry's own name; for example, two matches named A and B give "A , B".
        val sameNameList=track.entries.filter {
            entry==it
        }

        val sameNameStr= if(sameNameList.size<=1){
            entry.name
        }else{
            sameNameList.joinToString(" , "){
                it.name
            }
        }

        val otherMovieSource=otherTrack.getModelSource()

        val otherParamIdList= CParameterSourceSet
            .parameterSources(otherMovieSource)
            .map { it.id }

        titlePane = CSimplePane(
            CLabel(
                sameNameStr
        ).apply {
            // Incomplete entries show a disabled title, and their parameter lines are disabled
            // too.
            isEnabled=entry.isComplete
        }
        )

        titleLinePane=CHBox()
            .apply {
                +expandBtn
                +titlePane
                setSize(CSize(width, headHeight))
                prefHeight=headHeight
                prefWidth=width
            }

        foldingPane= CFoldingPane()
            .apply {
                setTop(titleLinePane)
                setChild(
                    CVBox()
                        .apply {
                            // Ids missing from the other model get index -1, so they come first
                            // and keep their relative order because sortedWith is stable.
                            entry.sampleKey.paramIdList
                                .sortedWith(IndexComparator(otherParamIdList))
                                .forEach { paramId ->
                                    +createParamLine(paramId,track.getModelSource(),entry.isComplete)
                                }
                        }
                )

                // Starts expanded, to match the expanded icon given to the button.
                isExpand = true

                // Keeps the title filling the header width left beside the button.
                setOnComponentResized {
                    titlePane.prefWidth= width-expandBtn.width
                }
            }

        initGui()
    }

    private fun initGui(){
        border= DeformerItem.createBorder()
        add(foldingPane)
    }

    private fun createParamLine(
        paramId: CParameterId,
        movie: CModelSource,
        isComplete:Boolean
    ): CWidget {
        // A parameter missing from this model shows a single space as its name.
        val nameStr= movie.parameterSourceSet[paramId]?.nameOrShortIdString?:" "
        return CHBox()
            .apply {
                +CSpacer(4)
                    .apply { isOpaque=false }
                +CLabel(nameStr).apply {
                    isEnabled=isComplete
                    isOpaque=false
                }
                // The colour comes from the parameter's visibility colour and is null when the
                // parameter is absent.
                backgroundColor =
                    PaletteColors.colorChoice.toBackgroundColor(
                        movie.parameterSourceSet[paramId]?.visibilityColorAlpha20
                    )

                // The tooltip shows the short id even when no name could be resolved.
                toolTipText=paramId.shortIdString
            }
    }

}
