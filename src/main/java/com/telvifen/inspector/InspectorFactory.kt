/*
 * Builds property-inspector widgets from reflected property types, along with the labels and
 * value-copy helpers those inspectors use. createInspector drops properties marked HideInInspector
 * and hands the type to createInspectorForType. That method tries exact type matches first, then
 * enums, then any other class, where cycle and depth guards apply before an image, widget,
 * inspectable-object or generic object inspector is built. The singleton holds the validating
 * flag, and the key object under which CWidget inspectors are stored in an IOption.
 */
package com.telvifen.inspector

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.core.NonCopyable
import com.telvifen.graphics.CImage
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.shader.BlendFunc
import com.telvifen.graphics3d.shader.GShader
import com.telvifen.graphics3d.texture.GTexture
import com.telvifen.graphics3d.type.GMatrix23
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.graphics3d.type.GVector4
import com.telvifen.inspector.simpleInspectors.CInspector_Boolean
import com.telvifen.inspector.simpleInspectors.CInspector_CAction
import com.telvifen.inspector.simpleInspectors.CInspector_CBorder
import com.telvifen.inspector.simpleInspectors.CInspector_CColor
import com.telvifen.inspector.simpleInspectors.CInspector_CInsets
import com.telvifen.inspector.simpleInspectors.CInspector_CInspectableObject
import com.telvifen.inspector.simpleInspectors.CInspector_CWidget
import com.telvifen.inspector.simpleInspectors.CInspector_Double
import com.telvifen.inspector.simpleInspectors.CInspector_Enum
import com.telvifen.inspector.simpleInspectors.CInspector_Float
import com.telvifen.inspector.simpleInspectors.CInspector_FloatArray
import com.telvifen.inspector.simpleInspectors.CInspector_Image
import com.telvifen.inspector.simpleInspectors.CInspector_ImageResource
import com.telvifen.inspector.simpleInspectors.CInspector_Int
import com.telvifen.inspector.simpleInspectors.CInspector_IntArray
import com.telvifen.inspector.simpleInspectors.CInspector_Long
import com.telvifen.inspector.simpleInspectors.CInspector_LongArray
import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.inspector.simpleInspectors.CInspector_String
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CPoint
import com.telvifen.ui.CWidget
import com.telvifen.ui.IOption
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.alignment.VerticalAlignment
import com.telvifen.ui.border.CBorder
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.event.CAction
import com.telvifen.util.DebugUtil
import com.telvifen.util.NameUtils
import com.telvifen.util.log.LogHelper
import com.telvifen.util.reflect.PropertyChangeInfo
import com.telvifen.util.reflect.isSubclass
import com.telvifen.util.FontFactory
import java.lang.reflect.Type
import kotlin.reflect.full.primaryConstructor

/**
 * Inspectorファクトリ
 */
@Suppress("WeakerAccess", "UNCHECKED_CAST")
object InspectorFactory {
    /**
     * IOptionにインスペクタウィジェットのリストを登録する際のキー
     */
    val inspectorWidgetsKey: Any = object {}

    private val supportedTypes = arrayListOf(
            GMatrix44::class.java,
            GTransform::class.java,
            GVector3::class.java,
            GVector2::class.java,
            GVector4::class.java,
            CPoint::class.java,
            BlendFunc::class.java,
            GTexture.FilterMode::class.java,
            GMatrix23::class.java,
            GShader::class.java
    )

    /**
     * IOptionに登録されたCWidgetインスペクタへアップデートイベントを通知
     */
    fun updateWidgets(widget: CWidget) {
        // The widget must implement IOption, since this unchecked cast throws ClassCastException
        // otherwise.
        val option = widget as IOption
        // The safe cast yields null when nothing is stored under the key or the stored value is
        // not a CArrayList, and then nothing is notified; the element type is not checked at
        // runtime.
        val widgets = option.lookup(inspectorWidgetsKey) as? CArrayList<CInspector_CWidget<*>>
        widgets?.forEach {
            // Each registered widget inspector receives its own update event, in list order.
            it.fireUpdateEvent()
        }
    }


    /**
     * A plain mutable flag on the singleton; nothing in this object sets it, so it keeps whatever
     * value callers last assigned.
     */
    var validating = false

