package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension

/*
 * The preferred-size step the Sized and PrefSize Swing components of this package share: a user
 * size of -1 on an axis keeps the size Swing computed ([IUserPreferredSize.resolveSize]).
 */

internal fun IUserPreferredSize.resolvePreferredSize(computed: Dimension?): Dimension = resolveSize(computed)

internal fun IUserPreferredSize.adjustPreferredSize(computed: Dimension?): Dimension = resolveSize(computed)

internal fun IUserPreferredSize.internal_getDimension(computed: Dimension?): Dimension = resolveSize(computed)
