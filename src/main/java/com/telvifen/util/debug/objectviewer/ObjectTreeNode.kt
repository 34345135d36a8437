/*
 * Represents one labeled value in an object viewer tree and expands lazily. On the first
 * successful populateChildren call, it adds children from ArrayList elements, array elements or
 * the value's declared fields, read by reflection. Null, String and primitive-named values are
 * leaves. The viewer's flags decide whether static fields, null children and display strings
 * appear.
 */
package com.telvifen.util.debug.objectviewer

import javax.swing.tree.DefaultMutableTreeNode
import jp.lanlanex.util.DebugFlags
import com.telvifen.util.MathUtil
import jp.lanlanex.util.ReflectUtils

class ObjectTreeNode(private var viewer: ObjectViewer,
                          val label: String, value: Any?) : DefaultMutableTreeNode(value) {
    /**
     * Fixed at construction from the initial value; leaves report no allowed children.
     */
    private var leaf: Boolean = value == null || value is String || ReflectUtils.primitiveName(value) != null
    private var loaded: Boolean = false

    override fun getUserObject(): Any? {
        return super.getUserObject()
    }

    override fun getAllowsChildren(): Boolean {
        return !this.leaf
    }

    fun load() {
        this.populateChildren()
    }

    override fun isLeaf(): Boolean {
        return this.leaf
    }

    fun isLoaded(): Boolean {
        return this.loaded
    }

    override fun toString(): String {
        // With isShowHashCode on, the describe text is followed by two spaces and ReflectUtils'
        // display string for the value.
        if (this.viewer.isShowHashCode) {
            val caption = ReflectUtils.toDisplayString(userObject)
            return this.describe() + "  " + caption
        }
        return this.describe()
    }

    companion object NodeFinder {
        /**
         * Loads an unloaded ObjectTreeNode first, then returns the first child whose label equals
         * s. A null s returns null, but only after loading.
         */
        fun findChild(s: String?, node: DefaultMutableTreeNode): ObjectTreeNode? {
            if (node is ObjectTreeNode) {
                if (!node.isLoaded()) node.load()
            }

            val cnt = node.childCount

            if (s == null) return null

            for (i in 0..cnt - 1) {
                val child = node.getChildAt(i)
                val f1 = child as ObjectTreeNode
                if (s == f1.label) return f1
            }

            return null
        }
    }

    fun describe(): String {
        val value = userObject
        val valueClass = value?.javaClass

        if (value == null) {
            return this.label + " : null"
        } else if (ReflectUtils.primitiveName(value) != null) {
            return this.label + " : " + value
        } else if (value is String) {
            return this.label + " : \"" + value + "\""
        } else if (value is List<*>) {
            // For example, a three-item list labeled "items" reads "items : ArrayList  [3]".
            return this.label + " : " + value.javaClass.simpleName + "  [" + value.size + "]"
        } else {
            return this.label + " : " + value.javaClass.simpleName + " / " + value
        }
    }

    fun populateChildren() {
        try {
            // Returns before marking the node loaded, so a later call can still populate it once
            // debugging is enabled.
            if (!DebugFlags.enabled) return

            if (this.loaded) return
            // Set before children are added, so a failure partway leaves a partial child list that
            // is never rebuilt.
            loaded = true

            val value = userObject
            val valueClass = value?.javaClass

            if (value == null || value is String) {

            } else if (value is ArrayList<*>) {
                val cnt = value.size
                // Index labels use width MathUtil.digitCount(cnt). If that returns 2, the format
                // is "[%2d]" and index 3 becomes "[ 3]".
                val format = "[%" + MathUtil.digitCount(cnt) + "d]"
                for (i in 0..cnt - 1) {
                    val child = value[i]
                    val s = String.format(format, i)
                    this.addChild(s, child)
                }

                System.out.printf("array str\t\t\t\t\t@@ObjectViewer.MyTreeNode\n")
            } else if (valueClass!!.isArray) {
                val array: Any = value
                val cnt = java.lang.reflect.Array.getLength(array)
                val format = "[%" + MathUtil.digitCount(cnt) + "d]"
                for (i in 0..cnt - 1) {
                    val child = java.lang.reflect.Array.get(array, i)
                    val s = String.format(format, i)
                    this.addChild(s, child)
                }

                System.out.printf("array str\t\t\t\t\t@@ObjectViewer.MyTreeNode\n")
            } else if (ReflectUtils.primitiveName(value) != null) {

            } else {
                // Lists only the class's own declared fields, not inherited ones, and makes each
                // field accessible before reading it.
                val fields = value.javaClass.declaredFields
                val fieldCnt = fields.size
                for (i in 0..fieldCnt - 1) {
                    val name = fields[i].name

                    if (!this.viewer.isShowStatic && ReflectUtils.isStatic(fields[i])) continue

                    fields[i].isAccessible = true

                    val child = fields[i].get(value)

                    this.addChild(name, child)
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun addChild(label: String, child: Any?) {
        // Null children are added only when the viewer's isShowNullEntry is set.
        if (child != null || this.viewer.isShowNullEntry) {
            this.add(ObjectTreeNode(this.viewer, label, child))
        }
    }

}