    /** [validating] を読む形 */
    val isValidating: Boolean
        /**
         * The JvmName is needed because this property's getter would otherwise share the JVM
         * signature isValidating() with the function below and fail to compile.
         */
        @JvmName("validatingFlag") get() = validating

    /**
     * Returns the same flag as the property above, so either form can be called.
     */
    fun isValidating(): Boolean = validating


    /**
     * インスペクタのラベル生成手順
     *
     * @param inspector インスペクタ
     * @param labelText ラベルのテキスト
     * @param tooltipText ツールチップのテキスト
     * @param placement ラベルの位置
     * @param labelFontSize ラベルのフォントサイズ
     *
     * @return ラベル
     */
    fun createInspectorLabel(inspector: ICInspector<*>, labelText: String /* text */= "", tooltipText: String /* description */= "", placement: LabelPlacement = LabelPlacement.AUTO, labelFontSize: Int = -1): CLabel {
        // When no label is wanted, a blank CLabel with 0×0 preferred size is returned instead of
        // null, so callers always get a widget back.
        if (inspector.hideLabel || placement == LabelPlacement.IN_COMPONENT) {
            return CLabel().apply {
                prefWidth = 0
                prefHeight = 0
            }
        } else {
            val label = CLabel(labelText)
            // An empty description makes the tooltip repeat the label text, so the label always
            // has a tooltip, even an empty one when both strings are "".
            if (tooltipText.isNotEmpty()) {
                label.toolTipText = tooltipText
            } else {
                label.toolTipText = labelText
            }
            label.verticalAlignment = VerticalAlignment.TOP

            when (placement) {
                // AUTO is treated exactly like RIGHT_ALIGN; its margin CInsets(3, 0, 0, 5) differs
                // from LEFT_ALIGN's only in the last value.
                LabelPlacement.AUTO, LabelPlacement.RIGHT_ALIGN ->{
                    label.horizontalAlignment = HorizontalAlignment.TRAILING
                    label.margin = CInsets(3, 0, 0, 5)
                }
                LabelPlacement.LEFT_ALIGN -> {
                    label.horizontalAlignment = HorizontalAlignment.LEFT
                    label.margin = CInsets(3, 0, 0, 0)

                }
                // IN_COMPONENT has already returned above, so this empty branch never runs here.
                LabelPlacement.IN_COMPONENT -> {}
            }
            // -1 is the sentinel for keeping the default font; any other value, including 0, is
            // passed to FontFactory.dialogFont.
            if (labelFontSize != -1) {
                label.font = FontFactory.dialogFont(labelFontSize)
            }
            return label
        }
    }

    /**
     * ボーダー付きのラベルを生成
     */
    fun createBorderedLabel(inspector: ICInspector<*>, labelText: String): CWidget {
        // Unlike createInspectorLabel, this sets no tooltip or font and ignores hideLabel; it only
        // adds a CEmptyBorder(4, 0) and top alignment.
        val label = CLabel(labelText)
        label.verticalAlignment = VerticalAlignment.TOP
        label.border = CEmptyBorder(4, 0) as CBorder
        return label as CWidget
    }

    /**
     * Returns a new list of the same size and order, each element passed through copyValue; an
     * empty list yields a new empty list.
     */
    fun <T> deepCopyList(list:List<T>, cp: CopyParam):MutableList<T> {
        return list.map {
            copyValue(it, cp)
        }.toMutableList()
    }

    /**
     * A null list gives null; otherwise every element goes through deepCopyValue into a new
     * mutable list.
     */
    fun <T> deepCopyNullableList(nullValue: T,list:MutableList<T>?, cp: CopyParam):MutableList<T>? {
        return list?.map {
            deepCopyValue(it, nullValue, cp)
        }?.toMutableList()
    }

    /**
     * Nulls, boxed primitives and Strings are returned as-is because they are immutable, ICopyable
     * values are deep-copied with cp, and anything else is logged and shared. Unlike copyValue,
     * there is no NonCopyable check, so a value that is both NonCopyable and ICopyable is
     * deep-copied here.
     */
    fun <T> deepCopyValue(value: T, nullValue: T, cp: CopyParam): T {
        val result:Any? =
            when (value) {
                null -> value
                is Int,
                is Long,
                is Short,
                is Byte,
                is Char,
                is Float,
                is Double,
                is Boolean,
                is String
                -> value
                is ICopyable -> {
                    (value as? ICopyable)?.deepCopy(cp)
                }
                else -> {
                    if (value != null) {
                        // Reaching this branch means the value is neither an immutable basic type
                        // nor ICopyable, so the same instance is returned and shared between
                        // source and copy.
                        LogHelper.log("${value.javaClass.toString()} is not premitive and ICopyable")
                    }
                    value
                }
            }
        // This unchecked cast assumes deepCopy returns an object of the same type T as the source.
        return result as T
    }

