package com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor

/**
 * カーソル追従設定保持用データソース
 */
interface TrackCursorDataSource {
    /**
     * 現在登録されているカーソル追従設定を取得する
     *
     * @return List<TrackingDataLine> 現在のカーソル追従設定のリスト
     */
    fun getSettings(): List<TrackingDataLine>

    /**
     * 引数で渡されたカーソル追従設定リストを元に、パラメータをマッチングする。
     *
     * @param settings TrackingDataLineのリスト
     * @return TrackingDataLineMatchResult マッチング結果モデル
     */
    fun matchSettings(settings: List<TrackingDataLine>): TrackingDataLineMatchResult

    /**
     * ソースが編集されたことを通知する。
     */
    fun markModified()
}
