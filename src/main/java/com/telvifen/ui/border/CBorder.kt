/*
 * Base wrapper that holds a Swing Border in jBorder so borders can take part in the program's copy
 * mechanism. wrapBorder picks a subclass from the Swing border's runtime type and falls back to
 * CUnknownBorder. copyBorder builds a new Swing border from the fields of known types, recursing
 * into titled and compound borders, and returns any other type as the same instance. reinit uses
 * copyBorder so a copied CBorder gets its own Swing border where the type is known. Until a
 * constructor sets it, jBorder holds the shared DUMMY_BORDER placeholder.
 */
package com.telvifen.ui.border

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.inspector.HideInInspector
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.LogHelper

import java.awt.Insets

import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.EtchedBorder
import javax.swing.border.LineBorder
import javax.swing.border.TitledBorder

abstract class CBorder : ICopyable {
	@HideInInspector
	var jBorder: Border = DUMMY_BORDER

	constructor(border: Border) {
		jBorder = border
	}

	constructor()

	override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
		// A copyable that is not a CBorder is ignored and jBorder stays as it was.
		if (copyable !is CBorder) return
		// copyBorder gives null only for null input; in that case the placeholder is used.
		var border: Border? = copyBorder(copyable.jBorder)
		if (border == null) {
			border = DUMMY_BORDER
		}
		jBorder = border
	}

	/**
	 * Delegates to ICopyableDefaults.reflectCopy and casts back, so a result of any other type
	 * throws ClassCastException.
	 */
	override fun deepCopy(copyParam: CopyParam): CBorder {
		return ICopyable.ICopyableDefaults.reflectCopy(this, copyParam) as CBorder
	}

	companion object {
		/**
		 * One shared instance; every CBorder left unset and every createDefaultJBorder call hold
		 * this same object.
		 */
		val DUMMY_BORDER: Border = TitledBorder("DummyBorder@InCBorder")

		/**
		 * The is checks also match subclasses, so any EmptyBorder subclass is wrapped as
		 * CEmptyBorder.
		 */
		fun wrapBorder(border: Border?): CBorder? {
			val b = border
			return when {
				b == null -> null
				b is EmptyBorder -> CEmptyBorder(b)
				b is LineBorder -> CLineBorder(b)
				b is TitledBorder -> CTitledBorder(b)
				b is CompoundBorder -> CCompoundBorder(b)
				else -> {
					// Outside developer mode unknown borders are wrapped silently; the XP image
					// border class is never logged.
					if (DebugUtil.developerMode &&
						b.javaClass.name != "com.sun.java.swing.plaf.windows.XPStyle\$XPImageBorder"
					) {
						LogHelper.log("UnknownBorder : b ( ${b.javaClass.name} ) ")
					}
					CUnknownBorder(b)
				}
			}
		}

		fun copyBorder(border: Border?): Border? {
			if (border == null) return null
			val b = border
			return when {
				b is EmptyBorder -> {
					// The Insets are cloned so the new EmptyBorder does not share an Insets object
					// with the source.
					val insets = b.borderInsets.clone() as Insets
					DebugUtil.assertTrue { insets != null }
					EmptyBorder(insets)
				}
				b is LineBorder -> LineBorder(b.lineColor, b.thickness, b.roundedCorners)
				// Only the inner border, title, justification and position are passed on; the
				// inner border is copied recursively, so nested compounds are rebuilt to full
				// depth.
				b is TitledBorder -> TitledBorder(
					copyBorder(b.border),
					b.title,
					b.titleJustification,
					b.titlePosition
				)
				b is CompoundBorder -> CompoundBorder(
					copyBorder(b.outsideBorder),
					copyBorder(b.insideBorder)
				)
				// EtchedBorder has no wrapper in wrapBorder, yet it is still rebuilt here from its
				// etch type and colors.
				b is EtchedBorder -> EtchedBorder(b.etchType, b.highlightColor, b.shadowColor)
				else -> {
					if (DebugUtil.developerMode) {
						logUnsupportedBorder(b)
					}
					// Unhandled types come back as the same instance, so source and copy share
					// that border.
					b
				}
			}
		}

		/** Swing のボーダーを CBorder で包む (null は null) */
		fun fromJBorder(border: Border?): CBorder? = wrapBorder(border)

		/** Swing のボーダーを CBorder で包む */
		fun of(border: Border): CBorder = wrapBorder(border)!!

		/** 中身の決まっていない CBorder が持つ既定のボーダー */
		fun createDefaultJBorder(): Border = DUMMY_BORDER

		// Windows XP style image borders are skipped; any other border type gets a hint on how to handle it.
		private fun logUnsupportedBorder(border: Border) {
			if (border.javaClass.name == "com.sun.java.swing.plaf.windows.XPStyle\$XPImageBorder") return
			// Each $ in the class name is escaped so the suggested string literal can be pasted
			// into Kotlin source as is.
			LogHelper.log(
				Messages.identity("ボーダーのコピーに失敗しました。警告を抑制するには when 節に以下の文を追加して下さい : $border , \n") +
						"is ${border.javaClass.name} -> { b } \n\n" +
						Messages.identity("または\n\n") +
						"\"${border.javaClass.name.replace("$", "\\$")}\" -> {} "
			)
		}
	}
}
