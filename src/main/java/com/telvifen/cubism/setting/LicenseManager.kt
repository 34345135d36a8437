/*
 * Keeps one process-wide licence state (product type, detailed status, business/indie type and two
 * menu flags) and derives labels, detail text and feature availability from it. Every change goes
 * through storeLicense, reached from resetLicense, applyLicense, applyFreeMode or
 * applyDeactivated, and each call writes all five fields together. When a CECompletePack is given,
 * storeLicense then refreshes the licence menu, the feature menus and the window title in that
 * order; with null only the fields change.
 */
package com.telvifen.cubism.setting

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.util.MenuHelper
import com.telvifen.license.ActivationResult
import com.telvifen.license.LicenseManager2
import com.telvifen.license.LicenseResult
import com.telvifen.license.LicenseState
import com.telvifen.license.LicenseStatus
import com.telvifen.license.ProductType
import java.util.Locale

/**
 * ライセンス周りのクラス
 *
 * 試用期間の表示やライセンスに応じた処理に使用する
 */
object LicenseManager {
    /**
     * Returns the object itself, so Java callers can reach it through a static getter.
     */
    @JvmStatic
    val instance get() = this

    /**
     * Whether licence management applies (the legacy Java callers ask before their own limit
     * check): it always does, so their check stays in force.
     */
    val isReady: Boolean
        get() = true

    /**
     * Whether the licence in use is a trial licence.
     */
    @JvmStatic
    val isTrial: Boolean
        get() = status == ProductType.TRIAL
    /**
     * ライセンスの種別
     */
    private var status = ProductType.UNKNOWN
        private set

    /**
     * Read only by licenseLabel, where it picks business, indie or plain PRO text for the three
     * PRO product types.
     */
    private var licenseType = LicenseType.UNKNOWN

    /**
     * ライセンスの詳細な状態
     */
    private var licenseInfo: LicenseStatus = LicenseStatus(LicenseState.UNKNOWN_USABLE, LicenseResult.GENERAL)

    /**
     * ライセンスメニューを有効にするかどうか
     */
    private var menuEnable = false


    /**
     * ライセンス文言を非表示にするかどうか
     */
    private var licenseTextHidden = false

    /**
     * ライセンス種別の取得
     * @return ライセンス種別
     */
    fun getStatus(): ProductType {
        return status
    }

    /**
     * ライセンスの有効期限までの日数を取得する
     * @return ライセンスの有効期限までの日数
     */
    val licenseCount: Int
        get() = licenseInfo.expirationDays

    /**
     * 商用ライセンスに適用中か
     * @return 商用ライセンスに適用中ならtrue
     */
    val isCommercialLicense: Boolean
        get() {
            // Free, trial and educational never count as commercial; the four paid types count
            // only while licenseInfo reports active. The when has no else, so a new ProductType
            // must be placed here.
            return when (status) {
                ProductType.UNKNOWN,
                ProductType.FREE,
                ProductType.TRIAL,
                ProductType.EDUCATIONAL -> false

                ProductType.PACK_BUSINESS_OR_INDIE,
                ProductType.BUSINESS_OR_INDIE,
                ProductType.PROMOTIONAL,
                ProductType.PERPETUAL_BUSINESS_OR_INDIE ->
                    licenseInfo.isActive
            }
        }//商用ライセンスを使っているし、ライセンスが有効

    /**
     * 無制限フリーライセンスを使用中か
     * @return 無制限フリーライセンスを使用中ならtrue
     */
    val isFreeLicense: Boolean
        get() {
            // Depends on the product type alone, so FREE is true even though applyFreeMode stores
            // a DEACTIVATED status.
            return when (status) {
                ProductType.UNKNOWN,
                ProductType.TRIAL,
                ProductType.EDUCATIONAL,
                ProductType.PACK_BUSINESS_OR_INDIE,
                ProductType.BUSINESS_OR_INDIE,
                ProductType.PROMOTIONAL,
                ProductType.PERPETUAL_BUSINESS_OR_INDIE -> false
                ProductType.FREE -> true
            }
        }

