/*
 * Drives the builder's inspector panel for the document view's current selection. loadCX wires the
 * search field's key handler and places the inspector in libraryPane. Typing, refresh and
 * clearSearchText all rebuild the inspector: the panel is cleared, the search text becomes a
 * case-insensitive wildcard filter, and one CInspector_Object is built for the selection's common
 * superclass. Edits made through that inspector revalidate and repaint both document views and the
 * edited widgets. The refresh methods read the lateinit @CX fields, which loadCX asserts are set.
 */
package com.telvifen.uibuilder.palette

import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.InspectorValue
import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.event.CKeyEvent
import com.telvifen.uibuilder.context.BuilderController
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger
import com.telvifen.util.reflect.CallerFinder
import java.util.regex.Pattern
import jp.lanlanex.thread.UtThread

/**
 * インスペクタ編集コントロール。
 * 検索ボックスへのキー入力でインスペクタを更新する。
 */
class UBInspectorCtrl(private val builder: BuilderController) : CXLoadable("UBInspector.cx") {
    @CX
    lateinit var tfSearchBox: CTextField

    // インスペクタを表示するペイン
    @CX
    lateinit var libraryPane: CBorderPane

    class InspectorHolder : InspectorPanel()

    private val inspectorHolder = InspectorHolder()

    /**
     * インターフェースビルダー初期化
     */
    override fun loadCX(): CWidget {
        val thisCWidget = super.loadCX() as CWidget
        DebugUtil.assertion(this.tfSearchBox != null)
        DebugUtil.assertion(this.libraryPane != null)

        // 検索ボックス初期化（キー入力でリフレッシュ）
        this.tfSearchBox.setOnKeyTyped(this.SearchKeyHandler())
        // インスペクタを追加
        this.libraryPane.setCenter(this.inspectorHolder.widget)

        return thisCWidget
    }

    private inner class SearchKeyHandler : (CKeyEvent) -> Unit {
        override fun invoke(CKeyEvent: CKeyEvent) {
            onKeyTyped(CKeyEvent)
        }

        /**
         * The event itself is ignored; refreshInspector later reads tfSearchBox.text directly.
         */
        fun onKeyTyped(e: CKeyEvent) {
            UtThread.invokeLater{ refreshFromKey() }
        }

        private fun refreshFromKey() {
            refreshInspector()
        }
    }

    fun refresh() {
        this.refreshInspector()
    }

    fun refreshInspector() {
        // The selection is copied into a new list, so the inspector and its update handler keep
        // this snapshot even if the view's selection changes later.
        inspectWidgetsSafely(ArrayList(this.builder.docView.selectedWidgets))
        this.libraryPane.revalidate()
    }

    /**
     * 検索ボックスの文字列を消去する
     */
    @CX
    fun clearSearchText() {
        this.tfSearchBox.text = ""
        this.refreshInspector()
    }

    /**
     * 選択オブジェクト群をInspectorパネルに表示する
     */
    fun inspectWidgetsSafely(plist: ArrayList<CWidget>) {
        // Any Throwable is printed and swallowed, so it does not escape the UI callback; if it is
        // thrown after clearInspectors, the panel is left empty.
        try {
            this.inspectWidgets(plist)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * 選択オブジェクト群をInspectorパネルに表示する
     */
    fun inspectWidgets(plist: ArrayList<CWidget>) {
        this.inspectorHolder.clearInspectors()
        // With nothing selected, the panel stays empty.
        if (plist.size == 0) return

        val trimmed = this.tfSearchBox.text
        // The text is lowercased, ? matches at most one character and * matches any run. For
        // example, "pref*W" becomes "pref.*?w", wrapped as ".*pref.*?w.*", which matches
        // "prefwidth".
        val trimmedPattern = trimmed.lowercase().replace("?", ".?").replace("*", ".*?")
        val patternText = ".*$trimmedPattern.*"
        // An empty search box means no filter.
        val pattern = if (trimmedPattern.length == 0) null
        else Pattern.compile(patternText)


        // 複合インスペクタを生成
        val propClasses = plist.map { it.javaClass }
        // The inspector is typed by the class CallerFinder returns for the selected widgets'
        // classes. If it returns null, the error is logged and inspectWidgets returns with the
        // panel empty.
        val commonClass = CallerFinder.findCommonSuperClass(propClasses)
        commonClass ?: run {
            AppLogger.error("same super class not founds in selected objects ! " + propClasses.map { it.toString() })
            return
        }
        val insp = CInspector_Object(commonClass)
        // Property names are lowercased and must fully match the pattern, so the filter ignores
        // case.
        insp.propertyFilter = pattern?.let { { name: String -> it.matcher(name.lowercase()).matches() } }

        // インスペクタを選択オブジェクトリストに設定
        insp.setValueList(plist)
        // 再描画ハンドラを登録
        insp.setOnUpdated(SearchUpdateHandler(plist))

        // インスペクタを表示
        this.inspectorHolder.addInspector(insp)
        this.inspectorHolder.refresh()
    }

    private inner class SearchUpdateHandler(private val plist: ArrayList<CWidget>) : (InspectorValue<Any>) -> Unit {
        override fun invoke(InspectorValue: InspectorValue<Any>) {
            onInspectorUpdated(InspectorValue)
        }

        fun onInspectorUpdated(value: InspectorValue<Any>) {
            revalidateWidgets(plist)
        }

    }

    private fun revalidateWidgets(widgets: List<CWidget>) {
        // The views are revalidated first and repainted last, with each edited widget revalidated
        // and repainted in between.
        this.builder.document.primaryView.revalidate()
        this.builder.document.secondaryView.revalidate()
        for (w in widgets) {
            w.revalidate()
            w.repaint()
        }
        this.builder.document.primaryView.repaint()
        this.builder.document.secondaryView.repaint()
    }

    companion object {
        private val commonPropertyNames = """cxid,text,name,x,y,width,height,prefWidth,prefHeight,minWidth,minHeight,
                                maxWidth,maxHeight,opaque,selected,visible,enabled,w,h""".trim()
                .split(',')
                .map { it.trim() }
    }

}
