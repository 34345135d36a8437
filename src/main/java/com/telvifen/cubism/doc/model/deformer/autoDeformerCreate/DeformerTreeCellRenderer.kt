/*
 * Renders rows of the deformer tree with one shared set of Swing components. Each call to
 * getTreeCellRendererComponent sets the icon, text colour, background and badge for the node being
 * drawn and returns the container panel. Because the components are reused, every visual property
 * has to be set again on every call. Nodes that do not carry an AutoDeformerNode with a value get
 * back the bare label, still holding whatever the previous row set.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import app.text.Messages
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.view.palette.PaletteIcons
import com.telvifen.type.CInsets
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CHBox
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer

/**
 * デフォーマリストの描画
 */
class DeformerTreeCellRenderer : DefaultTreeCellRenderer() {
    /**
     * The colours are read from the theme once, when the companion is first used.
     */
    companion object {
        /** デフォーマ名の文字色 */
        private val deformerColor = FlatLaFCommon.theme.deformerForeground()

        /** ArtMesh名の文字色 */
        private val artMeshColor = FlatLaFCommon.theme.artMeshForeground()
    }

    /** 最終的に返す Component */
    private val container = CHBox().apply {
        // The outer box is transparent; its background is still set to each row's colour later.
        margin = CInsets(0, 2, 0, 0)
        jPanel.isOpaque = false
    }

    /** アイコンとテキストを同じ背景色で描画するためのコンテナ */
    private val contentBox = CHBox().apply {
        // Opaque, so the icon, text and badge share one background colour.
        jPanel.isOpaque = true
    }

    /** アイコンとテキスト表示用 */
    private val iconLabel = JLabel()

    /** 割り当て待ちの Drawable に表示するテキスト表示用 */
    private val badgeLabel = JLabel().apply {
        // Hidden until a row needs it; the left border spaces it from the label text.
        border = EmptyBorder(0, 4, 0, 0)
        isOpaque = true
        text = Messages.translate("CUB3-3972")
        isVisible = false
        foreground = FlatLaFCommon.theme.badgeForeground()
    }


    /**
     * The badge is added after the label, so it appears to the right of the text.
     */
    init {
        container.add(contentBox)
        contentBox.jPanel.apply {
            add(iconLabel)
            add(badgeLabel)
        }
    }

    override fun getTreeCellRendererComponent(
        tree: JTree?,
        value: Any?,
        isSelected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean
    ): Component {
        // デフォーマリストのツリー内の各ノード
        val node = value as? DefaultMutableTreeNode

        // ノードが持つオブジェクト
        val nodeValue = node?.userObject as? AutoDeformerNode ?: return iconLabel

        // デフォーマ or アートメッシュのモデルのデータ
        val item = nodeValue.value ?: return iconLabel

        // アイコンとテキストを設定
        iconLabel.apply {
            when (item) {
                is DeformerItem -> {
                    // Source types other than warp and rotation get no icon.
                    icon = when (item.value) {
                        is CWarpDeformerSource -> PaletteIcons.warpDefIcon.jIcon
                        is CRotationDeformerSource -> PaletteIcons.rotDefIcon.jIcon
                        else -> null
                    }
                    iconLabel.foreground = deformerColor
                }
                is DeformerTargetItem -> {
                    icon = PaletteIcons.warpDefIcon.jIcon
                    iconLabel.foreground = deformerColor
                }
                is ArtMeshItem -> {
                    // The mesh's own icon is preferred in its filled-background form, then the
                    // plain form; the generic art mesh icon is the fallback.
                    icon = item.value.source.icon16?.let {
                        it.jFilledBGIcon ?: it.jIcon
                    } ?: PaletteIcons.artmeshIcon.jIcon
                    iconLabel.foreground = artMeshColor
                }
            }

            // Selected rows use the focused colour only when the cell has focus.
            background =
                if (isSelected) {
                    if (hasFocus) FlatLaFCommon.theme.selectedFocusedCellBackground()
                    else FlatLaFCommon.theme.selectedCellBackground()
                } else {
                    FlatLaFCommon.theme.cellBackground()
                }

            text = item.name
            iconTextGap = 3
            horizontalTextPosition = SwingConstants.RIGHT
            isOpaque = true
        }

        // 割り当て待ちの Drawable に関するラベル表示設定
        badgeLabel.isVisible = !nodeValue.isBoundAssignableDrawables
        badgeLabel.background = iconLabel.background

        // 背景色を設定
        container.jPanel.background = iconLabel.background

        return container.jPanel
    }
}
