package com.telvifen.cubism.view.check

import app.text.Messages
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.setting.LicenseManager
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger

/**
 * The gate of the features and limits that depend on the licence in use.
 *
 * The gate is open with a PRO licence (a paid, trial or educational licence that is active); with
 * the free licence or without a licence it is restricted: the gated commands do nothing, the locked
 * choices are disabled, and the counts and sizes of the model are held to the limits below. Every
 * check reads the licence state as it is at the time of the check ([state]).
 */
object ViewStateGate {
    /**
     * Both aliases return this same object, so there is one gate for the whole application.
     */
    val instance get() = this

    /** The gate itself, for callers that write `ViewStateGate.gate.isBlocked(...)`. */
    val gate get() = this

    /** What the licence in use allows. */
    enum class State { OPEN, RESTRICTED }

    /** Deformers a model may have while restricted. */
    const val DEFORMER_LIMIT = 50

    /** Art paths a model may have while restricted. */
    const val ART_PATH_LIMIT = 50

    /** The largest side (pixels) of a texture atlas while restricted. */
    const val TEXTURE_SIZE_LIMIT = 2048

    /** Draw order groups a model may have while restricted. */
    const val DRAW_ORDER_GROUP_LIMIT = 1

    /** The state of the gate now. */
    fun state(): State =
        if (LicenseManager.isFullFeatureAvailable && !LicenseManager.isFreeLicense) State.OPEN else State.RESTRICTED

    /**
     * Aliases of state(). Each reads the licence again; nothing is cached.
     */
    fun currentState(): State = state()
    fun currentMode(): State = state()
    fun getCurrent(): State = state()
    fun current(): State = state()
    fun splitState(): State = state()
    fun defaultKeyformLockCheck(): State = state()

    /** Whether [state] keeps the gated commands from running. */
    fun isBlocked(state: State = state()): Boolean = state == State.RESTRICTED
    /**
     * Aliases of isBlocked. Pass a state to test it instead of the current one.
     */
    fun isGated(state: State = state()): Boolean = isBlocked(state)
    fun check(state: State = state()): Boolean = isBlocked(state)
    fun isBusy(state: State = state()): Boolean = isBlocked(state)

    /**
     * These always test the current state.
     */
    fun isOn(): Boolean = isBlocked()
    fun isLocked(): Boolean = isBlocked()
    fun isApplyLocked(): Boolean = isBlocked()

    /** Whether the counts and sizes are limited. */
    fun isLimitEnabled(): Boolean = isBlocked()

    fun getDeformerLimit(): Int = DEFORMER_LIMIT

    /** The limit of the art paths. */
    fun getLimit(): Int = ART_PATH_LIMIT

    /**
     * Whether adding [adding] to [count] goes over [limit] ([TEXTURE_SIZE_LIMIT] when null) while
     * the limits apply; with [showDialog] the user is told when it does.
     */
    fun isOverLimit(count: Int, limit: Int?, showDialog: Boolean, adding: Int = 0): Boolean {
        // Without limits nothing is over and no dialog is shown.
        if (!isLimitEnabled()) return false
        // A null limit falls back to TEXTURE_SIZE_LIMIT. Reaching the limit exactly is allowed: 49
        // + 1 against 50 is not over, but 49 + 2 is.
        val over = count + adding > (limit ?: TEXTURE_SIZE_LIMIT)
        if (over && showDialog) UUOption.showInformationOnFrame(Messages.translate("CUB3-1737"))
        return over
    }

    fun exceedsLimit(count: Int, limit: Int?, showDialog: Boolean, adding: Int = 0): Boolean =
        isOverLimit(count, limit, showDialog, adding)

    /**
     * Whether turning on draw order groups on [countOff] more parts, with [countOn] on already,
     * goes over the limit (only when [turningOn]); the user is told when it does.
     */
    fun shouldSkip(countOn: Int, state: State, turningOn: Boolean, countOff: Int): Boolean =
        turningOn && isBlocked(state) && isOverLimit(countOn, DRAW_ORDER_GROUP_LIMIT, true, countOff)

    /** Checks [model] against the limits when it is opened. */
    fun bind(model: CModelSource, state: State) = update(model, state)

    /** Checks [model] against the limits after it changed (a paste); the user is told when it is over. */
    fun update(model: CModelSource, state: State) {
        // With the gate open the model is not inspected.
        if (!isBlocked(state)) return
        val deformers = model.allDeformers.size
        val artPaths = model.allArtPaths.size
        // Only warns and tells the user; the model is left as it is. A count equal to the limit
        // passes.
        if (deformers > DEFORMER_LIMIT || artPaths > ART_PATH_LIMIT) {
            AppLogger.warn("model over the limits : $deformers deformers, $artPaths art paths")
            UUOption.showInformationOnFrame(Messages.translate("CUB3-1737"))
        }
    }
}
