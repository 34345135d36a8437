package com.telvifen.ui.control

import com.telvifen.type.CIcon
import com.telvifen.ui.event.ActionEventWrapper

/**
 * 2つの状態 (main / sub) を持つアイコンボタン.
 *
 * Each state has its own icon (and disabled icon) and its own action. A click runs the action of
 * the current state and then, while [isNeedAutoChangeStateOnAction] is true, switches to the other
 * state; with it false the caller sets the state itself ([setState]). Actions added with
 * [addOnAction] run on every click, whatever the state.
 */
open class CTwoStateIconButton(
    mainIcon: CIcon? = null,
    mainDisabledIcon: CIcon? = null,
    mainRolloverIcon: CIcon? = null,
    private val onMainAction: ((ActionEventWrapper) -> Unit)? = null,
    subIcon: CIcon? = null,
    subDisabledIcon: CIcon? = null,
    subRolloverIcon: CIcon? = null,
    private val onSubAction: ((ActionEventWrapper) -> Unit)? = null,
    isSubState: Boolean = false
) : CIconButton() {

    /** ボタンの状態 */
    enum class State {
        MAIN,
        SUB;

        companion object {
            /**
             * Returns the companion itself.
             */
            val instance get() = this

            fun main(): State = MAIN

            fun sub(): State = SUB

            /** オン (the main state) */
            fun on(): State = MAIN

            /** オフ (the sub state) */
            fun off(): State = SUB
        }
    }

    /** [State] の値 (the form some callers use) */
    object States {
        fun main(): State = State.MAIN

        fun sub(): State = State.SUB
    }

    /** [State] の値 (the form some callers use) */
    object ButtonState {
        val MAIN: State = State.MAIN
        val SUB: State = State.SUB
    }

    var mainDefaultIcon: CIcon? = mainIcon
        set(v) {
            field = v
            updateIcons()
        }

    @JvmName("setMainDefaultIconValue")
    fun setMainDefaultIcon(v: CIcon?) {
        mainDefaultIcon = v
    }

    var subDefaultIcon: CIcon? = subIcon
        set(v) {
            field = v
            updateIcons()
        }

    @JvmName("setSubDefaultIconValue")
    fun setSubDefaultIcon(v: CIcon?) {
        subDefaultIcon = v
    }

    var mainDisabledIcon: CIcon? = mainDisabledIcon
        set(v) {
            field = v
            updateIcons()
        }

    var subDisabledIcon: CIcon? = subDisabledIcon
        set(v) {
            field = v
            updateIcons()
        }

    /**
     * The rollover icons are fixed at construction; there is no setter to change them.
     */
    private val mainRolloverIcon: CIcon? = mainRolloverIcon
    private val subRolloverIcon: CIcon? = subRolloverIcon

    /** 現在の状態. Setting it changes the icons only; no action runs. */
    var state: State = if (isSubState) State.SUB else State.MAIN
        set(v) {
            field = v
            updateIcons()
        }

    @JvmName("setStateValue")
    fun setState(v: State) {
        state = v
    }

    /** クリックで状態を自動で切り替えるか */
    var isNeedAutoChangeStateOnAction: Boolean = true

    @JvmName("setNeedAutoChangeStateOnActionValue")
    fun setNeedAutoChangeStateOnAction(v: Boolean) {
        isNeedAutoChangeStateOnAction = v
    }

    init {
        // Must stay after the icon and state properties, which are initialized in declaration
        // order before this block.
        updateIcons()
        addOnAction { e ->
            val current = state
            if (current == State.MAIN) onMainAction?.invoke(e) else onSubAction?.invoke(e)
            if (isNeedAutoChangeStateOnAction) {
                state = if (current == State.MAIN) State.SUB else State.MAIN
            }
        }
    }

    private fun updateIcons() {
        val main = state == State.MAIN
        // A null icon of the current state is set as null, not kept from the other state.
        icon = if (main) mainDefaultIcon else subDefaultIcon
        disabledIcon = if (main) mainDisabledIcon else subDisabledIcon
        rolloverIcon = if (main) mainRolloverIcon else subRolloverIcon
    }
}
