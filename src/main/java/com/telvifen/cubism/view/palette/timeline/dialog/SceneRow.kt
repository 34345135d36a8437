/*
 * Builds one checkbox row per scene in the fade-setting dialog. When the row is checked at close,
 * it copies the source track's fade-in and fade-out times into this scene. It also copies the
 * offset and number option params of same-id attributes into this scene's model tracks whose model
 * file path equals the source's. Construction builds the row inside the parent's container, wires
 * the checkbox to propagateSelection and records matching tracks once via collectMatchingTracks.
 * onOpen refreshes the label texts and colors. onClose runs the copy between beginUndo and
 * finishEdit, so the undo snapshots are taken before any value is written.
 */
package com.telvifen.cubism.view.palette.timeline.dialog

import app.text.Messages
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CTrackGuid
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.ControlHost

/// <summary>
/// シーン単位の設定行。
/// 個別シーンの選択状態を保持し、選択されている場合はコピー元トラックのシーンの設定をこのシーンへ反映する。
/// </summary>
internal class SceneRow(
    // キャラクターパック情報。
    val pack: CECompletePack,
    // この行をまとめる親行。
    private val parentRow: IFadeSettingPanelRow,
    // 設定のコピー元となるモデルトラック。
    private val sourceTrack: CMvTrack_Live2DModel_Source,
    // 行が対象とするシーンソース。
    private val sceneSource: CSceneSource,
    controller: ControlHost
) : IFadeSettingPanelRow {
    /// <summary>
    /// 1行分の GUI コンテナ。シーン情報とチェックボックスを横並びにする。
    /// </summary>
    private val rowBox: CHBox

    /// <summary>
    /// シーン名を表示するラベル。
    /// </summary>
    private val sceneNameLabel: CLabel

    /// <summary>
    /// タグ名を表示するラベル。
    /// </summary>
    private val tagLabel: CLabel

    /// <summary>
    /// 行を有効化するチェックボックス。
    /// ON の場合のみ設定が反映される。
    /// </summary>
    private val selectBox: CCheckBox

    /// <summary>
    /// コピー元トラックと同じモデルファイルを使うトラックの名前と GUID。
    /// </summary>
    var trackGuids: MutableList<Pair<String, CTrackGuid>>? = null
        /**
         * Stays null when the source track has no model file or no track in this scene matches it;
         * onClose then copies only the fade times. Only collectMatchingTracks fills it, and only
         * at construction.
         */
        private set

    /**
     * シーン行を生成し、イベントハンドラを登録する。
     *
     * @param pack キャラクターパック情報。
     * @param parentRow 複数行を集約する親行。
     * @param sourceTrack 設定のコピー元となるトラックソース。
     * @param sceneSource 行が紐づくソースシーン。
     * @param controller 制御イベントを登録するコントローラ。
     */
    init {
        // sceneName and tag are getters over the constructor property sceneSource with no backing
        // field, so reading them here, before their declarations below, already yields real
        // values.
        this.rowBox = CHBox()
        this.sceneNameLabel = CLabel(this.sceneName)
        this.tagLabel = CLabel(this.tag)
        this.selectBox = CCheckBox()

        // ラベルは透過させて下のレイアウトに馴染ませる。
        this.sceneNameLabel.setOpaque(false)
        this.tagLabel.setOpaque(false)
        this.selectBox.setOpaque(false)

        // The handler ignores the event argument; propagateSelection reads the checkbox state
        // itself.
        controller.bindCheckBox(this.selectBox) { _ ->
            propagateSelection()
        }

        // 左右余白を持ったレイアウトを構築する。
        this.rowBox.setPadding(CInsets(0, 10, 0, 10))
        // Gives every scene row the same fixed preferred height of 26.
        this.rowBox.setPrefHeight(26)

        this.selectBox.setPadding(CInsets(0, 5, 0, 10))
        // The checkbox is added first so it sits left of the scene name.
        with(this.rowBox) { +selectBox }
        with(this.rowBox) { +sceneNameLabel }
        // The name label takes all spare width, while the tag stays in a box with a preferred
        // width of 150.
        this.rowBox.setHgrow(this.sceneNameLabel, FillPolicy.ALWAYS)

        // タグ欄は固定幅にしてレイアウトの揺れを防ぐ。
        val tagBox = CHBox()
        tagBox.setPrefWidth(150)
        with(tagBox) { +tagLabel }
        tagBox.setHgrow(this.tagLabel, FillPolicy.ALWAYS)
        with(this.rowBox) { +tagBox }

        // 生成した行コンテナを親のコンテナへ追加する。
        parentRow.container.apply { +rowBox }
        // Runs last and only needs sourceTrack and sceneSource, so tracks added to the scene after
        // construction are never included.
        this.collectMatchingTracks()
    }

    /**
     * チェックボックスの選択状態。
     * ON の場合のみ [onClose] で設定が反映される。
     */
    override val isEnabled: Boolean
        get() = this.selectBox.isSelected

    val sceneName: String
        /**
         * ソースシーンに付与された表示名。
         */
        get() = this.sceneSource.sceneName

    /**
     * A null scene tag becomes an empty string, so the label text and the comparison in onOpen
     * never see null.
     */
    val tag: String
        /**
         * シーンに設定されたタグ情報。
         */
        get() {
            val sceneTag = this.sceneSource.tag
            if (sceneTag == null) {
                return ""
            } else {
                return sceneTag
            }
        }

    override val container: CContainer
        /**
         * 1行分の表示コンテナ。
         */
        get() = this.rowBox

    /**
     * The parent group calls this to check or uncheck every row at once, and onClose reads the
     * resulting state through isEnabled.
     */
    override fun setSelected(selected: Boolean) {
        this.selectBox.setSelected(selected)
    }

    /**
     * 親行へ通知を伝播する。
     *
     * @param row 通知元の行。
     */
    override fun addRow(row: IFadeSettingPanelRow) {
        // This row has no children of its own; addRow and removeRow just relay the notification to
        // the parent.
        this.parentRow.addRow(row)
    }

    /**
     * 親行へ通知を伝播する。
     *
     * @param row 通知元の行。
     */
    override fun removeRow(row: IFadeSettingPanelRow) {
        this.parentRow.removeRow(row)
    }

    /**
     * Each label is written only when its text or color differs, so repeated opens leave unchanged
     * labels untouched.
     */
    override fun onOpen() {
        //
        // 表示を更新する
        //
        if (this.sceneNameLabel.getText() != this.sceneName) {
            this.sceneNameLabel.setText(this.sceneName)
        }
        if (this.tagLabel.getText() != this.tag) {
            this.tagLabel.setText(this.tag)
        }

        // 背景色に合わせたテキスト色を計算
        val textColor = FlatLaFCommon.theme.textColorFor(
            this.rowBox.getBackgroundColor().getJColor()
        )

        // 現在の色と異なる場合のみ設定
        if (this.sceneNameLabel.getTextColor().getJColor() != textColor) {
            // The text color is derived from the row's current background through the FlatLaF
            // theme, so it follows theme changes on each open.
            this.sceneNameLabel.setTextColor(CColor(textColor))
        }
        if (this.tagLabel.getTextColor().getJColor() != textColor) {
            this.tagLabel.setTextColor(CColor(textColor))
        }
    }

    //---------------------------------------------------------------------------
    //
    // 他のシーンを自身の設定値に設定するコールバック
    //
    //---------------------------------------------------------------------------
    override fun onClose() {
        // An unchecked row returns before beginUndo, so it makes no edit and no undo step.
        if (!this.isEnabled) {
            return
        }

        //-------------------------------------------------
        //
        // 元に戻すの作成
        //
        //-------------------------------------------------
        this.beginUndo()

        //
        // フェード値をコピーする
        //
        this.sceneSource.movieInfo.fadeInMSec = this.sourceTrack.sceneSource.movieInfo.fadeInMSec
        // Both times are taken from the movie info of the source track's own scene.
        this.sceneSource.movieInfo.fadeOutMSec = this.sourceTrack.sceneSource.movieInfo.fadeOutMSec

        //
        // 属性のオプション値をコピーする
        //
        val trackGuids = this.trackGuids
        // Only the GUIDs are used for matching; the track names in the pairs play no part here.
        if (trackGuids != null) {
            // 同じモデルファイルを使うトラックの GUID
            val sourceTrackGuids: List<CTrackGuid> =
                trackGuids.map { pair -> pair.second }
            val attrs = AttrSelection.getAttrs(this.sourceTrack)

            for (targetTrack in this.sceneSource.allTracks) {
                // A target must be a model track whose GUID was recorded by collectMatchingTracks
                // for this scene.
                if (sourceTrackGuids.contains(targetTrack.guid) && targetTrack is CMvTrack_Live2DModel_Source) {
                    val destAttrs = AttrSelection.getAttrs(targetTrack)

                    for (sourceAttr in attrs) {
                        // 同じ ID の属性を探す
                        val destAttr =
                            destAttrs.firstOrNull { attr -> attr.id == sourceAttr.id }

                        // Attributes are paired by id, and a source attribute with no same-id
                        // counterpart is skipped.
                        if (destAttr != null) {
                            // Both params are read as text and parsed with toInt, which throws
                            // NumberFormatException on non-integer text. A pair is written only
                            // when both are present: offset "120" and number "3" set 120 and 3,
                            // and an offset without a number writes neither.
                            val offsetText = sourceAttr.getOptionParam(ICMvEffect.offsetParamKey())?.toString()
                            if (offsetText != null) {
                                val offset = offsetText.toInt()
                                val numberText =
                                    sourceAttr.getOptionParam(
                                        ICMvEffect.numberParamKey()
                                    )?.toString()
                                if (numberText != null) {
                                    val number = numberText.toInt()

                                    destAttr.setOptionParam(
                                        ICMvEffect.offsetParamKey(),
                                        offset
                                    )
                                    destAttr.setOptionParam(
                                        ICMvEffect.numberParamKey(),
                                        number
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        //-------------------------------------------------
        //
        // 元に戻すの完了
        //
        //-------------------------------------------------
        this.finishEdit()
    }

    /**
     * チェックボックスの変更時に呼ばれ、選択状態を設定して親へ通知する。
     */
    private fun propagateSelection() {
        // Reapplies the checkbox's own state, then sends addRow and removeRow with this row in
        // that order. Under SceneRowGroup, these reach its onRowAdded and onRowRemoved callbacks.
        this.setSelected(this.selectBox.isSelected)

        // 親へ通知する
        this.addRow(this)
        this.removeRow(this)
    }

    /// <summary>
    /// コピー元Trackと同じモデルファイルを持つTrackを収集する。
    /// </summary>
    private fun collectMatchingTracks() {
        val sourcePath = this.sourceTrack.modelSourceFile
        if (sourcePath == null) {
            // Without a source model file there is nothing to compare against, so trackGuids
            // remains null.
            return
        }

        //
        // 対象Trackから探す
        //
        for (track in this.sceneSource.allTracks) {
            // 対象外のGUIDは除く
            if (track.guid == CTrackGuid.none()) {
                // Tracks whose GUID equals CTrackGuid.none() are skipped here, as beginUndo skips
                // them too.
                continue
            }

            // モデルTrackのみ
            if (track !is CMvTrack_Live2DModel_Source) {
                continue
            }

            // ファイルが不一致
            val targetPath = track.modelSourceFile
            // Files are matched only by equal path strings, so one file reached through two
            // differently written paths does not match.
            if (targetPath == null || targetPath.path != sourcePath.path) {
                continue
            }

            // 初回のみ生成
            if (trackGuids == null) {
                // The list is created lazily, so null keeps meaning that no track matched.
                trackGuids = ArrayList<Pair<String, CTrackGuid>>()
            }

            //-------------------------------------------
            //
            // IDを追加
            //
            //-------------------------------------------
            trackGuids!!.add(Pair<String, CTrackGuid>(track.name, track.guid))
        }
    }

    /**
     * 編集を開始し、シーン・トラックの Undo を登録する。
     */
    private fun beginUndo() {
        // 対象シーン
        val editMode = this.sceneSource.editMode
        if (editMode == null) {
            // Without an edit mode or a document, no undo step is opened. onClose still copies the
            // values afterwards, and finishEdit then also finds no edit mode.
            return
        }

        // ドキュメント
        val doc = this.sceneSource.document
        if (doc == null) {
            return
        }

        //-------------------------------------------------
        //
        // 開始
        //
        //-------------------------------------------------
        val undoable = editMode.beginEdit(Messages.identity("他のシーンにフェードイン・アウトの設定を反映"))

        // Undoの取得
        run {
            // シーンに関わるUndo
            undoable.plusAssign(this.sceneSource.handler.prepareUndo())

            // トラックに関わるUndo
            for (targetTrack in this.sceneSource.allTracks) {
                // 対象外のGUIDはスキップ
                if (targetTrack.guid == CTrackGuid.none()) {
                    continue
                }

                // Each track with a real GUID adds both its track and its attribute undo data,
                // because onClose changes option params on attributes.
                undoable.plusAssign(targetTrack.handler.prepareUndo())

                undoable.plusAssign(targetTrack.handler.prepareAttrUndo())

                // キーフレームのUndo（モデルTrackのみ）
                undoable.plusAssign(
                    (targetTrack as? CMvTrack_Live2DModel_Source)?.formAnimationSet?.prepareUndoForAllFrames()
                )
            }
        }

        // 取得したUndoオブジェクトの設定
        undoable.addUndoRedoListener { _ ->
            //-------------------------------------------
            //
            // パレットの再読み込み
            //
            //-------------------------------------------
            // 更新の印をつける
            doc.updateLastModifiedTime()

            // ビューに適用する。
            val palette = TimelineState.palette
            // This listener runs on undo and redo. It reloads the palette with the current scene
            // instance and refreshes the timeline.
            palette.setSceneInstance(TimelineState.sceneInstance!!, true)
            TimelineUtils.refreshTimeline()

            // Reopens the loop setting dialog after the palette reload so that it shows the
            // restored values.
            TimelineState.openLoopSettingDialog()

            //-------------------------------------------
            //
            // Canvasを更新する
            //
            //-------------------------------------------
            // 再構築
            this.pack.updateManager.updateScene(doc.animationContent)

            // タイムラインとキャンバスの再描画
            this.pack.updateManager.repaintTimeLine()
            // The scene is rebuilt from the document's animation content before the timeline and
            // canvas repaint, so the repaints show the restored data.
            this.pack.updateManager.repaintCanvas()
        }
    }

    /**
     * 編集を完了させる。
     */
    private fun finishEdit() {
        // モード
        val mode = this.sceneSource.editMode
        // Uses the same null check as beginUndo, so an edit is ended only when an edit mode
        // exists.
        if (mode == null) {
            return
        }

        // 完了
        mode.endEditDefault()
    }

    companion object
}
