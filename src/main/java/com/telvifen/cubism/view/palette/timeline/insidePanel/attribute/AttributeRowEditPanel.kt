/*
 * Builds the editable timeline row for one attribute: a horizontal box holding a custom-painted
 * strip 16 pixels high. The strip's repaint and mouse events go to the inherited paint and mouse
 * handlers. The constructor stores the row panel and attribute, builds the GUI, and hands the
 * box's component to the base panel. It also registers shy-mode rows with the timeline manager and
 * binds the drag handler to the attribute. Step lines are skipped for parameter rows whose
 * attribute is tracked by parameter control.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackingFilter
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineManager
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamAttributeRowPanel
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.event.MouseEventBinder
import com.telvifen.ui.CPainter

class AttributeRowEditPanel(attr: ICMvAttr, attributeRowPanel: AAttributeRowPanel) :
    AAttributeRowEditPanel() {

    override val paintComp = CCustomPaintComponent()

    // =============
// コンポーネント
// =============
    val hbox = CHBox()

    // =========
// コンストラクタ
// =========
    init {

        // Both setters must run before initGui, which reads this.attr to choose the value
        // sequence.
        setAttributeRowPanel(attributeRowPanel)
        setAttr(attr)

        /* ==============
        * ＧＵＩ全般の初期化
        * ============== */
        this.initGui()

        this.setJComponent(hbox.jComponent)


        //Shyモードの場合は登録
        if (attr.isShyMode) TimelineManager.getShyPanels().add(this)


        draggingHandler.bindAttr(attr)

    }

    fun initGui() {
        val mvAttr = this.attr
        // Float and point attributes load their value sequence here. Other attribute types set
        // none.
        if (mvAttr is CMvAttrF) {
            // valueData!! throws if a float attribute has no value data.
            this.setValueSeq(mvAttr.valueData!!)
        } else if (mvAttr is CMvAttrPt) {
            this.setValueSeqPt(mvAttr.valueData)
        }

        paintComp.setOnRepaint {
            paint_exe(it)
        }


        hbox.apply {
            prefHeight = 16
            // The paint strip grows to fill the box's width.
            setHgrow(paintComp, FillPolicy.ALWAYS)
            +paintComp.apply {
                prefHeight = 16
            }
        }

        MouseEventBinder.attachToComponent(
            paintComp.jComponent,
            onClick = { _mouseClicked(it) },
            onPressed = { _mousePressed(it) },
            onDragged = { _mouseDragging(it) },
            onReleased = { _mouseRelease(it) },
            onMoved = { _mouseMoved(it) },
            onEntered = { updateSelectOrderNumberOnEnter(orderNumber) },
        )
    }

    override fun drawAttrFrameStepLine(g: CPainter, attr: ICMvAttr, x: Int, w: Int) {
        // パラメータ行で追跡対象となる属性にはステップ線を描かない
        if (attributeRowPanel is ParamAttributeRowPanel
            && ParamCtrlTrackingFilter.isTrackedByParamCtrl(attr)) return
        super.drawAttrFrameStepLine(g, attr, x, w)
    }


}