    /**
     * NonCopyable is tested before ICopyable, so such values keep their identity, and unknown
     * types are returned by reference without any log message.
     */
    fun <T> copyValue(value: T, cp: CopyParam): T {
        return when (value) {
            null -> value
            is Int,
            is Long,
            is Short,
            is Byte,
            is Char,
            is Float,
            is Double,
            is Boolean,
            is String
            -> value
            is NonCopyable -> value
            is ICopyable -> (value as ICopyable).deepCopy(cp) as T
            else -> {
                // Types that are neither immutable basics nor copyable are shared rather than
                // copied.
                value
            }
        }
    }




    /**
     * For each recognized definition annotation, asserts that its targetClassForValidate matches
     * the property's reflected type. For example, an IntDef whose target is Int::class gives
     * Int::class.java, the primitive int class, which matches an int property. CWidgetDef checks
     * for a CWidget subclass instead, and annotations of any other type are ignored.
     */
    fun validateAnnotations(type: Type,annotations:List<Annotation>,property:PropertyChangeInfo<*>) {
        for (annotation in annotations) {
            when (annotation) {
                is IntArrayDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not IntArrayDef ")

                is LongArrayDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not LongArrayDef ")

                is IntDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not IntDef ")

                is LongDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not LongDef ")

                is ShortDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not ShortDef ")

                is CharDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not CharDef ")

                is ByteDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not ByteDef ")

                is BooleanDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not BooleanDef ")

                is DoubleDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not DoubleDef ")

                is FloatArrayDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not FloatArrayDef ")

                is FloatDef ->
                    DebugUtil.assertTrueWithMessage({
                        annotation.targetClassForValidate.java == type
                    }, "Annotation of [$property] is Invalid. : not FloatDef ")

                is StringDef ->
                    DebugUtil.assertTrueWithMessage({
                        // For StringDef, the failure message lists the annotation, its target
                        // class and the actual type instead of the property.
                        annotation.targetClassForValidate.java == type
                    }, "$annotation /// ${annotation.targetClassForValidate} /// $type")

                is CWidgetDef ->
                    DebugUtil.assertTrueWithMessage({ isSubclass(type as Class<*>, CWidget::class.java) },
                            "$annotation /// ${annotation.targetClassForValidate} /// $type")

                is ObjectDef ->
                    DebugUtil.assertTrueWithMessage({
                        // ObjectDef only asserts that the type is not one of those listed in
                        // isSimpleType.
                        isSimpleType(type) == false
                    }, "Annotation of [$property] is Invalid. : not ObjectDef ")

            }
        }
    }

    /**
     * プリミティブ型か否か判定
     */
    private fun isSimpleType(type: Type): Boolean {
        // Compares by identity against the primitive class objects for int, long, short, char,
        // byte, boolean and double, plus String; boxed classes such as java.lang.Integer do not
        // match.
        return type === Integer.TYPE || type === java.lang.Long.TYPE || type === java.lang.Short.TYPE || type === Character.TYPE || type === java.lang.Byte.TYPE || type === java.lang.Boolean.TYPE || type === java.lang.Double.TYPE || type === String::class.java
    }

    /**
     * プロパティに対応するInspectorを生成
     */
    fun createInspector(property: PropertyChangeInfo<Any>, targetHierarchy: List<Class<*>> /* targetClassHierarchy */, maxHierarchyDepth: Int/* CInspector_Objectの最大が何重にネストして生成されるか */): ICInspector<Any>? {
        val type = property.type
        val annotations = property.annotations

        // Annotation checks run only in developer mode, so mismatches go unreported otherwise.
        if (DebugUtil.developerMode) {
            validateAnnotations(type, annotations, property)
        }

        // InspectorField表示判定
        annotations.forEach {
            // The return inside the inlined forEach exits createInspector itself, so a
            // HideInInspector anywhere in the list yields null before any inspector is built.
            when (it) {
                is HideInInspector -> return null
            }
        }

        // A null from createInspectorForType (unsupported type, cycle or depth limit) is passed
        // straight through to the caller.
        val inspector = createInspectorForType(type, annotations, targetHierarchy, maxHierarchyDepth)
                ?: return null

        // Only an empty valueName is replaced; the property name is turned into words by
        // NameUtils.toWords, while a name set from a definition is kept.
        if (inspector.valueName == "") {
            inspector.valueName = NameUtils.toWords(property.name)
        }
        return inspector as ICInspector<Any>
    }


