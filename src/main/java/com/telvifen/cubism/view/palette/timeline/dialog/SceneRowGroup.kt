package com.telvifen.cubism.view.palette.timeline.dialog

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.ControlHost

/// <summary>
/// 対応シーンをまとめるグループ行。
/// 個別の [SceneRow] を束ね、選択状態や更新処理を子行へ伝える。
/// </summary>
internal class SceneRowGroup(
    pack: CECompletePack,
    sourceTrack: CMvTrack_Live2DModel_Source,
    aniFileContent: CAnimationFileContent,
    container: CContainer,
) : IFadeSettingPanelRow {
    /// <summary>
    /// 子行を並べる表示コンテナ。
    /// </summary>
    private val box: CVBox

    /// <summary>
    /// 子 SceneRow のチェックボックスを登録するコントローラ。
    /// </summary>
    private val controller: ControlHost

    /// <summary>
    /// 子 SceneRow を生成・保持するリスト。
    /// </summary>
    val rows: MutableList<IFadeSettingPanelRow>

    /// <summary>
    /// 子行から addRow が通知された際に呼ばれるコールバック。
    /// </summary>
    private var onRowAdded: ((IFadeSettingPanelRow) -> Unit)? = null

    /// <summary>
    /// 子行から removeRow が通知された際に呼ばれるコールバック。
    /// </summary>
    private var onRowRemoved: ((IFadeSettingPanelRow) -> Unit)? = null

    /// <summary>
    /// グループの有効状態。
    /// </summary>
    private val selected = true

    /**
     * Not read anywhere in this class.
     */
    private val name = ""

    private val tag = ""

    /// <summary>
    /// 子行が自身を追加する先のコンテナ。
    /// </summary>
    override val container: CContainer

    /**
     * グループ要素を生成し、対象シーンごとの SceneRow を組み立てる。
     *
     * @param pack キャラクターパック情報。
     * @param sourceTrack 設定のコピー元となるソーストラック。
     * @param aniFileContent グループが参照するアニメーションコンテンツ。
     * @param container グループを追加する先のコンテナ。
     */
    init {
        // These fields must be set before the loop, because each SceneRow adds itself to
        // this.container and registers its checkbox on controller.
        this.box = CVBox()
        this.controller = ControlHost()
        this.rows = ArrayList<IFadeSettingPanelRow>()
        this.container = this.box

        // 対象シーンに対し、シーンごとに SceneRow を生成して保持する。
        for (sceneDoc in aniFileContent.sceneDocs) {
            // A scene whose GUID equals the source track's scene is skipped, so settings are never
            // copied onto their own origin.
            if (sceneDoc.sceneSource.guid == sourceTrack.sceneSource.guid) {
                // コピー元と同じシーンは追加しない。
                continue
            }
            this.rows.add(
                SceneRow(
                    pack,
                    this,
                    sourceTrack,
                    sceneDoc.sceneSource,
                    controller
                )
            )
        }

        // グループ全体のコンテナを追加先へ登録する。
        val dialogContainer = container
        // The group's box is added to the caller's container only after all child rows have been
        // placed in it.
        dialogContainer.apply { +box }
    }

    /**
     * グループの有効状態を返す。
     *
     * @return 有効フラグ。
     */
    override val isEnabled: Boolean
        get() = selected

    /**
     * 子行から addRow が通知されたときのコールバックを登録する。
     *
     * @param onRowAdded 通知を受け取るコールバック。
     */
    fun setOnRowAdded(onRowAdded: ((IFadeSettingPanelRow) -> Unit)?) {
        this.onRowAdded = onRowAdded
    }

    /**
     * 子行から removeRow が通知されたときのコールバックを登録する。
     *
     * @param onRowRemoved 通知を受け取るコールバック。
     */
    fun setOnRowRemoved(onRowRemoved: ((IFadeSettingPanelRow) -> Unit)?) {
        this.onRowRemoved = onRowRemoved
    }

    /**
     * 子行すべてに同じ選択状態を設定する。
     *
     * @param selected 選択状態。
     */
    override fun setSelected(selected: Boolean) {
        // The group holds no selection of its own; it only forwards the state to each child.
        for (row in rows) {
            row.setSelected(selected)
        }
    }

    /**
     * 登録されたコールバックへ通知する。
     *
     * @param row 通知元の行。
     */
    override fun addRow(row: IFadeSettingPanelRow) {
        // With no callback registered the notification is dropped silently.
        if (onRowAdded != null) {
            onRowAdded!!.invoke(row)
        }
    }

    /**
     * 登録されたコールバックへ通知する。
     *
     * @param row 通知元の行。
     */
    override fun removeRow(row: IFadeSettingPanelRow) {
        if (onRowRemoved != null) {
            onRowRemoved!!.invoke(row)
        }
    }

    /**
     * グループに含まれる各行の onOpen を呼ぶ。
     */
    override fun onOpen() {
        // Children are opened and closed in creation order.
        for (row in rows) {
            row.onOpen()
        }
    }

    /**
     * グループに含まれる各行の onClose を呼ぶ。
     */
    override fun onClose() {
        // Each enabled child applies its copy here, so every checked scene gets its own undo
        // entry.
        for (row in rows) {
            row.onClose()
        }
    }
}
