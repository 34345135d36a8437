/*
 * Converts attribute strings into typed values and creates component instances from registered
 * class names. registerClass fills two caches, one keyed by full name and one by short name, which
 * findClass and createInstance then read, so a class must be registered before its short name can
 * be instantiated. parseAttribute tries the converter table built in init first, then builds
 * listeners bound to an @CX method on the component, and finally falls back to a static
 * valueOf(String). findSetter and applySetter locate and call a one-argument set method for an
 * attribute name. All caches live on this singleton and are shared by every caller.
 */
package com.telvifen.ui.cx.attribute

import com.telvifen.type.CColor
import com.telvifen.type.CIcon_CXMLLoadable
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.binding.ReflectiveActionListener
import com.telvifen.ui.binding.ReflectiveListener
import com.telvifen.util.reflect.isSubclass
import java.lang.reflect.Method
import jp.lanlanex.lang.parse.ArrayParser
import kotlin.Function
import org.apache.logging.log4j.LogManager
import org.jdom.Element

/**
 * 属性文字列の型変換と、コンポーネントの生成を担う。
 */
object AttributeParser
{
    /** 簡略名キャッシュ（パッケージ除去済み） */
    private val simpleNames = HashMap<String, String>()

    /** 簡略名から登録済みクラスへのキャッシュ */
    private val classesByName = HashMap<String, Class<*>?>()

    /** 型変換マップ */
    private val converters = HashMap<Class<*>, (String) -> Any?>()

    private val logger = LogManager.getLogger()

    init
    {
        // プリミティブ型の変換マップ
        converters[java.lang.String::class.java] = { it }
        // Integer.TYPE is the primitive int class, so only int parameters match here, while a
        // boxed Integer parameter reaches the valueOf fallback instead.
        converters[Integer.TYPE] = { parseIntValue(it) }
        // toBoolean yields true only for "true" in any letter case, and every other text becomes
        // false.
        converters[java.lang.Boolean.TYPE] = { it.toBoolean() }
        converters[java.lang.Float.TYPE] = { it.toFloat() }
        converters[java.lang.Double.TYPE] = { it.toDouble() }
        converters[java.lang.Long.TYPE] = { it.toLong() }
        converters[java.lang.Short.TYPE] = { it.toShort() }
        converters[java.lang.Byte.TYPE] = { it.toByte() }

        // 特殊型
        converters[CColor::class.java] = { CColor.parse(it) }
        converters[DoubleArray::class.java] = { ArrayParser.parseDoubleArray(it) }
        // Only the boxed Character key is registered, and it takes the first character, so "abc"
        // becomes 'a'.
        converters[Character::class.java] = { it[0] }

        // Object / Any
        converters[Object::class.java] = { it }
        // Both keys resolve to java.lang.Object, so an Object-typed parameter receives the raw
        // string.
        converters[Any::class.java] = { it }
    }

    // =========================================================================
    // クラス管理
    // =========================================================================

    /** 名前からクラスを登録する。 */
    fun registerClass(propertyName: String, childName: String)
    {
        // A name that is already registered is never looked up again, even if its class failed to
        // load.
        if (simpleNames[propertyName] != null) return

        // "a.b.Button" becomes "Button", and a name without a dot stays whole, so a later class
        // with the same short name replaces the earlier entry.
        val simpleName = propertyName.substringAfterLast('.')
        simpleNames[propertyName] = simpleName

        val clazz: Class<*>? = try
        {
            Class.forName(propertyName)
        }
        catch (e: java.lang.ClassNotFoundException)
        {
            logger.error("class not found : '$propertyName' " +
                "[ $childName ]")
            // The failed lookup is cached as null, so findClass treats it the same as an
            // unregistered name.
            null
        }
        classesByName[simpleName] = clazz
    }

    /** キャッシュから Class を取得する。 */
    fun findClass(name: String): Class<*>? = classesByName[name]

    /**
     * クラス名からインスタンスを生成する。
     * "load-icon" タグの場合はドキュメントのアイコンリストを渡す。
     */
    fun createInstance(document: CXDocument, dom: Element, name: String, parentId: String): Any?
    {
        // "load-icon" is checked before the class lookup, so it needs no registration.
        if (name == "load-icon") return CIcon_CXMLLoadable(document.getIcons())
        val clazz = findClass(name) ?: return null
        // The class needs an accessible no-argument constructor, and any exception the constructor
        // throws reaches the caller.
        return clazz.newInstance()
    }

    // =========================================================================
    // 属性パース
    // =========================================================================

