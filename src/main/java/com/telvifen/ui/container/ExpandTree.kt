package com.telvifen.ui.container

import com.telvifen.ui.CWidget

/**
 * アコーディオン式のデータセットを管理するクラス
 */
class ExpandTree() {
    /**
     * 要素の実体を配置先としてCVBoxを保持する
     */
    val box = CVBox()

    /**
     * 最上位ノード
     */
    val root = CVExpandElement("rootElement")

    /**
     * The repaint hook runs for the whole tree, so any element's visibility change is applied to
     * every widget before any of them repaints.
     */
    init {
        // 表示開閉状態の変化を一括で処理するオブザーバを設定
        box.setOnRepaintCalled { _: CWidget ->
            val all = elements
            // 全体の開閉状態のセット
            all.forEach {
                // Visibility must be set for all elements first, so that the repaint pass below
                // sees the final open and closed state.
                it.widget().isVisible = it.isShown()
            }
            // 続けて全要素を再描画する
            all.forEach {
                it.widget().repaint()
            }
        }
    }

    /**
     * 最上位以外の全要素をリストアップする
     */
    val elements: List<CVExpandElement>
        get() = ArrayList<CVExpandElement>()
            .also { list ->
                // 要素自身、続けてその子孫を深さ優先で追加する
                fun collect(elements: ArrayList<CVExpandElement>, element: CVExpandElement) {
                    // Pre-order: an element comes before its descendants, which matches the order
                    // add() inserts widgets into box.
                    elements += element
                    element.children().forEach { elm -> collect(elements, elm) }
                }

                // 最上位直下から再帰する
                root.children().forEach { elm -> collect(list, elm) }
            }.toList()

    companion object

    /**
     * 要素とその子孫をboxへ挿入し、最上位ノードの子として登録する
     * @param element 挿入する要素
     * @param index 挿入先座標の指定 未指定時末尾
     */
    fun add(element: CVExpandElement, index: Int = -1) {
        // box上の挿入位置（要素を1つ挿入するごとに進める）
        fun subtreeSize(target: CVExpandElement): Int = 1 + target.children().sumOf { subtreeSize(it) }
        var boxIndex = if (index == -1) box.children.size else root.children().take(index).sumOf { subtreeSize(it) }

        // The element and its descendants go into box as one contiguous run in pre-order; boxIndex
        // moves forward by one per widget.
        fun insert(target: CVExpandElement) {
            box.add(target.widget(), boxIndex)
            boxIndex++
            target.children().forEach { child -> insert(child) }
        }

        insert(element)
        // The same index is passed to root. It is a root child position; the box position above
        // is derived from the subtrees of the root children that precede it.
        root.addChild(element, index, false)
        element.attachTo(this)
    }

    /**
     * 指定パスの要素を取得します。パス要素はrootを含まず、0-originです。
     * @param path ExpandItem形式のパス
     * @return パスに一致する要素、存在しない場合null
     */
    fun get(path: ExpandItem): CVExpandElement? {
        // ルートノードを取得
        var node: CVExpandElement? = this.root // ここはルート(現在のパス)
        // 指定されたパスを順番にたどってノードを見つける
        for (index in path.indices()) {
            // 親(node)が持つ子ノードのリスト(cv)を取得
            val cv = node?.children()

            // 子ノードリストに指定されたインデックスが存在しているかチェック
            if (cv != null && index in cv.indices) {
                // 存在すれば、そのインデックスのノードを現在のノード(親候補)とする
                node = cv[index]
                // TODO キャッシュできないの？
            } else {
                // 指定されたインデックスのノードが見つからない場合 (OOBなど)
                // これは存在しないパスなので null を返す
                node = null
                // A path that runs past the children gives null, not the last node it reached.
                break // 処理中断
            }
        }
        // 見つかったノードを返す（ルート自身の場合はnull）
        return if (node == this.root) null else node
    }

    /**
     * 本体(root)を除く要素のうち、predicateが一致する最初の要素を返す
     * @return 存在しない場合null
     */
    fun findFirst(predicate: (CVExpandElement) -> Boolean): CVExpandElement? {
        // elements rebuilds the full list on every call, so each search walks the whole tree.
        return elements.firstOrNull(predicate)
    }

    /**
     * 本体(root)を除く要素のうち、predicateが一致するすべての要素を返す
     */
    fun findAll(predicate: (CVExpandElement) -> Boolean): List<CVExpandElement> {
        return elements.filter(predicate)
    }

    /**
     * boxに対し全体の再計算と再描画を行う
     */
    fun refresh() {
        box.revalidate()
        box.repaint()
    }

    /**
     * すべての要素をアクティベート
     */
    fun activateAll() {
        elements.forEach { e -> e.activate() }
    }

    fun deactivateAll() {
        elements.forEach { e -> e.deactivate() }
    }

    /**
     * 現在のツリーをスナップショットとして返します。
     * @return 現在の可視パス一覧
     */
    fun snapshot(): VisibleElementList = VisibleElementList(this)

    /**
     * スナップショットを現在のツリーへ復元します。
     * @param saved 復元対象のスナップショット
     */
    fun restore(saved: VisibleElementList) {
        // Restore deactivates everything first, so elements not in the snapshot end up
        // deactivated. Paths that no longer resolve are skipped.
        deactivateAll()
        saved.elements.forEach { path ->
            get(path)?.activate()
        }
    }
}
