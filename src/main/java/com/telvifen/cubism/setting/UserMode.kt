package com.telvifen.cubism.setting

/**
 * 利用者のモード。A later mode has every function of the earlier ones.
 */
enum class UserMode {
    /**
     * Keep the declaration order: the doc above ranks the modes by it.
     */
    Beginner,
    Expert,
    UserDebug,
    Developer
}
