/*
 * Keeps a list of inspectors and lays out their editors in a vertical box, one horizontal row per
 * inspector. Adding or clearing inspectors only marks the panel dirty; the layout is rebuilt by
 * refresh, which end, inspectValues and auto-reload call. The usual order is begin, then
 * addInspector for each item, then end. Labels get one shared width, clamped to the range held in
 * InspectorStyle.
 */
package com.telvifen.inspector

import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CLabel
import com.telvifen.util.AutoReloader
import com.telvifen.util.DebugUtil
import com.telvifen.util.MathUtil
import com.telvifen.util.UiThreads
import com.telvifen.util.reflect.CallerFinder

/**
 * ICInspectorを搭載する動的リスト。
 */
open class InspectorPanel @JvmOverloads constructor(spacing: Int = 0) {
	companion object {
	}

	//----------------------------------------------------------------------
	//region 状態
	//----------------------------------------------------------------------

	/** インスペクタリスト */
	val inspectors = ArrayList<ICInspector<*>>()

	/** 再描画を指示済みか */
	private var dirty = false

	/** 要素の間隔 */
	private var spacing = 0

	/** コンテナ */
	private val container = CVBox()

	/** コンテナに枠線を付けるかどうか。 */
	var bordered = false
		/**
		 * These JVM names avoid signature clashes with the explicit setBordered function and the
		 * isBordered accessors.
		 */
		@JvmName("borderedValue") get
		@JvmName("setBorderedValue") set

	/** [bordered] under the other name callers use. */
	var isBordered: Boolean
		get() = bordered
		@JvmName("setIsBorderedValue") set(v) {
			bordered = v
		}

	fun setBordered(v: Boolean) {
		bordered = v
	}

	//endregion

	//----------------------------------------------------------------------
	//region 初期化
	//----------------------------------------------------------------------

	init {
		// init() runs before the spacing argument is stored, but spacing is only read during a
		// rebuild.
		init()

		//! 自動リロード時に再構築
		AutoReloader.instance.addAutoReloadObject2(this) {
			// Rebuilds the layout from the current inspector list on each auto-reload.
			refresh()
		}

		// The constructor parameter shadows the field, so this. is needed to store it.
		this.spacing = spacing
	}

	//endregion

	//----------------------------------------------------------------------
	//region 構築
	//----------------------------------------------------------------------

	/**
	 * 初期化処理。
	 */
	fun init() {
	}

	/**
	 * インスペクタリストを破棄します。
	 */
	fun clearInspectors() {
		inspectors.clear()
		markDirty()
	}

	/** Starts filling the panel anew: the inspectors are cleared (see [end]). */
	fun begin() {
		clearInspectors()
	}

	/** The inspectors are in: builds the panel. */
	fun end() {
		refresh()
	}

	/**
	 * インスペクタを追加します。
	 */
	fun addInspector(inspector: ICInspector<*>) {
		this.inspectors.add(inspector)
		markDirty()
	}

	/**
	 * インスペクタを追加します。
	 */
	fun appendInspector(inspector: ICInspector<*>) {
		addInspector(inspector)
	}

	/**
	 * 変更を指示します。
	 */
	private fun markDirty() {
		// The guard means the developer-mode warning label is appended at most once; the next
		// rebuild removes it with removeAll.
		if (!dirty) {
			if (DebugUtil.developerMode) {
				container.add(CLabel("Dirty : resetGui() not called").also {
					it.textColor = CColor.warningColor()
				}, -1)
				container.revalidate()
			}
			dirty = true
		}
	}

	/**
	 * コンポーネントを構築します。
	 */
	fun refresh() {
		rebuildLayout()
	}

