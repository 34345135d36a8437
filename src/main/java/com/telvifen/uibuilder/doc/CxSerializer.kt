/*
 * Turns a widget or window tree into a JDOM document in the CX namespace. write recurses through
 * toElement and createElement, and each class they name is recorded by getTypeName. Only after the
 * whole tree is converted does write emit one import processing instruction per recorded class,
 * sorted by full name, ahead of the root element. classNames and usedNames persist on the
 * instance, so names and imports from an earlier write carry into later ones. toXmlString must
 * follow write, because outputDocument stays null until then.
 */
package com.telvifen.uibuilder.doc

import com.telvifen.meta.CMetaData
import com.telvifen.meta.IMetaAccessible
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CSplitPane
import com.telvifen.ui.cx.CXLoader
import com.telvifen.ui.cx.attribute.CXNode
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuBar
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.util.DebugUtil
import com.telvifen.util.XmlUtil
import com.telvifen.util.log.AppLogger
import org.jdom.Comment
import org.jdom.Document
import org.jdom.Element
import org.jdom.Namespace
import org.jdom.ProcessingInstruction

class CxSerializer : DocumentBase() {
    private val xmlDocument = Document()

    /**
     * Element name chosen for each class seen so far; its keys also form the import list.
     */
    private val classNames = HashMap<Class<*>, String>()

    /**
     * クラス名など、使用済みの名前リスト。
     */
    private val usedNames = HashSet<String>()

    /**
     * XML出力するためのドキュメント
     * 構築時に非null
     */
    private var outputDocument: Document? = null
    private var rootElement: Element? = null

    companion object {
        /**
         * 出力時のデフォルトのネームスペース
         */
        private val defaultNamespace: Namespace = CXLoader.cxuiNamespace
        
        /**
         * スタイル属性の宣言用ネームスペース
         */
        private val declarationNamespace: Namespace = CXLoader.cxNamespace
    }

    /**
     * Anything that is neither a CWidget nor a CWindow is rejected. The element tree is built
     * before the Document so that the import list already holds every class reached in the
     * recursion. The root's namespace is set after it is attached, and the declaration namespace
     * is declared on it so that prefixed attributes anywhere below can use it.
     */
    fun write(obj: Any) {
        if (obj !is CWidget && obj !is CWindow) {
            throw IllegalStateException("Not impl : Not supported type : $obj")
        }
        getTypeName(obj.javaClass)
        val wrapper: IMetaAccessible? = unwrap(obj)
        val meta: CMetaData? = wrapper?.metaData
        val node: CXNode? = meta?.cxNode

        val element = toElement(obj)
        rootElement = element
        outputDocument = Document().apply {
            addContent(Comment("====================================================================\n    CXファイルの仕様書は [ CX_Document.md ] を参照\n\n    このコメントはユーザ配布前に削除します\n  ===================================================================="))
            // Only keys are used, so a class that received its full name as element name still
            // gets an import.
            val fullNameClasses = classNames.asSequence().map { it.key }.sortedWith(ClassNameComparator())
            for (c in fullNameClasses) {
                addContent(ProcessingInstruction("import", c.name))
            }
            addContent(element)
            element.namespace = defaultNamespace
            element.addNamespaceDeclaration(declarationNamespace)
        }
    }

    /**
     * Pretty-prints with two-space indentation, and throws NullPointerException if write has not
     * run yet.
     */
    fun toXmlString(): String {
        return XmlUtil.toXmlString(outputDocument!!, "  ", true)
    }

    /**
     * 指定の型へキャストする
     */
    private fun <T> unwrap(obj: Any?): T = obj as T

    /**
     * Javaのクラス を エレメント名に使う ための文字列を取得する
     */
    fun getTypeName(c: Class<*>): String {
        // The first class seen with a given simple name claims that name, and a later class with
        // the same simple name falls back to its full name. For example, com.a.Button gets Button,
        // and then com.b.Button gets com.b.Button. Full names are not added to usedNames. Results
        // are cached, so a class keeps its first name on every later call.
        val fullName = c.name
        val shortName = c.simpleName
        var typeName = classNames[c]
        if (typeName == null) {
            if (shortName in usedNames) {
                // すでに登録済みの名前は使えないので代替名を使用する
                typeName = fullName
                classNames[c] = typeName
            } else {
                classNames[c] = shortName
                usedNames.add(shortName)
                typeName = shortName
            }
        }
        return typeName
    }

    /**
     * CXML用のエレメント（Xmlの要素タグ）に変換する
     * 型情報・プロパティを設定する
     */
    fun toElement(obj: Any, simpleRoot: Boolean = false): Element {
        // When simpleRoot is true, the declaration namespace is also declared on this element.
        val e = createElement(obj)
        if (simpleRoot) {
            e.addNamespaceDeclaration(declarationNamespace)
        }

        // The specific container types are tested before the general CContainer branch, so a type
        // matching several takes the first. Each child list goes under a wrapper element such as
        // menus or children, and each child is converted recursively through toElement.
        if (obj is CMenuBar) {
            e.appendElement(newElement("menus")).addChildren(obj.menus)
        } else if (obj is CMenu) {
            e.appendElement(newElement("items")).addChildren(obj.items)
        } else if (obj is CSplitPane) {
            e.appendElement(newElement("children")).addChildren(obj.items)
        } else if (obj is CBorderPane) {
            // Only non-null slots are written, in the order center, left, right, top, bottom, so
            // an empty pane gets no slot elements.
            obj.center?.let {
                e.appendElement(newElement("center")).addChild(it)
            }
            obj.left?.let {
                e.appendElement(newElement("left")).addChild(it)
            }
            obj.right?.let {
                e.appendElement(newElement("right")).addChild(it)
            }
            obj.top?.let {
                e.appendElement(newElement("top")).addChild(it)
            }
            obj.bottom?.let {
                e.appendElement(newElement("bottom")).addChild(it)
            }
        } else if (obj is CContainer) {
            e.appendElement(newElement("children")).addChildren(obj.children)
        } else if (obj !is CWidget && obj is CFrame) {
            obj.menuBar?.let {
                e.appendElement(newElement("menuBar")).addChild(it)
            }
            obj.contentPane?.let {
                e.appendElement(newElement("contentPane")).addChild(it)
            }
        }

        return e
    }

