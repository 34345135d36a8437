/*
 * Checks that the IDs of a CModelSource's objects and parameters pass IdValidator and are unique,
 * and collects the offending IDs. findInvalidIds makes four passes: it checks the format of object
 * IDs, then of parameter IDs, then looks for duplicates across both groups using one shared set,
 * so a parameter that repeats an object's ID is reported. isValid only tests whether that list is
 * empty. The verbose flag lives on the object and is shared by all callers; it logs duplicates as
 * info instead of error.
 */
package com.telvifen.cubism.doc.model.io.json.validation

import app.text.Messages
import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.util.log.AppLogger

/**
 * パラメータID検査クラス
 *
 * ID ERROR(パラメータIDがID制約を満たさない) および
 * ID DUPLICATED(モデル中にIDが重複して存在する)を検査し、そうしたIDの一覧を取得する。
 */
object ParameterIdChecker {
    /**
     * verboseなログ出力をするか
     */
    private var verboseLog = false

    /**
     * The flag stays in effect for every later check by any caller until it is changed again.
     */
    fun setVerbose(verbose: Boolean) {
        verboseLog = verbose
    }

    /**
     * 渡されたモデルのParameterIdの検査を行い、エラーが一件もなければtrue、
     * ひとつでも検出されたらfalseを返す。
     *
     * パラメータIdが制約を満たさなかったり、モデル中のパラメータIdが重複していたりする場合以外は
     * AppLoggerに対するエラーログ出力は行われない。
     * @param source 対象モデル
     * @return 一件もエラーがなければtrue, 一件でもエラーがあればfalse
     */
    fun isValid(source: CModelSource): Boolean {
        // The full check still runs and logs; only the list is dropped.
        return findInvalidIds(source).size == 0
    }

    /**
     * 渡されたモデルについてParameterIdの検査を行い、検出された不正なParameterIdの一覧を取得する。
     *
     * パラメータIdが制約を満たさなかったり、モデル中のパラメータIdが重複していたりする場合以外は
     * AppLoggerに対するエラーログ出力は行われない。
     * @param source 対象モデル
     * @return 検出されたParameterIdの一覧
     */
    fun findInvalidIds(source: CModelSource): ArrayList<Id> {
        //検出された不正なIDの一覧
        val duplicatedIdList = ArrayList<Id>()
        // An ID that fails here can also be added again by the duplicate passes, so the list may
        // contain the same ID more than once.
        for (controllable in source.allObjects) {
            val idString = controllable.id.idString
            if (IdValidator.isUnavailable(idString, true)) {
                duplicatedIdList.add(controllable.id)
                AppLogger.info(controllable.toString())
                AppLogger.error(Messages.identity("オブジェクトのIDが不正です " + controllable.id.idString))
            }
        }
        for (pSource in source.parameterSourceSet.sources) {
            if (IdValidator.isUnavailable(pSource.id.idString, true)) {
                duplicatedIdList.add(pSource.id)
                AppLogger.error(Messages.identity("パラメータのIDが不正です"))
            }
        }
        //重複IDチェック
        val uniques = HashSet<String>()
        for (controllable in source.allObjects) {
            val idStr = idKey(controllable.id)
            if (uniques.contains(idStr)) {
                //すでにSetに存在していたら重複IDあり
                duplicatedIdList.add(controllable.id)
                // Verbose mode logs duplicates at info level, so they are not counted as errors in
                // the log.
                if (verboseLog) {
                    AppLogger.info(Messages.translate("CUB3-0286") + idStr)
                } else {
                    AppLogger.error(Messages.translate("CUB3-0286") + idStr)
                }
            } else {
                uniques.add(idStr)
            }
        }
        for (pSource in source.parameterSourceSet.sources) {
            val idStr = idKey(pSource.id)
            if (uniques.contains(idStr)) {
                //すでにSetに存在していたら重複IDあり
                duplicatedIdList.add(pSource.id)
                if (verboseLog) {
                    AppLogger.info(Messages.translate("CUB3-0286") + idStr)
                } else {
                    AppLogger.error(Messages.translate("CUB3-0286") + idStr)
                }
            } else {
                uniques.add(idStr)
            }
        }
        // This logs every collected ID, including repeated entries.
        for (duplicated in duplicatedIdList) {
            AppLogger.info(duplicated.toString())
        }
        return duplicatedIdList
    }

    /**
     * The key joins the ID's runtime class name with its string, so two IDs with the same string
     * but different Id classes give different keys and are not treated as duplicates.
     */
    private fun idKey(id: Id): String {
        return id.javaClass.name + ":" + id.idString
    }
}