	/**
	 * 値リストの共通クラスに対するオブジェクトインスペクタを構築します。
	 *
	 * 構築できた場合、共通クラスを返します。
	 */
	fun inspectValues(list: List<Any>, function: (InspectorValue<*>) -> Unit): Class<*>? {
		//! 値の型から共通クラスを求める
		val valueTypes = list.map { it::class.java }
		// Finds a shared parent class of the values' runtime classes; if none is found, the panel
		// is cleared and refreshed empty and null is returned.
		val commonParentClass = CallerFinder.instance.findValidParent(valueTypes)

		//! インスペクタを破棄
		clearInspectors()

		//! インスペクタを追加
		if (commonParentClass != null) {
			CInspector_Object(
				commonParentClass, null, false, false, true
			).also {
				// The whole list is handed to one inspector so it edits every value at once.
				it.setValueList(list)
				this.addInspector(it)
				it.setOnUpdated(function)
			}
		}

		refresh()
		return commonParentClass
	}

	/**
	 * レイアウトを再構築します。
	 */
	@Suppress("NAME_SHADOWING")
	private fun rebuildLayout() {
		// Any Throwable is printed and swallowed, so a failure can leave the container partly
		// filled.
		try {
			// The rebuild must run on the event dispatch thread.
			DebugUtil.assertTrue { UiThreads.isEventDispatchThread }

			container.removeAll()
			container.spacing = this.spacing

			// bordered is read only here, so changing it takes effect on the next refresh.
			if (bordered) {
				container.setBorder(CLineBorder(CColor(FlatLaFCommon.theme.borderColor()), 1))
				container.setPadding(CInsets(2, 6, 4, 4))
				container.setMargin(CInsets(0))
			} else {
				container.setMargin(CInsets(0, 0))
			}

			//! 提案：ラベルの幅を計算し、すべて同じ値にする
			val labelWidthSafety = inspectors.fold(Int.MIN_VALUE) { acc, it ->
				val enoughWidth = it.mainLabel?.enoughWidth ?: 0
				// Starts from Int.MIN_VALUE, and an inspector without a label counts as 0.
				if (enoughWidth > acc) enoughWidth else acc
			}
			// Resets the shared minimum to 80 on every rebuild, overriding any value set
			// elsewhere.
			InspectorStyle.minLabelWidth = 80
			// Widest label 120 gives 121; 250 gives 190 (the max); an empty list gives MIN_VALUE +
			// 1, which clamps to 80.
			val labelWidth = MathUtil.clamp(labelWidthSafety + 1, InspectorStyle.minLabelWidth, InspectorStyle.maxLabelWidth)

			//! 提案：すべてのラベルの幅を同じ値にする
			for (it in inspectors) {
				// Labels wider than the shared width, or with a preferred width of 0, keep their
				// own size.
				if ((it.mainLabel?.enoughWidth ?: 0) <= labelWidth && it.mainLabel?.prefWidth != 0) {
					it.mainLabel?.setPrefWidth(labelWidth)
				}
			}

			//! 提案：編集コンポーネントの幅を指定し、適切な横幅にまとめる
			val editorWdith = 200

			//! 編集コンポーネントを追加
			for (it in inspectors) {
				val editor = it.editor
				// Each editor starts at 200 preferred width, and FillPolicy.ALWAYS lets it grow to
				// fill the row.
				editor.setPrefWidth(editorWdith)

				//! 編集コンポーネントのための水平方向の拡張コンテナを構築
				container.add(CHBox().apply {
					add(editor)
					setHgrow(editor, FillPolicy.ALWAYS)
					setMargin(CInsets(2, 0, 1, 0))
				})
			}

			container.repaint()
		} catch (e: Throwable) {
			e.printStackTrace()
		}
	}

	//endregion

	//----------------------------------------------------------------------
	//region アクセサ
	//----------------------------------------------------------------------

	val widget: CWidget
		/**
		 * widget and getWidget return the same container; the JVM name keeps the getter from
		 * clashing with getWidget.
		 */
		@JvmName("widgetValue") get() = container

	fun getWidget(): CWidget = container

	//endregion
}
