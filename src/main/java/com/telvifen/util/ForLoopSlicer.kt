/*
 * Spreads a loop over many calls, usually one per frame, handling at most one element per advance.
 * Slicers nest one child per level: the parent's body result becomes the child's input, and the
 * parent stays on that element until the child has finished its whole loop. The begin event must
 * be set before the first advance, or advance throws.
 */
package com.telvifen.util

/**
 * 複数フレームに分散してクロージャーを実行するためのクラス
 */

class ForLoopSlicer<T> {
    /** ループの開始イベント */
    private var beginEvent: (() -> IntRange)? = null

    /** 個々のループ処理 */
    private var body: ((Int, IntRange /* range */) -> T)? = null
    /** ループの終了イベント */
        private var endEvent: (() -> Unit)? = null
    /** 現在の情報 */
        private var result: T? = null
    /** 現在のループ対象 */
        private var range: IntRange? = null
    /** 対象のループカウント数 */
        private var count = 0
    /** 現在のループカウント */
        private var index = 0
    /** 直前に実行したループカウント */
        private var cachedIndex = -1
    /** 現在のステート */
        private var state = State.INPROGRESS
    /** アタッチされたデータ */
        private var properties: MutableMap<String, Any> = mutableMapOf()
    /** 親要素 */
        private var parent: ForLoopSlicer<*>? = null
    /** 子要素 */
        private var child: ForLoopSlicer<*>? = null

    /** 処理中の入力データ */
    private var input: Any? = null

    /**
     * Holds the value passed to the current advance call and is cleared when that call returns
     * normally, so the events should read it during the call.
     */
    val currentInput get() = input

    enum class State {
        /** 実行可能な状態 */
        INPROGRESS,
        /** 終了した状態 */
        FINISHED,
        /** 無効な状態 */
        CANCELLED
    }

    /**
     * スライス処理の初期化イベントを登録します。
     */
    fun setBeginEvent(a1: () -> IntRange) {
        beginEvent = a1
    }

    /**
     * ループ処理の内容をセットします
     */
    fun setBody(b: (Int /* index */, IntRange /* range */) -> T) {
        body = b
    }

    /**
     * スライス処理の終了イベントを登録します。
     */
    fun setEndEvent(c1: () -> Unit) {
        endEvent = c1
    }

    /**
     * イベントを実行し、結果を次のステップへと引き渡します
     *
     * @param input 入力データ
     */
    fun advance(input: Any?): State {
        // A finished slicer stays finished: only a parent's reset puts a child back in progress,
        // and nothing resets a root slicer.
        if (state != State.INPROGRESS) {
            return state
        }

        this.input = input

        //-- 初期化イベントの実行
        if (range == null) {
            // The begin event runs whenever no range is set, which includes every reset by a parent, so
            // the range is recomputed per outer iteration.
            val r = beginEvent?.invoke() ?: throw Exception("ForLoopSlicer : beginEvent is empty.")
            range = r
            // An empty range gives count 0, so this same call skips the body and runs the end
            // event at once.
            count = r.count()

            //-- 無効な状態なら終了
            if (state == State.CANCELLED) {
                return State.CANCELLED
            }
        }

        //-- 個々の処理の実体
        run {
            //---- 個々の情報を取得
            if (index < count) {
                // The body runs once per index: while a child is still working, later calls reuse
                // the cached result instead of calling the body again.
                if (cachedIndex != index) {
                    // The body gets the absolute value, e.g. range 3..5 at index 1 passes 4.
                    result = body?.let { it.invoke(index + range!!.start, range!!) }

                    //---- ネストした処理を初期化して待ち受ける
                    child?.reset()

                    // A null result leaves cachedIndex and index unchanged, so the body is called
                    // again for the same index on the next advance.
                    if (result != null) cachedIndex = index
                }

                //---- 情報があるなら処理を実行して待ち受ける
                result?.let {
                    val nop = State.FINISHED
                    // Without a child the element counts as done at once.
                    val result = if (child != null) child!!.advance(it) else nop

                    if (result == State.CANCELLED) {
                        return State.CANCELLED
                    } else if (result == State.FINISHED) {
                        index++
                    }
                }
            }
        }

        //-- 終了イベントの実行
        if (index >= count) {
            endEvent?.invoke()
            state = State.FINISHED
        }

        //-- 入力を削除する
        this.input = null

        return state
    }

    fun attachChild(l: ForLoopSlicer<*>) {
        // Each slicer takes one child; a second attach throws.
        if (child != null) {
            throw Exception("ForLoopSlicer : child is already set.")
        }

        l.parent = this
        child = l
    }

    fun addChild(c: ForLoopSlicer<*>) {
        attachChild(c)
    }

    private fun reset() {
        result = null
        range = null
        count = 0
        index = 0
        cachedIndex = -1
        state = State.INPROGRESS
    }

    val progress: Float
        get() {
            var l: ForLoopSlicer<*>? = this
            while (l?.parent != null) {
                l = l.parent
            }

            return computeProgress(l!!, 1f)
        }

    private fun computeProgress(c: ForLoopSlicer<*>, f: Float): Float {
        // Each level splits its parent's share evenly over its elements: root count 4 at index 1
        // with a child of count 5 at index 2 gives 0.25 + 0.05 × 2 = 0.35.
        val next = f / Math.max(c.count, 1).toFloat()
        val value = next * c.index.toFloat()
        return value + (c.child?.let { computeProgress(it, next) } ?: 0f)
    }
}