    fun createElement(obj: Any): Element {
        // The element is named through getTypeName and filled from DocumentOptions.getOptions.
        // With no options it has no attributes, and null option values are skipped.
        val e = newElement(getTypeName(obj.javaClass))
        val options = DocumentOptions.getOptions(obj)
        if (options != null) {

            for (key in options.keys) {
                val value = options[key]
                if (value == null) {
                    continue
                }
                if (value is String) {
                    setAttributeValue(e, key, value)
                } else if (value is Int || value is Short || value is Long
                        || value is Double || value is Float
                        || value is Boolean || value is Char || value is Byte) {
                    // Primitive values use toString, so 12 becomes "12" and true becomes "true".
                    setAttributeValue(e, key, value.toString())
                } else if (value is CColor) {
                    // Colors are written inline as their xmlString attribute.
                    setAttributeValue(e, key, value.xmlString)
                } else if (value is Array<*>) {
                    // Arrays are joined with a comma and a space, so intArrayOf(1, 2, 3) gives "1,
                    // 2, 3".
                    setAttributeValue(e, key, value.joinToString(", "))
                } else if (value is IntArray) {
                    setAttributeValue(e, key, value.joinToString(", "))
                } else if (value is FloatArray) {
                    setAttributeValue(e, key, value.joinToString(", "))
                } else if (value is DoubleArray) {
                    setAttributeValue(e, key, value.joinToString(", "))
                } else if (value is LongArray) {
                    setAttributeValue(e, key, value.joinToString(", "))
                } else if (value is ShortArray) {
                    setAttributeValue(e, key, value.joinToString(", "))
                } else if (value is BooleanArray) {
                    setAttributeValue(e, key, value.joinToString(", "))
                } else if (value is CharArray) {
                    setAttributeValue(e, key, value.joinToString(", "))
                } else if (value is CInsets) {
                    // Insets cannot fit in one attribute, so they become a child element named by
                    // the key that holds a CInsets element. The getTypeName call registers CInsets
                    // for import even though the element name here is fixed.
                    getTypeName(CInsets::class.java)
                    val cInsetsElement = newElement("CInsets")
                    cInsetsElement.setAttribute("top", value.top.toString())
                    cInsetsElement.setAttribute("left", value.left.toString())
                    cInsetsElement.setAttribute("bottom", value.bottom.toString())
                    cInsetsElement.setAttribute("right", value.right.toString())
                    val optionEl = e.appendElement(newElement(key))
                    optionEl.appendElement(cInsetsElement)
                } else if (value is CColor) {
                    getTypeName(CColor::class.java)
                    val colorEl = newElement("CColor")
                    colorEl.setAttribute("red", value.red.toString())
                    colorEl.setAttribute("green", value.green.toString())
                    colorEl.setAttribute("blue", value.blue.toString())
                    e.appendElement(newElement(key)).appendElement(colorEl)
                } else if (value is CFont) {
                    // Fonts follow the same nested pattern, with name and size attributes.
                    getTypeName(CFont::class.java)
                    val fontEl = newElement("CFont")
                    fontEl.setAttribute("name", value.name.toString())
                    fontEl.setAttribute("size", value.size.toString())
                    e.appendElement(newElement(key)).appendElement(fontEl)
                } else if (value.javaClass.isEnum) {
                    // Enum constants are written through string concatenation, which uses their
                    // toString.
                    setAttributeValue(e, key, "" + value)
                } else {
                    // Values of any other type are logged at debug level and left out of the
                    // element.
                    AppLogger.debug("key[$key] : ${value.javaClass.name}")
                }
            }
        }

        return e
    }

    /**
     * 宣言用のネームスペースが重複しないように属性キーを設定する
     */
    private fun setAttributeValue(element: Element, keyName: String, attributeValue: String) {
        // Keys carrying the declaration prefix, such as p:style when the prefix is p, are stored
        // as style in that namespace rather than as a literal name containing a colon. Other keys
        // get no namespace.
        if (keyName.startsWith("${declarationNamespace.prefix}:")) {
            element.setAttribute(keyName.substringAfter(":"), attributeValue, declarationNamespace)
        } else {
            element.setAttribute(keyName, attributeValue)
        }
    }

    private fun newElement(name: String): Element {
        return Element(name, defaultNamespace)
    }

    private fun Element.addChildren(children: List<CWidget>) {
        for (child in children) {
            addContent(toElement(child))
        }
    }

    private fun Element.addChild(child: CWidget) {
        addContent(toElement(child))
    }

    private fun Element.appendElement(el: Element): Element {
        // The child's namespace is checked through DebugUtil.logAssertionError, and the child is
        // returned so that callers can chain into it.
        DebugUtil.logAssertionError(el.namespace == defaultNamespace)
        this.addContent(el)
        return el
    }
}
