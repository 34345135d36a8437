/*
 * Declares a check for availability and a way to mark an object as dirty.
 */
package com.telvifen.doc.selection

public interface Dirtyable{
    public fun isAvailable():Boolean ;
    public fun setDirty();
}
