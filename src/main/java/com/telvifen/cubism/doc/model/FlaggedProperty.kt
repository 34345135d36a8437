/*
 * NamedProperty whose isActive always reports false, since its private flag is never set.
 */
package com.telvifen.cubism.doc.model

class FlaggedProperty(
  name: String,
  isTarget : Boolean,
  requiresSamePointSize: Boolean
) : NamedProperty(name, isTarget, requiresSamePointSize)
{
  private var active = false

  override fun isActive(): Boolean    { return active }
}