    /**
     * フル機能が利用可能か
     * @return フル機能が利用可能ならtrue
     */
    val isFullFeatureAvailable: Boolean
        get() {
            // UNKNOWN is never full-featured and FREE always is; every other type follows
            // licenseInfo.isActive, which decides the branch taken in updateMenuMode.
            return when (status) {
                ProductType.UNKNOWN -> false
                ProductType.FREE -> true
                ProductType.TRIAL,
                ProductType.EDUCATIONAL,
                ProductType.PACK_BUSINESS_OR_INDIE,
                ProductType.BUSINESS_OR_INDIE,
                ProductType.PROMOTIONAL,
                ProductType.PERPETUAL_BUSINESS_OR_INDIE -> licenseInfo.isActive
            }
        }//フル機能がすべて使える

    /**
     * ライセンス種別の文言を取得
     *
     * 1行限定の文言
     * @return ライセンス種別の文言
     */
    val licenseLabel: String
        get() {
            // Trial and promotional fill licenseCount, the days left, into the translated format,
            // so 12 days yields the format with 12 inserted; promotional formats with
            // Locale.JAPANESE, trial with the default locale.
            return when (status) {
                ProductType.UNKNOWN -> Messages.instance.translate("CUB3-1351")
                ProductType.FREE -> Messages.instance.translate("CUB3-4394")
                ProductType.TRIAL -> String.format(Messages.instance.translate("CUB3-4395"), licenseCount)
                ProductType.EDUCATIONAL -> Messages.instance.translate("CUB3-2218")
                ProductType.PACK_BUSINESS_OR_INDIE,
                ProductType.BUSINESS_OR_INDIE,
                ProductType.PERPETUAL_BUSINESS_OR_INDIE ->
                    when (licenseType) {
                        // UNKNOWN or OTHER licence types fall through to the plain PRO text.
                        LicenseType.BUSINESS -> "[ PRO for business ]"  //PRO版 法人ライセンス
                        LicenseType.INDIE -> Messages.instance.translate("CUB3-2691")
                        else -> "[ PRO ]"
                    }
                ProductType.PROMOTIONAL -> String.format(Locale.JAPANESE, Messages.instance.translate("CUB3-4396"), licenseCount)
            }
        }

    /**
     * ウインドウタイトルに出すライセンス種別の文言 (the one-line label).
     */
    fun getLicenseName(): String = licenseLabel

    /**
     * ライセンス種別の詳細文言を取得
     *
     * @return ライセンス種別の詳細文言
     */
    val licenseDetail: String
        get() {
            // Each product type has its own factory text, except the two non-perpetual PRO types,
            // which share the PRO detail.
            return when (status) {
                ProductType.UNKNOWN -> AppContext.factory.unknownLicenseDetail()
                ProductType.FREE -> AppContext.factory.freeLicenseDetail()
                ProductType.TRIAL -> AppContext.factory.trialLicenseDetail()
                ProductType.EDUCATIONAL -> AppContext.factory.educationalLicenseDetail()
                ProductType.PACK_BUSINESS_OR_INDIE,
                ProductType.BUSINESS_OR_INDIE -> AppContext.factory.proLicenseDetail()
                ProductType.PROMOTIONAL -> AppContext.factory.promotionalLicenseDetail()
                ProductType.PERPETUAL_BUSINESS_OR_INDIE -> AppContext.factory.perpetualLicenseDetail()
            }
        }


    /**
     * ステートを初期状態に戻す
     *
     * @param pack メニューを更新するためのCECompletePack。メニューを更新しない場合はnull。
     */
    fun resetLicense(pack: CECompletePack?) {
        val status = LicenseStatus(LicenseState.UNKNOWN_USABLE, LicenseResult.GENERAL)
        storeLicense(ProductType.UNKNOWN, status, LicenseType.UNKNOWN, false, false, pack)
    }

    /**
     * ライセンス適用
     * @param license  拡張LicenseSDK
     * @param pack メニューを更新するためのCECompletePack。メニューを更新しない場合はnull。
     */
    fun applyLicense(
        license: LicenseManager2,
        pack: CECompletePack?
    ) {
        // Only an active licence may be applied; an inactive one throws IllegalArgumentException
        // before any field changes.
        require(license.getStatus().isActive)

        // An unrecognised activation key yields UNKNOWN, which licenseLabel shows as plain PRO.
        val type = LicenseType.parse(license.getActivationKey())
        // canRevoke becomes menuEnable for the cancel item, and isServiceValid becomes
        // licenseTextHidden, which drops the menu label.
        storeLicense(
            license.productType,
            license.getStatus(),
            type,
            license.canRevoke(),
            license.isServiceValid(),
            pack
        )
    }

