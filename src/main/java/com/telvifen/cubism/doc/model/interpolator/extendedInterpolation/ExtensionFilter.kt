/*
 * A singleton function-typed predicate over extension entries that is true exactly when an entry
 * is not enabled.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

/**
 * 有効でないエントリに対して true を返します。
 */
internal object ExtensionFilter : Function1<CExtendedInterpolationExtension.Entry, Boolean> {
    override fun invoke(entry: CExtendedInterpolationExtension.Entry): Boolean {
        return !entry.enabled
    }
}