    /**
     * Checks run in a fixed order and the first match wins. Exact type equality comes first, then
     * enums, then general classes; this way a subclass of CBorder, CInsets, CColor, CAction or
     * CImageResource skips its dedicated inspector and reaches the general class branch.
     */
    fun createInspectorForType(type: Type, annotations: List<Annotation> = emptyList() /* field annotations */, targetClassHierarchy: List<Class<*>> = emptyList(), maxHierarchyDepth: Int, disableInspectorField: Boolean = false /*  プロパティ以下に展開するCInsperctor_Objectで対応する場合などに回避するためのフラグ */): ICInspector<*>? {

        // The first StringDef, or null when there is none, configures the String inspector.
        if (type == String::class.java) {
            return CInspector_String(annotations.firstOrNull { it is StringDef } as StringDef?)
        }

        // For primitive int, an IntDef can name its own inspector class, which is built by
        // reflectively calling its primary constructor with the IntDef. If there is no primary
        // constructor, or the call returns null, CInspector_Int is used instead.
        if (type == Int::class.javaPrimitiveType) {
            val intDef = annotations.firstOrNull { it is IntDef } as IntDef?
            intDef?.let {
                val kclass = it.inspector
                kclass.primaryConstructor?.let {
                    // KFunction.call throws if that constructor's parameters do not accept a
                    // single IntDef argument.
                    val insp = it.call(intDef) as ICInspector<*>?
                    insp?.let {
                        return insp
                    }
                }
            }
            return CInspector_Int()
        }

        // IntArray::class.java is int[], so only primitive int arrays match, not arrays of boxed
        // Integer.
        if (type == IntArray::class.java) {
            val intArrayDef = annotations.firstOrNull { it is IntArrayDef } as IntArrayDef?
            return CInspector_IntArray(intArrayDef)
        }

        // Primitive long always gets a CInspector_Long built with no argument.
        if (type == Long::class.javaPrimitiveType) {
            val longDef = annotations.firstOrNull { it is LongDef } as LongDef?
            return CInspector_Long()
        }

        if (type == LongArray::class.java) {
            val longArrayDef = annotations.firstOrNull { it is LongArrayDef } as LongArrayDef?
            return CInspector_LongArray(longArrayDef)
        }

        // Primitive float and double each get their own inspector, configured by the first
        // matching definition annotation or none.
        if (type == Float::class.javaPrimitiveType) {
            val floatDef = annotations.firstOrNull { it is FloatDef } as FloatDef?
            return CInspector_Float(floatDef)
        }

        if (type == Double::class.javaPrimitiveType) {
            val doubledef = annotations.firstOrNull { it is DoubleDef } as DoubleDef?
            return CInspector_Double(doubledef)
        }
        if (type == Boolean::class.javaPrimitiveType) {
            val booleanDef = annotations.firstOrNull { it is BooleanDef } as BooleanDef?
            return CInspector_Boolean(booleanDef)
        }
        if (type == FloatArray::class.java) {
            val floatArrayDef = annotations.firstOrNull { it is FloatArrayDef } as FloatArrayDef?
            return CInspector_FloatArray(floatArrayDef)
        }
        // Only the exact CBorder class matches here, each configured by an optional ObjectDef, and
        // the same applies to CInsets, CColor, CAction and CImageResource below.
        if (type == CBorder::class.java) {
            val objDef = annotations.firstOrNull { it is ObjectDef } as ObjectDef?
            return CInspector_CBorder(objDef)
        }

        if (type == CInsets::class.java) {
            val objDef = annotations.firstOrNull { it is ObjectDef } as ObjectDef?
            return CInspector_CInsets(objDef)
        }

        if (type == CColor::class.java) {
            val objDef = annotations.firstOrNull { it is ObjectDef } as ObjectDef?
            return CInspector_CColor(objDef)
        }

        if (type == CAction::class.java) {
            val objDef = annotations.firstOrNull { it is ObjectDef } as ObjectDef?
            return CInspector_CAction(objDef)
        }

        if (type == CImageResource::class.java) {
            val objDef = annotations.firstOrNull { it is ObjectDef } as ObjectDef?
            return CInspector_ImageResource(objDef)
        }

        // Enumの場合は自動対応
        if (type is Class<*> && (type as Class<*>).isEnum) {
            // Any enum class is handled here, before the cycle and depth guards, so enum
            // properties get an inspector at any nesting level.
            val arg = type as Class<out Enum<*>>
            val enumDef = annotations.firstOrNull { it is EnumDef } as EnumDef?
            return CInspector_Enum(arg, enumDef)
        }

        if (type is Class<*>) {
            // Guards against reference cycles: if A holds a B and B holds an A, expanding A then B
            // gives the chain [A, B], and the nested A is found in it, so null is returned.
            if (targetClassHierarchy.contains(type)) {
                // ループ参照を防ぐ
                return null
            }

            // 最大の展開数を超過したら強制的に中断
            if (targetClassHierarchy.size >= maxHierarchyDepth) {
                // With maxHierarchyDepth 2 and chain [A, B], size 2 >= 2 returns null. Because
                // this comes before the image and widget checks, those are also suppressed at the
                // limit.
                return null
            }

            // 画像のInspector
            if (isSubclass(type, CImage::class.java)) {
                // CImage and all its subclasses get the image inspector, with an optional
                // ObjectDef.
                val objDef = annotations.firstOrNull { it is ObjectDef } as ObjectDef?
                return CInspector_Image(objDef)
            }

            // Widgetの場合
            if (isSubclass(type, CWidget::class.java)) {
                // A CWidget subclass gets a widget inspector only when it carries CWidgetDef;
                // otherwise it falls through to the generic object inspector.
                val widgetDef = annotations.firstOrNull { it is CWidgetDef } as CWidgetDef?
                widgetDef?.let {
                    return CInspector_CWidget<CWidget?>(it)
                }
            }

            // As with widgets, the inspectable-object inspector needs CInspectableObjectDef;
            // without it, the generic object path is used.
            if (isSubclass(type, AInspectableObject::class.java)) {
                val inspectableObjectDef = annotations.firstOrNull { it is CInspectableObjectDef } as CInspectableObjectDef?
                inspectableObjectDef?.let {
                    return CInspector_CInspectableObject<AInspectableObject?>(it)
                }
            }

            try {
                // A new list with this type appended is passed down, so the nested object
                // inspector's children can apply the cycle and depth guards against the full
                // chain.
                val hierarchy = targetClassHierarchy + type

                val objDef = annotations.firstOrNull { it is ObjectDef } as ObjectDef?
                return CInspector_Object(
                        type,
                        objDef,
                        disableInspectorField = disableInspectorField,
                        targetClassHierarchy = hierarchy)
            } catch (e: Throwable) {
                // Any failure while building the object inspector is printed and then ends in the
                // unsupported-type path below, which returns null.
                e.printStackTrace()
            }
        }

        // Unsupported types are logged only in local debug mode; the caller always gets null
        // either way.
        if (DebugUtil.localDebugMode) {
            LogHelper.log("${Messages.localize("未対応のインスペクタ : ")}${type} /  propertyType is Class<*>  = ${type is Class<*>}")
        }
        return null
    }


    /**
     * @param inspector インスペクタ
     * @param def インスペクタ定義
     */
    fun applyDefinition(inspector: ICInspector<*>, def: ObjectDef?) {
        // A null definition leaves the inspector untouched. The "__NOT_INITIALIZED__" sentinel
        // marks a name or description as unset, so only real values are resolved through
        // Messages.resolveKey.
        def?.let {
            if (it.name != "__NOT_INITIALIZED__") {
                inspector.valueName = Messages.resolveKey(it.name)
            }
            if (it.description != "__NOT_INITIALIZED__") {
                inspector.description = Messages.resolveKey(it.description)
            }

            // hideLabel is copied from every non-null definition, so a definition with hideLabel
            // false overrides any earlier true.
            inspector.hideLabel = it.hideLabel
        }
    }

}
