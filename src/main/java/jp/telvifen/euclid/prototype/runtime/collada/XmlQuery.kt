/*
 * Runs XPath queries on JDOM elements and returns the matched elements as arrays. selectSingle and
 * selectOptional build on selectAll and limit how many matches are allowed.
 */
package jp.telvifen.euclid.prototype.runtime.collada

import org.jdom.Element
import org.jdom.Namespace
import org.jdom.xpath.XPath

object XmlQuery {


    /**
     * Throws unless exactly one element matches.
     */
    fun selectSingle(element: Element, query: String): Element {
        val elements = selectAll(element, query)
        if (elements.size == 0) throw Exception("Element not found : " + query + " / length : " + elements.size)
        if (elements.size > 1) throw Exception("Element too much : " + query + " / length : " + elements.size)
        return elements[0]
    }

    /**
     * 指定パスの単一要素が存在しうるかを取得する。
     * @param element ベースとなる単一要素
     * @param query 要素を選択する検索式
     * @return 見つかった要素、見つからなければnullを返す。
     */
    fun selectOptional(element: Element, query: String): Element? {
        val elements = selectAll(element, query)
        // Several matches throw; none returns null.
        if (elements.size > 1) {
            throw Exception("Element too much found : " + elements.size + " / " + query)
        } else if (elements.size == 0) {
            return null
        }
        return elements[0]
    }

    /**
     * 指定パスの要素を列挙する。
     * @param element ベースとなる単一要素
     * @param query 要素を選択する検索式
     */
    fun selectAll(element: Element, query: String): Array<Element> {
        val selector = XPath.newInstance(query)
        selector.addNamespace(element.getNamespace())
        var list: List<*> = selector.selectNodes(element)
        try {
            // 名前空間付きの文書ではプレフィックスを付けて再検索する
            if (list.size == 0) {
                val ns = element.namespaceURI
                if (ns != null && ns.length > 0) {
                    // Prefixes each name that follows a slash, e.g. ".//vertices//input" becomes
                    // ".//myns:vertices//myns:input". A name that does not follow a slash stays
                    // unprefixed.
                    val newXPath = query.replace(Regex("\\/(\\w)"), "\\/myns:"+"\$1")
                    val selector2 = XPath.newInstance(newXPath)
                    selector2.addNamespace(Namespace.getNamespace("myns", ns));
                    list = selector2.selectNodes(element)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        val resultList = ArrayList<Element>()

        // Element以外は除外する
        for (obj in list) {
            val element1 = obj as? Element
            if (element1 != null) {
                resultList.add(element1)
            }
        }

        return resultList.toTypedArray()

    }
}
