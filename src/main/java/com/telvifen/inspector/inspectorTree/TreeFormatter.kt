/*
 * Turns float and int arrays into comma-separated text rows with a fixed column count, and adds
 * context-menu items that locate a class's file when chosen.
 */
package com.telvifen.inspector.inspectorTree

import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.debug.ClassFileLocator

object TreeFormatter {

    fun formatFloats(floats: FloatArray?, column:Int, format:String="% 7.2f") :List<String> {
        if(floats==null) return listOf()

        var index = 0

        // Only full rows are produced because the row count is size/column: 7 floats with column 3
        // give 2 rows, and the seventh value is left out. A column of 0 throws
        // ArithmeticException. The index keeps counting across rows.
        return (0 ..< floats.size/column).map {
            (0 ..< column).mapNotNull{ _->
                if (index >= floats.size) {
                    null
                } else {
                    val value=floats[index]
                    index+=1
                    format.format(value)
                }
            }.joinToString (" , ")

        }
    }

    fun formatInts(ints: IntArray?, column:Int, format:String="%3d") :List<String>{

        if(ints==null) return listOf()

        var index = 0

        // The same row rule as formatFloats applies, with a slightly different separator.
        return (0 ..< ints.size/column).map {
            (0 ..< column).mapNotNull{ _->
                if (index >= ints.size) {
                    null
                } else {
                    val value=ints[index]
                    index+=1
                    format.format(value)
                }
            }.joinToString (" ,")

        }
    }

    // Adds an item labelled with the given text (or the class name) that locates the class when chosen
    fun addMenuItem(menu:ContextMenu, c:Class<*>, s:String?){
        val s=s?:c.simpleName
        val menuItem = s.toString().let {
            CMenuItem(it)
        }
        menuItem.addOnAction {
            ClassFileLocator.locate(c)
        }
        menu.addMenuItem(menuItem);
    }

}