    /**
     * 属性文字列を型 paramType に応じて変換する。
     *
     * EventListener / ActionListener の生成もここで行う。
     * 変換できなければ null を返す。
     */
    fun parseAttribute(
        paramType: Class<*>,
        valueStr: String,
        component: Any?,
        attrName: String,
        id: String): Any?
    {
        // An empty value returns null before any converter runs, so even a String parameter
        // receives null.
        if (valueStr == "") return null

        // Object Ref (%$...) は未対応
        if (valueStr.startsWith('$'))
        {
            // This check runs before the converters, so a String parameter can never receive text
            // that starts with '$'.
            logger.error("%$ attr(Object Ref) not supported " +
                "/$attrName $valueStr  [ $id ]")
            return null
        }

        // 型変換マップ
        val converter = converters[paramType]
        // The lookup matches the exact class only, so a subclass of a registered key falls through
        // to the cases below.
        if (converter != null) return converter(valueStr)

        // リスナー生成、それ以外は valueOf() による変換
        return when
        {
            paramType == java.awt.event.ActionListener::class.java ->
            {
                createActionListener(valueStr, component, attrName)
            }
            paramType == com.telvifen.ui.event.ActionHandler::class.java ->
            {
                createEventListener(valueStr, component, attrName)
            }
            paramType.isSubclass(Function::class.java) ->
            {
                null   // 関数型は変換しない
            }
            else ->
            {
                // valueOf() による列挙型変換
                val m = findValueOfMethod(paramType, "$attrName ($valueStr)", id)
                // The return-type check rejects an inherited valueOf of another type. An enum
                // value "LEFT" yields Align.valueOf("LEFT"), and for a boxed Integer, "5" yields
                // Integer.valueOf("5").
                if (m != null && m.returnType == paramType)
                {
                    m.invoke(null, valueStr)
                }
                else null
            }
        }
    }

    /**
     * paramType の valueOf(String) メソッドを取得する。
     */
    private fun findValueOfMethod(paramType: Class<*>, target: String, id: String): Method?
    {
        return try
        {
            // getMethod sees only public methods, including inherited static ones.
            paramType.getMethod("valueOf", java.lang.String::class.java)
        }
        catch (e: Exception)
        {
            logger.warn("maybe not enum / valueOf() not found : ${paramType.simpleName}.valueOf( String ) / paramType : $paramType ( $target )  [ $id ]")
            null
        }
    }

    /** "int" 属性値を Int に変換する（"0" / "0.0" 両形式に対応）。 */
    private fun parseIntValue(valueStr: String): Int = try
    {
        valueStr.toInt()
    }
    catch (e: java.lang.NumberFormatException)
    {
        // Decimal text is truncated toward zero, so "3.7" gives 3 and "-2.9" gives -2. Non-numeric
        // text still throws here.
        valueStr.toDouble().toInt()
    }

    // =========================================================================
    // リスナー登録
    // =========================================================================

    /**
     * ActionListener を生成する。
     * 属性値が `#methodName` 形式のとき、同名の @CX メソッドに対応する
     * ReflectiveActionListener を返す。
     */
    fun createActionListener(valueStr: String, component: Any?, attrName: String): java.awt.event.ActionListener?
    {
        if (component == null) return null
        // Without a leading '#' the listener is null, and "#onSave" looks up a method named
        // "onSave".
        if (!valueStr.startsWith("#")) return null
        val methodName = valueStr.substring(1)
        val method = findAnnotatedMethod(component.javaClass, methodName) ?: return null
        // If create returns a different type, this cast throws ClassCastException.
        return ReflectiveActionListener.create(component, method) as java.awt.event.ActionListener
    }

    /**
     * ActionHandler を生成する。
     * 属性値が `#methodName` 形式のとき、同名の @CX メソッドに対応する
     * ReflectiveListener を返す。
     */
    fun createEventListener(valueStr: String, component: Any?, attrName: String): com.telvifen.ui.event.ActionHandler?
    {
        if (component == null) return null
        if (!valueStr.startsWith("#")) return null
        val methodName = valueStr.substring(1)
        val method = findAnnotatedMethod(component.javaClass, methodName) ?: return null
        return ReflectiveListener.create(component, method) as com.telvifen.ui.event.ActionHandler
    }

    /** class から @CX 付きメソッドを名前で検索する。 */
    private fun findAnnotatedMethod(clazz: Class<*>, name: String): Method?
    {
        // declaredMethods covers only the component's own class, not its superclasses, and among
        // overloads with the same name the first one listed wins.
        for (m in clazz.declaredMethods)
        {
            if (m.name == name && m.isAnnotationPresent(CX::class.java))
            {
                return m
            }
        }
        return null
    }

    // =========================================================================
    // リフレクション（Setter）
    // =========================================================================

    /**
     * コンポーネントの Setter を取得する。
     * ("text" → setText, "iconName" → setIconName)
     */
    fun findSetter(component: Any, fieldName: String): Method?
    {
        // "iconName" becomes "setIconName". The parameter type is not checked, so an overload that
        // takes one argument of another type can be picked, and invoke then throws on a mismatched
        // value.
        val methodName = "set${fieldName.capitalize()}"
        return component.javaClass.methods.find { method ->
            method.name == methodName && method.parameterCount == 1
        }
    }

    /** Setter を実行する。 */
    fun applySetter(component: Any, setter: Method?, value: Any?)
    {
        // A null setter is silently skipped.
        setter?.invoke(component, value)
    }
}
