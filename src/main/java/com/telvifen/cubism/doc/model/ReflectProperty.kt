/*
 * NamedProperty whose active state is fixed at construction from reflectAngle, so isActive reports
 * whether reflection is enabled.
 */
package com.telvifen.cubism.doc.model

class ReflectProperty(
  name: String,
  isTarget: Boolean,
  requiresSamePointSize: Boolean,
  /** リフレクトの有効無効を示す　有効ならtrue */
  val reflectAngle: Boolean
) : NamedProperty(name, isTarget, requiresSamePointSize)
{
  private val active = reflectAngle

  override fun isActive(): Boolean    { return active }
}
