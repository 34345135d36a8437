/*
 * Defines the serializable, inspector-visible reference to a resource backed by an external file.
 * Callers run init for a one-time load or reload to force one, then read data. isValid reports
 * whether data was obtained, and isAvailable reports whether the file can be used. dispose
 * releases the data. Users registered with addResourceUser are the audience for fireReloadEvent,
 * and cache info lets a caller tell whether data changed since it last looked.
 */
package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.cubism.doc.animation.movie.track.resource.event.ICResourceUser
import com.telvifen.cubism.doc.model.id.CResourceOptionId
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CIcon
import com.telvifen.type.CResourceGuid
import java.io.File

@SerializableClass
interface ICResourceRef<T> : ICTreeAccessible {
    /**
     * 外部ファイルのGUIDを取得
     *
     * @return
     */
    @Serialize
    val guid: CResourceGuid

    /**
     * リソースの復元を飛ばすフラグ
     *
     * @return
     */
    var isRecoverSkipped: Boolean

    /**
     * データの参照を保持しているか判定
     *
     * @return
     */
    val isInitialized: Boolean

    /**
     * データが取得可能か判定。
     *
     * @return
     */
    val isValid: Boolean

    /**
     * ファイルが存在するか判定
     *
     * @return
     */
    val isAvailable: Boolean

    /**
     * リソースのデータ取得
     *
     * @return
     */
    @DontSerialize
    val data: T

    /**
     * 直前のキャッシュ情報を取得する。
     *
     * @return
     */
    val currentCacheInfo: ResourceCacheInfo

    /**
     * 参照ファイル取得
     *
     * @return
     */
    val srcFile: File?

    /**
     * srcFileへの変更直前のファイルを保持する。
     *
     * @return
     */
    /**
     * srcFileへの変更直前のファイルを保持する。
     *
     * @param file
     */
    var preReplaceSrcFile: File?

    /**
     * 持ち主のリソース名を取得
     *
     * @return
     */
    /**
     * 持ち主のリソース名を保持
     *
     * @param name
     */
    var name: String

    /**
     * 表示用のリソースタイプ名取得
     *
     * @return
     */
    val typeName: String

    /**
     * アイコン取得
     *
     * @return
     */
    val icon: CIcon

    /**
     * 外部ファイル固有のID統合。
     *
     * @return
     */
    val identifier: Any

    /**
     * Holds users registered through addResourceUser and not yet removed.
     */
    val resourceUserList: List<ICResourceUser>

    /**
     * 同じリソースかチェック
     *
     * @param target
     *
     * @return
     */
    fun isSameResource(target: Any): Boolean

    /**
     * 外部ファイルを読み込み。
     * 2回目以降は何もしない。
     */
    fun init(context: TrackResourceContext)

    /**
     * 外部ファイルを再読み込み。
     */
    fun reload(context: TrackResourceContext)

    /**
     * 内部保持のキャッシュ情報と引数の情報を比較し、前回アップデートよりキャッシュデータが新しいかを判定。
     *
     * @param compareTarget
     *
     * @return 真偽
     */
    fun isCacheUpdated(compareTarget: ResourceCacheInfo?): Boolean

    /**
     * ファイルを選択するダイアログを開く。
     *
     * @return true => srcFileの設定に成功。
     */
    fun selectSrcFileWithDialog(context: TrackResourceContext): Boolean

    /**
     * Stores extra per-resource data keyed by CResourceOptionId; getOptionData returns a non-null
     * value for a key.
     */
    fun putOptionData(key: CResourceOptionId, data: Any)

    fun getOptionData(key: CResourceOptionId): Any

    /**
     * データ参照を解放。
     */
    fun dispose(disposeOnlyIfNotUsing: Boolean)

    /**
     * デバッグ出力。
     *
     * @param title
     */
    fun dump(title: String)

    /**
     * Pairs with removeResourceUser; users added here are the ones notified by fireReloadEvent.
     */
    fun addResourceUser(lis: ICResourceUser)

    fun removeResourceUser(lis: ICResourceUser)

    /**
     * The model resource calls this after reload and after its file changes; the sound and clone
     * resources do not call it on reload.
     */
    fun fireReloadEvent()

    /**
     * リソース名検証。
     */
    fun validateName(name: String) {
    }
}
