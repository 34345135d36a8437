/*
 * Builds a modal dialog that edits fade-in and fade-out lengths as seconds in two text fields,
 * then stores them as whole milliseconds. Three grouped radio buttons choose the target: the
 * track's movie info, the selected timeline attributes, or the attributes of the timeline's row
 * panels. Each radio's action reloads both fields from its own target, and the fields are the
 * state shared between showDialog, applyFadeValues and applyFadeToAttrs. OK stays enabled only
 * while each field is empty or parses as a double, and pressing it runs applyFadeValues before the
 * timeline is refreshed.
 */
package com.telvifen.cubism.view.palette.timeline.dialog

import app.text.Messages
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowEditPanel
import com.telvifen.type.CSize
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CWindow
import com.telvifen.util.FontFactory
import com.telvifen.util.GuiUtils
import javax.swing.BorderFactory

/**
 * attrArray is the fallback target when the timeline yields no attributes, and its first element
 * seeds both fields when the dialog opens.
 */
class FadeSettingPanel(
    val track: ICMvTrack_Source,
    val attrArray: List<ICMvAttr>
) {
    /**
     * Assigned only in showDialog, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialog: AppDialog

    /**
     * Both fields hold seconds as text, and an empty field is stored as -1.
     */
    private val fadeInField = CTextField()
    private val fadeOutField = CTextField()
    private val fadeOffRadio = CRadioButton(Messages.translate("CUBI-0217"))
    private val fadeUniformRadio = CRadioButton(Messages.translate("CUBI-1545"))
    private val fadeIndividualRadio = CRadioButton(Messages.translate("CUB3-1853"))

    fun showDialog() {
        val cxWindow = GuiUtils.findCxWindow()
        val fadeInLabel = CLabel(Messages.translate("CUBI-1549"))
        val fadeOutLabel = CLabel(Messages.translate("CUBI-1551"))

        // Width of the widest label, so both rows line up
        val labelWidth =
            listOf(
                fadeInLabel,
                fadeOutLabel
            ).maxOfOrNull { Math.ceil(FontFactory.measureTextWidth(it.font.jFont, it.getText()).toDouble()).toInt() }
                ?: 0

        // Adds the labels' 30 px left border plus 10 px more, so a widest label of 62 px gives
        // 102.
        val fixedLabelWidth = labelWidth + 10 + 30

        val dialogBuilder = AppDialog.Builder(cxWindow)
        // OK closes with whatever applyFadeValues returns, and the enabled check accepts "" or
        // "1.5" but rejects "abc".
        dialogBuilder.setTitle(Messages.translate("CUBI-1547")).setOkCondition { applyFadeValues() }.setCancelCondition { true }
            .setOkEnabledCondition {
                (fadeInField.getText().toDoubleOrNull() != null || fadeInField.getText()
                    .isEmpty()) && (fadeOutField.getText().toDoubleOrNull() != null || fadeOutField.getText().isEmpty())
            }

        dialog = dialogBuilder.build()
        val jDialog = dialog.getDialog().getJDialog()
        // Set on the underlying Swing dialog, so input to the owner window is blocked while it is
        // open.
        jDialog.isModal = true
        GuiUtils.bringWindowsToFront(dialog.getDialog() as CWindow)

        val mvBox = CVBox()

        // Grouping keeps at most one radio selected, which the when in applyFadeValues relies on
        // to pick a single branch.
        val buttonGroup = CButtonGroup()
        buttonGroup.add(fadeOffRadio)
        buttonGroup.add(fadeUniformRadio)
        buttonGroup.add(fadeIndividualRadio)

        val radioGuide = CLabel(Messages.translate("CUBI-1548"))
        radioGuide.jLabel.border = BorderFactory.createEmptyBorder(10, 30, 0, 0)
        mvBox.unaryPlus(radioGuide)
        fadeOffRadio.jRadioButton.border = BorderFactory.createEmptyBorder(10, 50, 0, 0)

        // Movie info keeps milliseconds as Int, and a negative value shows as an empty field: 2500
        // shows as "2.5".
        fadeOffRadio.addOnAction {
            val inValue = track.getSceneSource().getMovieInfo().fadeInMSec
            val outValue = track.getSceneSource().getMovieInfo().fadeOutMSec

            fadeInField.setText(
                if (inValue < 0) "" else (inValue.toDouble() / 1000).toString()
            )

            fadeOutField.setText(
                if (outValue < 0) "" else (outValue.toDouble() / 1000).toString()
            )
        }

        mvBox.unaryPlus(fadeOffRadio)

        fadeUniformRadio.jRadioButton.border = BorderFactory.createEmptyBorder(10, 50, 0, 10)

        // Reads the first selected timeline attribute; an empty selection or a missing parameter
        // leaves the field empty, and 750 shows as "0.75".
        fadeUniformRadio.addOnAction {
            val inValue =
                TimelineState.getSelectedAttrs().firstOrNull()?.getOptionParam(ICMvEffect.fadeInParamKey())?.toString()?.toDouble()

            fadeInField.setText(
                if (inValue == null || inValue < 0) "" else (inValue / 1000).toString()
            )

            val outValue =
                TimelineState.getSelectedAttrs().firstOrNull()?.getOptionParam(ICMvEffect.fadeOutParamKey())?.toString()?.toDouble()

            fadeOutField.setText(
                if (outValue == null || outValue < 0) "" else (outValue / 1000).toString()
            )
        }

        mvBox.unaryPlus(fadeUniformRadio)

        fadeIndividualRadio.jRadioButton.border = BorderFactory.createEmptyBorder(10, 50, 0, 10)
        // Individual mode is the default, and the fields get their starting text further down from
        // attrArray, the same source this radio's action reads.
        fadeIndividualRadio.setSelected(true)

        fadeIndividualRadio.addOnAction {
            val inValue = attrArray.firstOrNull()?.getOptionParam(ICMvEffect.fadeInParamKey())?.toString()?.toDouble()
            fadeInField.setText(if (inValue == null || inValue < 0) "" else (inValue / 1000).toString())

            val outValue = attrArray.firstOrNull()?.getOptionParam(ICMvEffect.fadeOutParamKey())?.toString()?.toDouble()
            fadeOutField.setText(if (outValue == null || outValue < 0) "" else (outValue / 1000).toString())
        }

        mvBox.unaryPlus(fadeIndividualRadio)

        val fadeInRow = CHBox()
        fadeInRow.jPanel.border = BorderFactory.createEmptyBorder(10, 0, 0, 0)
        fadeInLabel.jLabel.border = BorderFactory.createEmptyBorder(0, 30, 0, 0)
        fadeInLabel.prefWidth = fixedLabelWidth
        fadeInRow.unaryPlus(fadeInLabel)
        fadeInField.setPrefSize(CSize(100, 20))

        val fadeInValue =
            attrArray.firstOrNull()?.getOptionParam(ICMvEffect.fadeInParamKey())?.toString()?.toDouble()

        fadeInField.setText(if (fadeInValue == null || fadeInValue < 0) "" else (fadeInValue / 1000).toString())
        fadeInRow.unaryPlus(fadeInField)

        // A second label after each field sits on the right, with 10 px before it and 30 px after
        // it.
        val secondLabel = CLabel(Messages.translate("CUBI-1550"))
        secondLabel.jLabel.border = BorderFactory.createEmptyBorder(0, 10, 0, 30)
        fadeInRow.unaryPlus(secondLabel)
        mvBox.unaryPlus(fadeInRow)

        val fadeOutRow = CHBox()
        fadeOutRow.jPanel.border = BorderFactory.createEmptyBorder(10, 0, 0, 0)
        fadeOutLabel.jLabel.border = BorderFactory.createEmptyBorder(0, 30, 0, 0)
        fadeOutLabel.prefWidth = fixedLabelWidth
        fadeOutRow.unaryPlus(fadeOutLabel)
        fadeOutField.setPrefSize(CSize(100, 20))

        val fadeOutValue =
            attrArray.firstOrNull()?.getOptionParam(ICMvEffect.fadeOutParamKey())?.toString()?.toDouble()

        fadeOutField.setText(if (fadeOutValue == null || fadeOutValue < 0) "" else (fadeOutValue / 1000).toString())

        fadeOutRow.unaryPlus(fadeOutField)

        val thirdLabel = CLabel(Messages.translate("CUBI-1550"))
        thirdLabel.jLabel.border = BorderFactory.createEmptyBorder(0, 10, 0, 30)
        fadeOutRow.unaryPlus(thirdLabel)
        mvBox.unaryPlus(fadeOutRow)

        val buttonRow = CHBox()
        buttonRow.jPanel.border = BorderFactory.createEmptyBorder(10, 50, 10, 50)

        // Clearing only empties the fields; nothing is written until OK, where empty fields become
        // -1.
        val clearButton = CButton(Messages.translate("CUBI-1546")).apply {
            buttonRow.setHgrow(this, FillPolicy.ALWAYS)

            addOnAction {
                fadeInField.setText("")
                fadeOutField.setText("")
            }
        }

        buttonRow.unaryPlus(clearButton)
        mvBox.unaryPlus(buttonRow)

        // Packing sizes the dialog to its content before it is shown under the FadeSettingDialog
        // bounds key.
        dialog.setMainWidget(mvBox)
        dialog.pack()

        dialog.showWithBounds(
            BoundsKeyManager.BoundsKey.FadeSettingDialog
        )
    }

    /**
     * Writes the field values to the targets of the selected mode. It always returns true, so OK
     * closes the dialog whenever it is enabled. An empty field is written as -1, and other values
     * are seconds converted to whole milliseconds: "1.5" becomes 1500 and "0.0004" truncates to 0.
     * The open track edit is marked as changed.
     */
    private fun applyFadeValues(): Boolean {
        // Runs before any branch, so the edit is marked even when no CMvAttrF ends up being
        // written.
        TrackEditUtils.markPending()

        when {
            // Writes to the track's movie info only, not to any attribute: "2" becomes 2000 and ""
            // becomes -1.
            fadeOffRadio.isSelected() -> {

                if (fadeInField.getText().isEmpty()) {
                    track.getSceneSource().getMovieInfo().fadeInMSec = -1
                } else {
                    track.getSceneSource().getMovieInfo().fadeInMSec =
                        (fadeInField.getText().toDouble() * 1000).toInt()
                }

                if (fadeOutField.getText().isEmpty()) {
                    track.getSceneSource().getMovieInfo().fadeOutMSec = -1
                } else {
                    track.getSceneSource().getMovieInfo().fadeOutMSec =
                        (fadeOutField.getText().toDouble() * 1000).toInt()
                }
            }

            fadeIndividualRadio.isSelected() -> {
                // Takes the attribute of every row panel currently on the timeline, not only the
                // selected ones.
                val timelineAttrPanelArray = TimelineUtils.getAttributeRowPanels()
                val targetList = mutableListOf<ICMvAttr>()

                // Combined rows contribute their main attribute only when enabled, plus their secondary one
                timelineAttrPanelArray.forEach {
                    targetList.addAll(
                        listOfNotNull(
                            when (it) {
                                is CombinedAttributeRowEditPanel -> {
                                    if (TimelineUtils.includesMainAttr(it.orderNumber)) {
                                        it.getAttr()
                                    } else {
                                        null
                                    }
                                }

                                else -> {
                                    it.getAttr()
                                }
                            },
                            (it as? CombinedAttributeRowEditPanel)?.getAttrSec()
                        )
                    )
                }

                // If no row panel supplied an attribute, the dialog's own attrArray is written
                // instead.
                applyFadeToAttrs(targetList.ifEmpty { attrArray.toList() })
            }

            else -> {
                // Covers the uniform radio and the case where no radio is selected, using the
                // timeline selection or else attrArray.
                val targetList =
                    TimelineState.getSelectedAttrs().ifEmpty { attrArray.toList() }

                applyFadeToAttrs(targetList)
            }
        }

        // Runs after every branch so the timeline redraws with the values just written.
        TimelineUtils.refresh()

        return true
    }

    private fun applyFadeToAttrs(attrs: List<ICMvAttr>) {
        // Only CMvAttrF targets are written and other ICMvAttr kinds are skipped; the texts are
        // parsed again for each element, and the OK check has already made them parseable.
        for (element in attrs.filterIsInstance<CMvAttrF>()) {

            // Fade-in and fade-out are set independently, so one field may be -1 while the other
            // holds a length.
            if (fadeInField.getText().isEmpty()) {
                element.setOptionParam(ICMvEffect.fadeInParamKey(), -1)
            } else {
                element.setOptionParam(
                    ICMvEffect.fadeInParamKey(),
                    (fadeInField.getText().toDouble() * 1000).toInt()
                )
            }

            if (fadeOutField.getText().isEmpty()) {
                element.setOptionParam(ICMvEffect.fadeOutParamKey(), -1)
            } else {
                element.setOptionParam(
                    ICMvEffect.fadeOutParamKey(),
                    (fadeOutField.getText().toDouble() * 1000).toInt()
                )
            }
        }
    }

    companion object
}
