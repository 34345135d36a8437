/*
 * Holds the flag that suppresses the permission dialog, read once from UUConfig with false as
 * default and written back whenever it changes.
 */
package com.telvifen.ui

import com.telvifen.util.UUConfig

object PermissionDialogConfig {
    private var ignorePermissionDialog = UUConfig.get("CRobot.ignorePermissionDialog", false) as Boolean

    fun isIgnorePermissionDialog(): Boolean {
        return ignorePermissionDialog
    }

    fun setIgnorePermissionDialog(value: Boolean) { 
         // An unchanged value leads to no write to UUConfig.
         if(ignorePermissionDialog == value){
             return
         }
         ignorePermissionDialog = value
             
         UUConfig.set("CRobot.ignorePermissionDialog", ignorePermissionDialog)
    }
}
