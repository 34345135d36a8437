/*
 * Wraps a license service in product-specific rules and caches the last status, activation key and
 * check time for one product. Each operation opens a new service with createService and works
 * inside use, so the service is closed when the operation ends. A successful activate or revoke
 * clears the cache with resetState, so the next getStatus queries the service again. isActivated
 * and toStatusString read only the cache, so they show whatever getStatus, refreshStatus or
 * storeStatus last stored. recoverLicense combines these steps to revoke a failing license and to
 * delete trial license files tied to listed host IDs.
 */
package com.telvifen.license

import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import java.io.File

/**
 * ライセンスを管理します。
 *
 * @property productType 製品タイプ
 */
open class LicenseManager2(val productType: ProductType,
                      private val offlineCheckEnabled: Boolean,
                      private val trialMode: Boolean,
                      private val keyIdentifierRegex: String,
                      val productName: String,
                      val productVersion: String,
                      private val hostIdRequired: Boolean,
                      private val isRevocable: Boolean) {
    /**
     * These checks run before storageDirectory is initialized, so blank text fails construction
     * with IllegalArgumentException before any store is created.
     */
    init {
        require(keyIdentifierRegex.isNotBlank()) { "keyIdentifierRegex is empty." }
        require(productName.isNotBlank()) { "productName is empty." }
        require(productVersion.isNotBlank()) { "productVersion is empty." }
    }

    /**
     * ライセンスファイルの配置先ディレクトリのパスを取得します。
     */
    val storageDirectory: String = LicenseFileStore.factory.create(offlineCheckEnabled)

    /*--------------------------------------------------------------------------------------------*\
        Public Properties
    \*--------------------------------------------------------------------------------------------*/
    /**
     * トライアルライセンスモードかどうかを検出します。
     */
    val isTrialMode: Boolean
        get() = trialMode

    /**
     * アクティベートに必要なホストIDを管理対象としているかどうかを示します。
     */
    val isHostIdRequired: Boolean
        get() = hostIdRequired

    /*--------------------------------------------------------------------------------------------*\
        Public Function (Generic)
    \*--------------------------------------------------------------------------------------------*/
    /**
     * ライセンスを破棄可能かどうかを判定します。
     */
    open fun canRevoke(): Boolean {
        // The result is the same as isRevocable && isServiceValid(). A product that cannot be
        // revoked returns early, so no service is opened for it.
        if (!isRevocable) {
            return false
        }
        return if (!isServiceValid()) {
            false
        } else isRevocable
    }

    /**
     * このライセンスがサービス可能な状態かどうか判定します。
     *
     * @return ライセンスが機能停止状態の場合falseを返します。
     */
    open fun isServiceValid(): Boolean {
        // With offline checking off, the service is never opened and the license counts as
        // serviceable. Otherwise the result is whether the service finds a license file.
        return if (offlineCheckEnabled) {
            createService().use { license ->
                license.hasLicenseFile()
            }
        } else true
    }

    /**
     * アクティベート済みかを返します。アクティベーション状態を確認します。
     * @return アクティベート済みならtrue
     */
    fun isActivated(): Boolean {
        // Reads only the cache and never queries the service, so this stays false until a status
        // has been stored. ACTIVATED and DISABLED count as activated, unlike
        // LicenseStatus.isActive. Because the when is exhaustive, a new LicenseState constant must
        // be added here before the code compiles.
        val status = cachedStatus ?: return false

        // ホストIDを管理対象としない場合は常にアクティベートされていないとする
        if (!isHostIdRequired) {
            return false
        }

        // ライセンス状態(LicenseState)からアクティベート済みかを判定
        return when (status.state) {
            // アクティベート済み
            LicenseState.ACTIVATED,
            LicenseState.DISABLED -> true

            // アクティベート解除済み
            LicenseState.DEACTIVATED -> false

            // ライセンス期限切れ
            LicenseState.EXPIRED -> false

            // 不明だが使用可能
            LicenseState.UNKNOWN_USABLE -> false

            // ライセンス解除猶予期間
            LicenseState.ACTIVATED_WITH_GRACE_PERIOD -> false
        }
    }

    /**
     * 製品をアクティベートします。<br></br>
     * アクティベートコードが有効な場合は、ステータスが保存されます。
     *
     * @param activationKey アクティベートコード
     * @return アクティベーション結果
     */
    open fun activate(activationKey: String): ActivationResult {
        // A malformed key is rejected here without opening a service.
        if (!isKeyFormatValid(activationKey)) {
            return LicenseResult.NO_KEY_MATCH.toActivationResult()
        }

        // The second argument is the inverse of trialMode. On success the cache is cleared so that
        // the next getStatus fetches the new state. The return inside use still closes the
        // service.
        createService().use { license ->
            val result = license.activate(activationKey, !trialMode)
            if (result.isSuccess) {
                resetState()
            }
            return result
        }
    }

    /**
     * このインスタンスで管理している製品のライセンスを破棄します。
     */
    open fun revoke(ignoresRevocableFlag: Boolean = false): ActivationResult {
        // The check is skipped when ignoresRevocableFlag is true, as recoverLicense does.
        // Otherwise canRevoke may open a service of its own first.
        if (!ignoresRevocableFlag && !canRevoke()) {
            throw IllegalStateException("This product cannot revoke!")
        }

        createService().use { license ->
            val result = license.revoke()
            // As in activate, only a successful result clears the cached status, key and check
            // time.
            if (result.isSuccess) {
                resetState()
            }
            return result
        }
    }

    /**
     * ステータスを返します。強制フラグが指定された場合か未取得の場合は製品情報を再取得します。
     */
    open fun getStatus(isForce: Boolean = false): LicenseStatus {
        // A call that is not forced reuses any cached status, even one that holds an error result,
        // until the cache is cleared.
        if (isForce || cachedStatus == null) {
            createService().use { license ->
                cachedStatus = license.getStatus(isHostIdRequired)
                // This runs after cachedStatus is assigned, so isActivated judges the status just
                // fetched. A status that is not activated leaves lastCheckTime at 0.
                lastCheckTime = if (isActivated()) System.currentTimeMillis() else 0L
                // The key is dropped so that getActivationKey reads it again from the service.
                cachedActivationKey = null
            }
        }
        return cachedStatus!!
    }

    /**
     * この製品のライセンス状態をチェックし、アクティベート状態であればステータスを保存します。
     */
    open fun refreshStatus(): LicenseStatus {
        // Always queries the service, but replaces the cache only when the call succeeded and the
        // state is ACTIVATED or ACTIVATED_WITH_GRACE_PERIOD. Any other status is returned without
        // touching the cache.
        createService().use { license ->
            val status = license.getStatus(isHostIdRequired)
            if (status.result.isSuccess && status.isActive) {
                lastCheckTime = if (isActivated()) System.currentTimeMillis() else 0L
                cachedStatus = status
                cachedActivationKey = null
            }
            return status
        }
    }

    /**
     * 指定したプロダクトキーが妥当かどうかを判定します。
     */
    open fun isKeyFormatValid(key: String): Boolean {
        // The shared format check runs first, then the text before the first separator must match
        // keyIdentifierRegex in full. For example, with "AB[0-9]{2}" the prefix "AB12" matches,
        // while "AB123" fails, because matches rejects partial matches.
        if (!LicenseFileStore.factory.isKeyFormatValid(key)) {
            return false
        }

        // プレフィックス部分
        val prefix: String = key.split(LicenseConfig.KEY_SEPARATOR)[0]

        // プレフィックス部分が該当する場合 true
        return Regex(keyIdentifierRegex).matches(prefix)
    }

    //--------------------------------------------------------------------------------------------
    //  Status Management
    //--------------------------------------------------------------------------------------------
    /**
     * アクティベート状態を最後に確認した時刻(ミリ秒)を取得します。
     */
    var lastCheckTime = 0L
        /**
         * 0 means the state is unchecked or not activated. getStatus and refreshStatus store the
         * current time only when isActivated is true, and resetState sets it back to 0.
         */
        private set
    /**
     * ライセンスの状態
     */
    var cachedStatus: LicenseStatus? = null
        /**
         * Null means no status is known, which makes isActivated false and leaves the status
         * fields of toStatusString empty.
         */
        private set
    /**
     * キャッシュされたライセンスキー
     */
    private var cachedActivationKey: String? = null
    /**
     * ステータス情報を保存します。
     * @param time            確認した時刻
     * @param status          ライセンス状態
     * @param isOnlineRequest 保存済みのステータスに関わらず保存するかどうか
     */
    fun storeStatus(time: Long, status: LicenseStatus, isOnlineRequest: Boolean) {
        // 保存済みの場合かつオンライン状態でない場合
        if (cachedStatus != null && !isOnlineRequest) {
            // ライセンスがネットワークエラーなら保存する
            if (!cachedStatus!!.result.isNetworkError) {
                // The existing cache is kept unless the request is online or the cached result is
                // a network error, so an offline check does not replace a good status.
                return
            }
        }

        // 制限をリセットしたうえで保存する
        resetState()

        // resetState has also cleared the cached activation key, so the next getActivationKey
        // queries the service.
        lastCheckTime = time
        cachedStatus = status
    }

    /**
     * 製品の有効状態をリセットします。
     */
    fun resetState() {
        // Clearing all three values together forces the next getStatus and getActivationKey to
        // query a new service.
        lastCheckTime = 0
        cachedStatus = null
        cachedActivationKey = null
    }

    /**
     * ライセンス情報の文字列表現を返します。
     */
    fun toStatusString(): String {
        // Builds "[number] [ordinal][expirationDays][statusCode][errorCode][lastCheckTime]" and
        // leaves the four status fields empty when there is no status. For example, number 3 with
        // nothing cached and lastCheckTime 0 gives "[3] [][][][][0]".
        val status = cachedStatus
        return "[" + productType.number + "] [" +
                (if (status != null) status.state.ordinal else "") + "][" +
                (if (status != null) status.expirationDays else "") + "][" +
                (if (status != null) status.result.statusCode else "") + "][" +
                (status?.result?.errorCode ?: "") + "][" +
                lastCheckTime + "]"
    }

    /*--------------------------------------------------------------------------------------------*\
        Private Function
    \*--------------------------------------------------------------------------------------------*/
    private fun createService(): LicenseManager {
        // A new service is made for every call, and each caller closes it through use, so no
        // service stays open between operations.
        return LicenseManager(storageDirectory, statusMessage, productName, productVersion)
    }

    /**
     * アクティベートコードを返します。
     */
    open fun getActivationKey(ignoresCache: Boolean = false): String {
        // The key stays cached until ignoresCache is true, or until a status update or resetState
        // clears it.
        if (ignoresCache || cachedActivationKey == null) {
            createService().use { license -> cachedActivationKey = license.getActivationKey() }
        }
        return cachedActivationKey!!
    }

    /**
     * ライセンスサービスの生成に使用する文字列です。
     */
    val statusMessage: String = ""
    /**
     * ライセンスが登録されているホストIDのリストを取得します。
     */
    fun getHostIdList(): List<String> {
        // On Windows the result is the getHostIds(14) list followed by the getHostIds(3) list,
        // with duplicates kept. On other systems it is the getHostIds(3) list alone.
        createService().use { license ->
            return if (ResourceUtils.isWindows) license.getHostIds(14) + license.getHostIds(3) else license.getHostIds(3)
        }
    }

    /**
     * エラー状態のライセンスと特定のホストIDのトライアルライセンスを回復します。
     */
    fun recoverLicense() {
        // 正式版
        try {
            // Uses the cached status if one exists. The two recovery steps sit in separate try
            // blocks, so a failure in the first still lets the trial step run, and no exception
            // leaves this method.
            val status = getStatus()
            if (status.result.errorCode == -4) {
                AppLogger.instance.warn("recover license(${status.result.errorCode}): ${productType.productName}")

                // ライセンスを破棄
                revoke(true)
                // revoke(true) bypasses canRevoke. Because revoke clears the cache only on
                // success, this reset also clears it after a failed revoke result.
                resetState()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // トライアル版
        try {
            // The trial step needs a trial-mode manager and a non-empty allowlist, and the
            // allowlist depends on the platform through LicenseConfig.allowedHostIdList.
            if (trialMode && LicenseConfig.allowedHostIdList.isNotEmpty()) {
                // ファイルの存在確認
                val path: String = createService().use { ls -> ls.getLicenseFilePath() }
                if (!LicenseFileStore.factory.exists(path)) {
                    // This return ends the whole method. Nothing follows the trial step, so no
                    // other work is skipped.
                    return
                }

                // 許可されたホストIDが使用されている場合
                val regex = Regex("hostid=([\\S.=]+) ")
                // Each line is searched for hostid= followed by non-space characters and then a
                // space. The captured text must equal an allowlist entry exactly; for example,
                // "hostid=disksn=AB12 " yields disksn=AB12. A value at the end of a line with no
                // trailing space is not captured, and any stops at the first matching line.
                val hasAllowedHostId = File(path).readLines()
                        .any { line ->
                            regex.find(line)?.groupValues?.getOrNull(1)
                                    ?.let { LicenseConfig.allowedHostIdList.contains(it) }
                                    ?: false
                        }

                if (hasAllowedHostId) {
                    AppLogger.instance.warn("recover trial license")

                    // 対象ライセンスファイルを削除
                    LicenseFileStore.factory.delete(path)

                    // Clears the cache so that the next getStatus queries the service instead of
                    // returning the status read before the file was deleted.
                    resetState()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
