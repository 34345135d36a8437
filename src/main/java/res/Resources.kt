package res

/**
 * クラスパスの res/ 以下のリソースを引くときの基準クラス
 */
object Resources {
    /** res/ フォルダの基準クラス */
    fun root(): Class<*> = Core_Res::class.java

    /**
     * base() and root() always give the same class.
     */
    fun base(): Class<*> = root()
}
