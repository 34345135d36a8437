/*
 * Private singleton function that returns a new, empty CMetaData on each call.
 */
package com.telvifen.ui

import com.telvifen.meta.CMetaData

private object CWidgetMetaDataFactory : () -> CMetaData {
  private fun createMetaData() = CMetaData()

  override fun invoke(): CMetaData = createMetaData()
}
