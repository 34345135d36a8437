/*
 * Checks and applies a batch of Rotate3D extension wrappers while keeping state shared across
 * calls. validateWrapper asks the user at most once to confirm when the mapped parameters lack
 * keyform bindings, and a cancel or an exception sets hasError. Once hasError is set, applyWrapper
 * skips the rest of the batch. Otherwise applyWrapper opens one shared undo group, creates any
 * missing bindings, records undo entries, applies the wrapper and remembers its model source.
 * finish closes the undo group, refreshes models, reports the first stored error and resets every
 * field so the applier can run another batch.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.interpolator.KeyformUtils
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.UUOption
import com.telvifen.util.getOrAdd
import com.telvifen.util.log.AppLogger

/**
 * [CRotate3DExtensionWrapper] の変更を確認・適用し、undo とモデル更新をまとめて行うクラス。
 *
 * [validateWrapper] で適用前の pre-check を行い、[applyWrapper] で実際に適用する。
 *
 * ### 使用フロー
 * 1. [validateWrapper] を対象の wrapper ごとに呼ぶ（適用前の確認）
 * 2. [applyWrapper] を対象の wrapper ごとに呼ぶ（実際の適用）
 * 3. 全対象の処理後に [finish] を呼ぶ（undo 確定・モデル更新・エラー通知）
 */
