package com.telvifen.cubism.appCtrlImpl.ui.dialog

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.view.context.guiEntity.GButtonEntity
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.util.FontFactory
import javax.swing.JComboBox
import javax.swing.JOptionPane

/**
 * モデルのターゲットバージョンの選択: the button the canvas shows beside a hint that a feature is
 * not supported by the model's target version, and the choice of another version it opens.
 */
object TargetVersionDialog {
    /** A canvas button that lets the user choose the target version of [source]. */
    fun createButton(source: CModelSource): GButtonEntity {
        val button = GButtonEntity(source.targetVersion.toString(), FontFactory.dialogFont(14), GRectF(0f, 0f, 80f, 22f))
        // The controller is looked up when the button is clicked.
        button.setOnAction { show(CEAppCtrl.getInstance(), source) }
        return button
    }

    /**
     * Asks for the target version of [source] (the current one chosen) and applies the one chosen
     * to the current model, as the version box of the main window does.
     */
    fun show(appCtrl: CEAppCtrl, source: CModelSource) {
        val versions = CETargetVersion.Version.all().filter { it != CETargetVersion.Version.UNSELECTED }
        // A version whose text is empty is listed by its enum name.
        val combo = JComboBox(versions.map { if (it.toString().isEmpty()) it.name else it.toString() }.toTypedArray())
        // A version not in the list gives -1, which becomes the first entry.
        combo.selectedIndex = versions.indexOf(source.targetVersion).coerceAtLeast(0)
        val result = JOptionPane.showConfirmDialog(appCtrl.mainFrameCtrl.mainFrame.jWindow, combo, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (result != JOptionPane.OK_OPTION) return
        // The combo was built from versions in the same order, so its index maps straight back.
        appCtrl.mainFrameCtrl.viewCtrl.applyTargetVersion(versions[combo.selectedIndex])
    }
}
