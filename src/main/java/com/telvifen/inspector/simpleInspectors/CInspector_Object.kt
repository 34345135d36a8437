package com.telvifen.inspector.simpleInspectors

import app.text.Messages
import com.telvifen.doc.IEditMode
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.ICInspector
import com.telvifen.inspector.InspectorFactory
import com.telvifen.inspector.InspectorStyle
import com.telvifen.inspector.InspectorValue
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.enoughWidth
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.IInspectorUndoable
import com.telvifen.util.DebugUtil
import com.telvifen.util.MathUtil
import com.telvifen.util.reflect.PropertyChangeInfo
import javax.swing.BorderFactory
import javax.swing.JLabel
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaType

/**
 * オブジェクトのインスペクタ: one inspector per property of [type] (made by [InspectorFactory]
 * from the property's type and its @*Def annotation), ordered by the definitions' `order`.
 *
 * An edit in a property's inspector is written to that property of every inspected object, then
 * reported as a change of the objects. Objects that record undo ([IInspectorUndoable]) prepare it
 * before the change; with an edit mode set ([setEditMode]) the change is one undoable edit.
 *
 * @param showHeader whether the name of the property is shown above the inspectors
 * @param maxHierarchyDepth how deep objects inside objects are expanded
 * @param indent the left indent of the inspectors under the header
 */
