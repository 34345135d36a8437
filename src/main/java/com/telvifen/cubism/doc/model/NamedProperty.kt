/*
 * Base for named properties with a mutable target flag, a same-point-count requirement and an
 * abstract active check.
 */
package com.telvifen.cubism.doc.model

abstract class NamedProperty(val name: String,
                             /** ターゲットかどうか */
                             var isTarget: Boolean,
                             /** 同じ点数を必要とするかどうか */
                             val requiresSamePointSize: Boolean)
{
  /** このプロパティがフラグが立っているか（リフレクトあり、等）を示す */
  abstract fun isActive(): Boolean
}
