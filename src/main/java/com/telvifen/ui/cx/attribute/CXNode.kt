/*
 * A tree node that links a JDOM Element to the object built from it, to its parent and to a list
 * of children that outside code fills. When the bound object is IMetaAccessible, construction
 * registers the node in that object's metadata. Two lazily created lists keep the Content found
 * just before and just after the element. The companion functions climb parent links to find the
 * nearest container or bound object.
 */
package com.telvifen.ui.cx.attribute

import com.telvifen.meta.IMetaAccessible
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.cx.CXLoader
import org.jdom.Content
import org.jdom.Element

class CXNode(val loader : CXLoader, val element : Element, val boundObject : Any?, val parent : CXNode?) {
    /**
     * The constructor does not add this node to parent.children, so callers must link both
     * directions.
     */
    val children = ArrayList<CXNode>()

    // このノードを生成したElementの直前のContentの集合
    private var leadingContent: ArrayList<Content>? = null

    // このノードを生成したElementの直後のContentの集合
    private var trailingContent: ArrayList<Content>? = null

    init{
        // メタデータ構築（構築対象CXUIコンポーネント）
        if (boundObject is IMetaAccessible) {
            boundObject.metaData.addNode(this)
        }
    }

    override fun toString(): String {
        return boundObject?.toString() ?: element.toString()
    }


    fun addLeadingContent(content : ArrayList<Content>){
        if(content.size==0) return
        // The first non-empty call copies the list and later calls append to it. The argument is
        // then cleared so the caller can reuse its buffer, and empty input leaves the field null.
        leadingContent?.addAll(content) ?: run { leadingContent = ArrayList<Content>(content) }
        content.clear()
    }

    fun addTrailingContent(content : ArrayList<Content>){
        if(content.size==0) return
        trailingContent?.addAll(content) ?: run { trailingContent = ArrayList<Content>(content) }
        content.clear()
    }

    companion object {
        /**
         * 親を遡ってCContainerを取得する
         */
        fun findContainer(node: CXNode?): CContainer? {
            if (node == null) return null
            // Checks the node itself before its ancestors. For example, a node bound to null whose
            // parent is bound to a CContainer returns the parent's object, and the result is null
            // when no node up to the root has one.
            return if (node.boundObject is CContainer) node.boundObject else findContainer(node.parent);
        }
        /**
         *  親を遡って、Nodeに紐付いているBoundObjectを取得する
         */
        fun findBoundObject(node: CXNode?): Any? {
            if (node == null) return null
            // Skips nodes whose boundObject is null and returns the first non-null one, starting
            // with the node itself.
            return if (node.boundObject != null) node.boundObject else findBoundObject(node.parent);
        }
    }
}
