package com.telvifen.ui.cx.attribute

import com.telvifen.type.CIcon
import com.telvifen.ui.cx.CXLoader
import com.telvifen.uibuilder.doc.DocumentOptions
import org.apache.logging.log4j.LogManager
import org.jdom.Content
import org.jdom.Element
import org.jdom.ProcessingInstruction
import org.jdom.input.SAXBuilder
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.net.URL
import java.util.ResourceBundle

/**
 * CXレイアウト文書 (an XML description of a widget tree) and the objects built from it.
 *
 * The format:
 * - `<?import a.b.ClassName?>` makes the class usable as an element by its simple name.
 * - An element named after a class makes an instance (no-argument constructor). Its attributes go
 *   to the setters of the same name (`text="..."` calls `setText`), converted by [AttributeParser]:
 *   `"#method"` binds an event handler to the @CX method of the controller, `"%key"` takes the
 *   text from the resource bundle.
 * - `cx:id="name"` puts the instance into the controller's @CX field of that name.
 * - An element whose name starts with a lower-case letter is a property of the enclosing object
 *   (`<center>`, `<children>`, `<menuBar>` ...): the objects inside it go to its setter, all at
 *   once when the setter takes a list, else one by one.
 * - An object directly inside another one is passed to the outer object's `add` method.
 *
 * Every element also gets a [CXNode] (kept with the object's meta data for the UI builder).
 */