class Rotate3DApplier(
    /**
     * 編集対象のパックとタイトルを提供するホスト。
     */
    private val host: EditorHost,
) {
    /**
     * The pack is read through the host on each access, so it always follows the host's current
     * context.
     */
    private val pack: CECompletePack
        get() {
            return this.host.context.completePack
        }

    /**
     * Opened by the first applyWrapper call whose wrapper needs undo, then shared by every later
     * wrapper until finish ends it.
     */
    private var undoGroup: GroupUndo? = null
    /**
     * Keeps the confirmation dialog to at most one showing per batch.
     */
    private var warningShown: Boolean = false
    /**
     * Once true, applyWrapper returns early for each remaining wrapper until finish resets it.
     */
    private var hasError: Boolean = false

    /**
     * Filled by applyWrapper, and each entry has updateModelInstances called on it in finish.
     */
    private val modelSources = ArrayList<CModelSource>()
    /**
     * Only ParameterMappingException instances are stored here, and finish reports just the first
     * one.
     */
    private val errors = ArrayList<Exception>()

    fun validateWrapper(wrapper: CRotate3DExtensionWrapper) {
        try {
            if (!wrapper.needUpdate) {
                return
            }

            val extension = wrapper.data ?: return
            val source = extension.owner ?: return

            // Throws ParameterMappingException when neither parameter exists or one is a morph
            // target, which is caught below.
            val isApplicable = isApplicable(source, wrapper.parameterMapping.parameterGuid0, wrapper.parameterMapping.parameterGuid1)
            if (warningShown || isApplicable) {
                return
            }

            warningShown = true
            val message = buildString {
                appendLine(Messages.translate("CUB3-3873"))
                appendLine(Messages.translate("CUB3-3874"))
            }

            // hasError is set to the negation of the answer, so Cancel blocks every following
            // applyWrapper call.
            val confirmed = UUOption.confirmYesCancelOnFrame(message, this.host.title)
            this.hasError = !confirmed
        } catch (e: ParameterMappingException) {
            AppLogger.info("Aborted to apply Rotate3D : ${e.message!!}")
            this.errors.add(e)
            this.hasError = true
        } catch (e: Exception) {
            e.printStackTrace()
            this.hasError = true
        }
    }

    fun applyWrapper(wrapper: CRotate3DExtensionWrapper) {
        try {
            if (!wrapper.needUpdate) {
                return
            }

            if (hasError) {
                return
            }

            val extension = wrapper.data ?: return
            val source = extension.owner ?: return
            val parameterGuid0 = wrapper.parameterMapping.parameterGuid0
            val parameterGuid1 = wrapper.parameterMapping.parameterGuid1

            // If there is no current edit mode, the group stays null, and the next wrapper that
            // needs undo tries again.
            if (undoGroup == null && wrapper.needUndo) {
                this.undoGroup = this.pack.currentEditMode?.beginEdit("Rotate3D")
            }

            // The grid-source undo is added before createKeyforms changes the bindings.
            if (!isApplicable(source, parameterGuid0, parameterGuid1)) {
                this.undoGroup?.let { group ->
                    group.addEdit(source.handler.createUndo_forKeyformGridSourceEdit(), true)
                }
                this.createKeyforms(source, parameterGuid0, parameterGuid1)
            }

            // These entries are recorded before applyCurrent modifies the keyforms and the
            // extension data.
            this.undoGroup?.let { group ->
                group.addEdit(source.handler.createUndo_forKeyformEdit(), true)
                group.addEdit(SimpleUndo("Rotate3DExtension", wrapper.data), true)
            }

            // A null result becomes an IllegalStateException, which the generic catch turns into
            // hasError.
            val result = wrapper.applyCurrent() ?: throw IllegalStateException()

            if (!result.isDepthEstimationEnabled) {
                result.resetDepthBuffer()
            }
            result.updateKeyforms(this.pack)
            // Kept so that finish can refresh this model's instances once for the whole batch.
            this.modelSources.getOrAdd(result.owner.modelSource)
        } catch (e: ParameterMappingException) {
            AppLogger.info("Failed to apply Rotate3D : ${e.message!!}")
            this.errors.add(e)
            this.hasError = true
        } catch (e: Exception) {
            e.printStackTrace()
            this.hasError = true
        } finally {
            // Runs on the early returns after the needUpdate check and after any exception, as
            // well as on success.
            if (wrapper.needUpdate) {
                wrapper.applyCurrent(false)
            }
        }
    }

    /**
     * 全対象の処理完了後に呼び出す。
     *
     * undo 編集を終了し、対象モデルのインスタンスを更新してから、最初のエラーがあれば通知する。
     */
    fun finish() {
        undoGroup?.let {
            // endEdit receives true when the group collected no edits.
            this.pack.currentEditMode?.endEdit(it.getEditCount() == 0)
        }

        modelSources.forEach { it.updateModelInstances() }
        this.pack.updateParameter()
        this.pack.repaintCanvas()

        // A mapping error shows its own message, any other error shows one translated generic
        // message, and null shows nothing.
        when (val error = errors.firstOrNull()) {
            is ParameterMappingException -> {
                UUOption.showInformationOnFrame(error.message!!, this.host.title)
            }

            null -> {}
            else -> {
                val message = Messages.translate("CUB3-3876")
                UUOption.showInformationOnFrame(message, this.host.title)
            }
        }

        // Resetting every field lets the same applier handle a new batch.
        errors.clear()
        modelSources.clear()
        hasError = false
        warningShown = false
        undoGroup = null
    }

    /**
     * Looks up at most two parameters by GUID, and a missing GUID is simply dropped. It throws if
     * neither is found or if a found one is a morph target. It returns false at the first found
     * parameter that has no binding in the source's keyform grid. For example, if guid0 is bound
     * and guid1 does not exist, the list has one entry and the result is true.
     */
    private fun isApplicable(source: ACParameterControllableSource, parameterGuid0: CParameterGuid, parameterGuid1: CParameterGuid): Boolean {
        val parameterSourceSet = source.modelSource.parameterSourceSet
        val sources = listOfNotNull(
            parameterSourceSet.firstOrNull { it.guid == parameterGuid0 },
            parameterSourceSet.firstOrNull { it.guid == parameterGuid1 },
        )

        if (sources.isEmpty()) {
            val message = Messages.translate("CUB3-3877")
            throw ParameterMappingException(message)
        }

        sources.forEach {
            if (it.isMorphTarget) {
                throw ParameterMappingException(String.format(Messages.translate("CUB3-3878"), it.nameOrShortIdString))
            }

            if (source.getKeyformGridSource().findKeyformBinding(it.guid) == null) {
                return false
            }
        }

        return true
    }

    /**
     * Binds each found parameter at three keys, min, default and max. For example, a parameter
     * with range -30 to 30 and default 0 gets keys [-30, 0, 30]. The inspector is then refreshed.
     */
    private fun createKeyforms(source: ACParameterControllableSource, parameterGuid0: CParameterGuid, parameterGuid1: CParameterGuid) {
        val parameterSourceSet = source.modelSource.parameterSourceSet
        val sources = listOfNotNull(
            parameterSourceSet.firstOrNull { it.guid == parameterGuid0 },
            parameterSourceSet.firstOrNull { it.guid == parameterGuid1 },
        )

        sources.forEach {
            val keys = listOf(it.minValue, it.defaultValue, it.maxValue)
            KeyformUtils.setBinding(source, KeyformUtils.Binding(it.guid, keys))
        }

        this.pack.updateInspector()
    }
}