class CInspector_Object<T>(
    val type: Class<out T>,
    val objDef: ObjectDef? = null,
    val disableInspectorField: Boolean = false,
    val folding: Boolean = false,
    val showHeader: Boolean = true,
    val titledBorder: Boolean = false,
    val maxHierarchyDepth: Int = DEFAULT_DEPTH,
    val targetClassHierarchy: List<Class<*>> = listOf(type),
    val indent: Int = 12
) : CInspectorBase<T>(), EditModeUndoHost {

    init {
        objDef?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    /** [setOnUpdated] as a property. */
    var onUpdated: ((InspectorValue<T>) -> Unit)?
        @JvmName("onUpdatedValue") get() = updatedHandler
        @JvmName("setOnUpdatedValue") set(v) {
            updatedHandler = v
        }

    private var editMode: IEditMode? = null
    private var currentUndo: GroupUndo? = null

    override fun setEditMode(editMode: IEditMode?) {
        this.editMode = editMode
    }

    override fun getCurrentUndo(): GroupUndo? = currentUndo

    /** One inspected property: how to read and write it and its inspector. */
    private class Entry(val property: KProperty1<Any, Any?>, val info: PropertyChangeInfo<Any>, val inspector: ICInspector<Any>) {
        /**
         * A property that can't be set is shown read-only, unless its inspector edits the value
         * in place (objects and actions).
         */
        val readOnly: Boolean = (property !is KMutableProperty1<*, *> || property.setter.visibility != KVisibility.PUBLIC) &&
            inspector !is CInspector_Object<*> && inspector !is CInspector_CInspectableObject<*> && inspector !is CInspector_CAction
    }

    private val entries: List<Entry> by lazy { buildEntries() }

    /** Only the properties whose names it accepts are inspected (all when null); set it before the values. */
    var propertyFilter: ((String) -> Boolean)? = null

    fun setValueArgs(vararg objects: T) = setValueList(objects.toList())

    @Suppress("UNCHECKED_CAST")
    private fun buildEntries(): List<Entry> {
        val fieldOrder = HashMap<String, Int>()
        var c: Class<*>? = type
        var base = 0
        while (c != null && c != Any::class.java) {
            c.declaredFields.forEachIndexed { i, f -> fieldOrder.putIfAbsent(f.name, base + i) }
            base += 1000
            c = c.superclass
        }
        val props = try {
            (type.kotlin.memberProperties as Collection<KProperty1<Any, Any?>>)
        } catch (e: Throwable) {
            e.printStackTrace()
            emptyList()
        }
        val list = ArrayList<Pair<Int, Entry>>()
        for (p in props) {
            if (p.visibility != KVisibility.PUBLIC) continue
            if (propertyFilter?.invoke(p.name) == false) continue
            val annotations = annotationsOf(p)
            if (annotations.any { it is HideInInspector }) continue
            if (debugOnly(annotations) && !DebugUtil.developerMode) continue
            val javaType = try {
                p.returnType.javaType
            } catch (e: Throwable) {
                continue
            }
            val info = PropertyChangeInfo<Any>(p.name, javaType, annotations)
            val inspector = InspectorFactory.createInspector(info, targetClassHierarchy, maxHierarchyDepth) ?: continue
            try {
                p.isAccessible = true
            } catch (e: Throwable) {
                // a property that can't be opened is read as it is
            }
            val entry = Entry(p, info, inspector)
            inspector.setOnBeginEdit { e -> childBeginEdit(entry, e.eventSource) }
            inspector.setOnUpdated { e -> childUpdated(entry, e.values, e.eventSource) }
            list.add(orderOf(annotations, fieldOrder[p.name] ?: Int.MAX_VALUE) to entry)
        }
        return list.sortedWith(compareBy({ it.first }, { fieldOrder[it.second.property.name] ?: Int.MAX_VALUE })).map { it.second }
    }

    private fun annotationsOf(p: KProperty1<*, *>): List<Annotation> {
        val list = ArrayList<Annotation>(p.annotations)
        p.javaField?.annotations?.let { list.addAll(it) }
        p.javaGetter?.annotations?.let { list.addAll(it) }
        return list
    }

    /** The `order` of the @*Def annotation (10000 when it has none). */
    private fun orderOf(annotations: List<Annotation>, fallback: Int): Int {
        for (a in annotations) {
            val m = a.annotationClass.java.methods.firstOrNull { it.name == "order" && it.parameterCount == 0 } ?: continue
            return (m.invoke(a) as? Int) ?: continue
        }
        return DEFAULT_ORDER + fallback.coerceAtMost(DEFAULT_ORDER)
    }

    private fun debugOnly(annotations: List<Annotation>): Boolean = annotations.any { a ->
        a.annotationClass.java.methods.firstOrNull { it.name == "debugOnly" && it.parameterCount == 0 }?.invoke(a) == true
    }

    private fun childBeginEdit(entry: Entry, phase: AdjustmentPhase) {
        val mode = editMode
        if (mode != null && currentUndo == null) {
            currentUndo = mode.beginEdit(Messages.resolveKey(entry.inspector.valueName))
        }
        for (target in values) {
            if (target is IInspectorUndoable) currentUndo?.addEdit(target.prepareUndo(entry.info))
        }
        fireBeginEditEventOfInspectableObject(phase)
    }

    @Suppress("UNCHECKED_CAST")
    private fun childUpdated(entry: Entry, newValues: List<Any?>, phase: AdjustmentPhase) {
        val p = entry.property
        if (p is KMutableProperty1<*, *>) {
            val setter = (p as KMutableProperty1<Any, Any?>)
            values.forEachIndexed { i, target ->
                if (target != null && i < newValues.size) {
                    try {
                        setter.set(target, newValues[i])
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
        fireChangeEventOfInspectableObject(phase)
        if (phase.isEndingOrUpdated() && currentUndo != null) {
            editMode?.endEditDefault()
            currentUndo = null
        }
    }

    override fun showValues(values: List<T>) {
        control
        for (entry in entries) {
            val list = values.map { target -> if (target == null) null else readValue(entry, target) }
            entry.inspector.setValueList(list as List<Any>)
        }
    }

    private fun readValue(entry: Entry, target: Any): Any? = try {
        entry.property.get(target)
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }

    override fun applyState() {
        for (entry in entries) {
            entry.inspector.setEnabled(isEnabled)
            entry.inspector.setEditable(isEditable && !entry.readOnly)
        }
    }

    /** No label beside it: the name is shown as the header above the inspectors. */
    override val mainLabel: CWidget? get() = null

    override fun createControl(): CWidget {
        val box = CVBox()
        val body = CVBox()
        if (showHeader && !hideLabel && valueName.isNotEmpty() && !titledBorder) {
            box.add(CWidget().also { it.setJComponent(JLabel(valueName)) })
            body.setMargin(CInsets(0, indent, 0, 0))
        }
        if (titledBorder) box.jComponent.border = BorderFactory.createTitledBorder(valueName)
        val labelWidth = MathUtil.clamp(
            (entries.maxOfOrNull { it.inspector.mainLabel?.enoughWidth ?: 0 } ?: 0) + 1,
            InspectorStyle.minLabelWidth, InspectorStyle.maxLabelWidth
        )
        for (entry in entries) {
            val label = entry.inspector.mainLabel
            if (label != null && label.prefWidth != 0 && label.enoughWidth <= labelWidth) label.setPrefWidth(labelWidth)
            val editor = entry.inspector.editor
            body.add(CHBox().apply {
                add(editor)
                setHgrow(editor, FillPolicy.ALWAYS)
                setMargin(CInsets(2, 0, 1, 0))
            })
        }
        box.add(body)
        return box
    }

    override val editor: CWidget get() = control

    companion object {
        /** How deep objects inside objects are expanded by default. */
        const val DEFAULT_DEPTH = 3

        private const val DEFAULT_ORDER = 10000
    }
}
