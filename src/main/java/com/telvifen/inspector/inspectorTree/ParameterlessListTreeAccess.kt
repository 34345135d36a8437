/*
 * Lets subclasses supply a folder node's children through getItems, ignoring the selector that
 * getChildren receives.
 */
package com.telvifen.inspector.inspectorTree

abstract class ParameterlessListTreeAccess(owner: ICTreeAccessible, name: String) : ListTreeAccess(owner, name) {
    abstract fun getItems(): List<*>
    
    override fun getChildren(selector: TreeSelector): List<*> {
        return getItems()
    }
}