class CXDocument(
    val documentLoader: CXLoader,
    private val url: URL,
    private val resourceBundle: ResourceBundle?,
    private val controller: Any?
) {
    /**
     * Set only after the whole tree is built.
     */
    private var rootNode: CXNode? = null

    /** Icons of the document, by path, shared by its `load-icon` elements. */
    private val icons = HashMap<String, CIcon>()

    fun getUrl(): URL = url

    /** リソースファイル相対パス (the path part of the document's URL) */
    fun getPath(): String = url.path

    fun getIcons(): HashMap<String, CIcon> = icons

    /** The object built from the root element by the last [load], null before it. */
    fun getRootObject(): Any? = rootNode?.boundObject

    /**
     * 文書を読み込み、オブジェクトを組み立てる. Each call reads the document again and builds new
     * objects.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> load(): T? {
        // use closes the stream even when parsing fails. A parse error propagates out of load.
        val xml = url.openStream().use { SAXBuilder().build(it) }
        for (content in xml.content) {
            // Only processing instructions at the top level of the document count. They are
            // registered before the root is built, so simple element names resolve.
            if (content is ProcessingInstruction && content.target == "import") {
                val className = content.data.trim()
                AttributeParser.registerClass(className, url.toString())
            }
        }
        val node = build(xml.rootElement, null)
        rootNode = node
        return node.boundObject as T?
    }

    /**
     * Builds the object of a class element (with its attributes and content) and its node.
     */
    private fun build(element: Element, parent: CXNode?): CXNode {
        // Only the id in the cx namespace binds. A plain id attribute goes to a setter like any
        // other.
        val id = element.getAttributeValue("id", CXLoader.cxNamespace)
        val name = element.name
        // A qualified element name registers its class, and the instance is then made by its
        // simple name.
        if (name.contains('.')) AttributeParser.registerClass(name, id ?: "")
        val obj = AttributeParser.createInstance(this, element, name.substringAfterLast('.'), id ?: "")
        // The failure is logged and loading goes on.
        if (obj == null) logger.error("cannot create '$name' [ ${id ?: ""} ] in $url")
        val node = CXNode(documentLoader, element, obj, parent)
        if (obj != null) {
            applyAttributes(obj, element, id ?: name)
            // Set after the attributes, so the controller field gets an object already configured.
            if (id != null && controller != null) ReflectionHelper.setAnnotatedField(controller, obj, id)
        }
        buildContent(element, node) { child ->
            if (obj != null) {
                if (isPropertyElement(child)) {
                    val propertyNode = CXNode(documentLoader, child, null, node)
                    val values = ArrayList<Any>()
                    buildContent(child, propertyNode) { valueElement ->
                        build(valueElement, propertyNode).also { it.boundObject?.let(values::add) }
                    }
                    // Called even when the property element holds no objects, which passes an
                    // empty list to a list setter.
                    setProperty(obj, child.name, values)
                    propertyNode
                } else {
                    // A load-icon element only registers its icon with the document.
                    build(child, node).also { if (child.name != LOAD_ICON) it.boundObject?.let { value -> addChild(obj, value) } }
                }
            } else {
                // The children of an object that could not be created get nodes but no objects, so
                // their cx:ids never reach the controller.
                CXNode(documentLoader, child, null, node)
            }
        }
        return node
    }

    /**
     * Builds the child elements of [element] with [makeChild], keeping the comments and text
     * around them with the nodes.
     */
    private fun buildContent(element: Element, node: CXNode, makeChild: (Element) -> CXNode) {
        val pending = ArrayList<Content>()
        var last: CXNode? = null
        for (content in element.content) {
            if (content is Element) {
                val child = makeChild(content)
                child.addLeadingContent(pending)
                node.children.add(child)
                last = child
            } else {
                pending.add(content as Content)
            }
        }
        if (last != null) last.addTrailingContent(pending) else node.addTrailingContent(pending)
    }

    private fun isPropertyElement(e: Element): Boolean =
        e.name.firstOrNull()?.isLowerCase() == true && e.name != LOAD_ICON

    private fun applyAttributes(obj: Any, element: Element, id: String) {
        for (attr in element.attributes) {
            // jdom's attribute list is untyped.
            attr as org.jdom.Attribute
            // Recorded as written (cx:id too): the UI builder's saver writes a widget's recorded values back.
            DocumentOptions.setOption(obj, attr.qualifiedName, attr.value)
            // cx attributes are recorded for the saver only, never set on the object.
            if (attr.namespace == CXLoader.cxNamespace) continue
            val setter = AttributeParser.findSetter(obj, attr.name)
            // A property with a private setter (`private set`, as LibraryItem's) is set through its field.
            val field = if (setter == null) obj.javaClass.declaredFields.firstOrNull { it.name == attr.name && !Modifier.isFinal(it.modifiers) } else null
            if (field != null) {
                field.isAccessible = true
                // Unlike the setter path below, an error here is not caught and ends the load.
                field.set(obj, AttributeParser.parseAttribute(field.type, localize(attr.value), controller, attr.name, id))
                continue
            }
            if (setter == null) {
                logger.warn("no setter for '${attr.name}' on ${obj.javaClass.simpleName} [ $id ]")
                continue
            }
            val text = localize(attr.value)
            try {
                val value = AttributeParser.parseAttribute(setter.parameterTypes[0], text, controller, attr.name, id)
                // A null is not passed to a primitive parameter, which reflection cannot unbox.
                if (value != null || !setter.parameterTypes[0].isPrimitive) AttributeParser.applySetter(obj, setter, value)
            } catch (e: Exception) {
                logger.warn("cannot set '${attr.name}=${attr.value}' on ${obj.javaClass.simpleName} [ $id ]", e)
            }
        }
    }

    /** `%key` takes the text of the key from the resource bundle, when it has one. */
    private fun localize(value: String): String {
        // Only a leading % counts. Without a bundle or key, the text is kept as written, %
        // included.
        if (!value.startsWith("%")) return value
        val key = value.substring(1)
        val bundle = resourceBundle ?: return value
        return if (bundle.containsKey(key)) bundle.getString(key) else value
    }

    /**
     * Passes [values] to the setter of [property]: the whole list when the setter takes a list,
     * else each value in turn.
     */
    private fun setProperty(obj: Any, property: String, values: List<Any>) {
        val setterName = "set" + property.replaceFirstChar { it.uppercaseChar() }
        val setters = obj.javaClass.methods.filter { it.name == setterName && it.parameterCount == 1 }
        // A list setter, when there is one, wins and gets all values at once.
        val listSetter = setters.firstOrNull { java.util.List::class.java.isAssignableFrom(it.parameterTypes[0]) }
        try {
            if (listSetter != null) {
                listSetter.invoke(obj, values)
                return
            }
            for (value in values) {
                val setter = findFor(setters, value)
                if (setter == null) {
                    logger.warn("no setter '$property' on ${obj.javaClass.simpleName} for ${value.javaClass.simpleName}")
                    continue
                }
                setter.invoke(obj, value)
            }
        } catch (e: Exception) {
            logger.warn("cannot set '$property' on ${obj.javaClass.simpleName}", e)
        }
    }

    /**
     * Passes [child] to the `add` method of [parent] that takes it; an `add(child, index)` gets
     * the index -1 (append).
     */
    private fun addChild(parent: Any, child: Any) {
        val adds = parent.javaClass.methods.filter { it.name == "add" }
        // A one-argument add is preferred over add(child, int).
        val adder = findFor(adds.filter { it.parameterCount == 1 }, child)
        val indexedAdder = findFor(adds.filter { it.parameterCount == 2 && it.parameterTypes[1] == Integer.TYPE }, child)
        try {
            when {
                adder != null -> adder.invoke(parent, child)
                indexedAdder != null -> indexedAdder.invoke(parent, child, -1)
                else -> logger.warn("cannot add ${child.javaClass.simpleName} to ${parent.javaClass.simpleName}")
            }
        } catch (e: Exception) {
            logger.warn("cannot add ${child.javaClass.simpleName} to ${parent.javaClass.simpleName}", e)
        }
    }

    /**
     * getMethods returns methods in no fixed order, so among overloads that all accept the value,
     * the one chosen is not fixed.
     */
    private fun findFor(methods: List<Method>, value: Any): Method? =
        methods.firstOrNull { it.parameterTypes[0].isInstance(value) }

    companion object {
        val logger = LogManager.getLogger()

        private const val LOAD_ICON = "load-icon"
    }
}
