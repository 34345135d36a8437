/*
 * Holds the application name and version shown in the main window title.
 */
package com.telvifen.uibuilder

class AppInfo {
  companion object {
    val appName ="UI Builder App"
    val version = "0.1.00"
  }
}
