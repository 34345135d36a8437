package com.telvifen.ui.container

import com.telvifen.serialize.DontSerialize
import com.telvifen.type.CColor
import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.uibuilder.actions.ChildBinder
import kotlin.reflect.KMutableProperty
import app.text.Messages

/**
 * 子Widgetを持つWidgetを総称するための基底クラス
 */
abstract class CContainer : CWidget() {
    /**
     * 管理している子Widgetリスト。
     * 
     * (getter)JComponentに登録されている子要素を走査していき、それを管理構造に入れ直して返す
     * (setter)JComponentに子要素をすべて登録しなおす。
     */
    open var children: List<CWidget>
        get() {
            val jChildren = jComponent.components
            // Components that have no widget are skipped, so the size of this list can be less
            // than childrenCount.
            return jChildren.mapNotNull { j -> WidgetLookup.findWidget(j) }
        }
        set(v) {
            // Replacing the list removes every current child first, then adds the new ones in list
            // order.
            jComponent.removeAll()
            v.forEach { e -> jComponent.add(e.jComponent) }
        }

    val childrenCount:Int get() = jComponent.componentCount

    @JvmName("childrenList")
    fun getChildren(): List<CWidget> = children

    @JvmName("childrenCountValue")
    fun getChildrenCount(): Int = childrenCount

    open fun add(child: CWidget, _index: Int = -1) {
        // サブクラスで jComponent が差し替えられていることを確認する
        val isInitialized = jComponent != CWidget.placeholderJComponent()
        // Checked only when assertions are enabled; otherwise adding to a placeholder component
        // goes ahead.
        assert(isInitialized) { println(Messages.instance.translate("CContainer\u304c\u30b5\u30d6\u30af\u30e9\u30b9\u3067\u9069\u5207\u306b\u521d\u671f\u5316\u3055\u308c\u3066\u3044\u306a\u3044\u72b6\u614b\u3067add()\u3055\u308c\u3066\u3044\u307e\u3059")) }

        // An index past the last child becomes -1, which appends. For example, with 3 children,
        // index 5 appends, and index 3 is passed through as-is.
        val indexToAdd = if (_index > children.lastIndex) -1 else _index

        jComponent.add(child.jComponent, indexToAdd)
    }

    operator fun CWidget.unaryPlus() =
        add(this)

    /**
     * The `+child` of a builder in call form (`container.unaryPlus(child)`): adds the child at the
     * end. A property rather than a function, so that `+container` inside another container's
     * builder still finds the operator above.
     */
    val unaryPlus: (CWidget) -> Unit
        get() = { add(it) }

    open fun remove(child: CWidget) {
        jComponent.remove(child.jComponent)
    }

    open fun removeAll() {
        jComponent.removeAll()
    }

    /**
     * 子要素 child のインデックスを返す
     */
    open fun getIndexOf(child: CWidget): Int {
        // The z-order equals the position in the component list, or -1 if child is not a direct
        // child.
        return jComponent.getComponentZOrder(child.jComponent)
    }

    /**
     * Componentツリーのロックオブジェクト
     */
    val treeLock: Any
        get() = jComponent.treeLock


    @DontSerialize
    override var uibuilderSupport: ChildBinder = ContainerSupport()

    inner class ContainerSupport : ChildBinder {
        override fun getProperties(): Array<KMutableProperty<*>> {
            return arrayOf(CContainer::children)
        }

        override fun insertChildren(container: CContainer, list: List<CWidget>, index: Int) {
            /* unsupported */
            throw UnsupportedOperationException()
        }
    }

    /** Same as [setForegroundColor] (the spelling the labels and buttons use). */
    @JvmName("setForgroundColorValue")
    fun setForgroundColor(v: CColor) = setForegroundColor(v)

    /** `container += child`: adds [child] at the end ([add]). */
    operator fun plusAssign(child: CWidget) = add(child)
}