    /**
     * Freeモードを適用
     * @param pack メニューを更新するためのCECompletePack。メニューを更新しない場合はnull。
     */
    fun applyFreeMode(pack: CECompletePack?) {
        // Full features here come from the FREE type, which isFullFeatureAvailable grants whatever
        // this status holds.
        val status = LicenseStatus(LicenseState.DEACTIVATED, ActivationResult.success)
        storeLicense(ProductType.FREE, status, LicenseType.OTHER, false, true, pack)
    }

    /**
     * 未適用状態にする(Freeモードも解除)
     * @param pack メニューを更新するためのCECompletePack。メニューを更新しない場合はnull。
     */
    fun applyDeactivated(pack: CECompletePack?) {
        // Same status and flags as applyFreeMode; only the UNKNOWN type differs, turning off full
        // features and the third menu argument.
        val status = LicenseStatus(LicenseState.DEACTIVATED, ActivationResult.success)
        storeLicense(ProductType.UNKNOWN, status, LicenseType.OTHER, false, true, pack)
    }


    /**
     * ライセンス状態を格納する
     * @param status ライセンスの種別
     * @param licenseInfo 詳細状態
     * @param licenseType ライセンスの種別(個人/法人)
     * @param menuEnable ライセンス解除メニューを有効にする場合はtrue
     * @param licenseTextHidden  テキストを非表示にする時にtrue
     * @param pack メニューを更新するためのCECompletePack。メニューを更新しない場合はnull。
     */
    private fun storeLicense(
        status: ProductType,
        licenseInfo: LicenseStatus,
        licenseType: LicenseType,
        menuEnable: Boolean,
        licenseTextHidden: Boolean,
        pack: CECompletePack?
    ) {
        // All fields are set before the menu updates, because updateLicenseMenu and updateMenuMode
        // read them back from this object.
        this.status = status
        this.licenseInfo = licenseInfo
        this.licenseType = licenseType
        this.menuEnable = menuEnable
        this.licenseTextHidden = licenseTextHidden

        if (pack != null) {
            updateLicenseMenu(pack)
            updateMenuMode(pack)
            pack.updateTitle()
        }
    }

    /**
     * ライセンス登録メニューを更新
     *
     * メニュー表示名の更新とメニューの使用可否を更新する
     */
    private fun updateLicenseMenu(pack: CECompletePack) {
        // Registration stays available for UNKNOWN, FREE and TRIAL; for the other types it is
        // disabled just while their licence is active.
        val enable: Boolean = when (status) {
            ProductType.UNKNOWN,
            ProductType.FREE,
            ProductType.TRIAL -> true

            ProductType.EDUCATIONAL,
            ProductType.PACK_BUSINESS_OR_INDIE,
            ProductType.BUSINESS_OR_INDIE,
            ProductType.PROMOTIONAL,
            ProductType.PERPETUAL_BUSINESS_OR_INDIE ->
                !licenseInfo.isActive

        }

        // Cancel needs both a revocable licence and an active status; reset, free and deactivated
        // modes store menuEnable false, so it is off there.
        val cancelEnable = menuEnable && licenseInfo.isActive

        val proLabel = if (licenseTextHidden) null else {
            Messages.instance.translate("CUB3-1262")
        }

        // 4番目の引数は既定値のまま
        pack.setLicenseMenuEnable(
            enable, cancelEnable,
            status != ProductType.UNKNOWN,
            label = proLabel
        )
    }

    /**
     * 購入状況に対応した機能を有効化/無効化
     */
    private fun updateMenuMode(pack: CECompletePack) {
        // Both branches call applyMenuItemForProOrFreeMode, in opposite order to
        // setFunctionalRestrictionOfMenu; only the full branch refreshes MenuHelper, and only when
        // a menu is active.
        if (isFullFeatureAvailable) {
            pack.setFunctionalRestrictionOfMenu(true)
            pack.applyMenuItemForProOrFreeMode()
            MenuHelper.setRestricted(true)
            if (MenuHelper.getActiveMenu() != null) {
                MenuHelper.refresh()
            }
        } else {
            pack.applyMenuItemForProOrFreeMode()
            pack.setFunctionalRestrictionOfMenu(false)
            MenuHelper.setRestricted(false)
            MenuHelper.reset()
        }
    }
}
