/*
 * Holds a deformer's pre-deformation positions plus metadata on when and how they were produced,
 * and saves them through the XML writer and reader. The update time is kept as text so it
 * serializes as a string, with lastUpdatedTime converting to and from ZonedDateTime; isAvailable,
 * toString and updatedTimeString all derive from it. reinit and copyFrom copy every stored field
 * from another instance, and createFor picks the concrete subclass for warp or rotation deformer
 * sources.
 */
package com.telvifen.cubism.doc.model.extension.deformerOriginalShape

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.IXmlSerializable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.jdom.Element

/**
 * 変形前のpositionsを所有するクラス。変形前のpositionsを操作するinspectorからアクセスされる
 *
 */
@SerializableClass
abstract class ACDeformerOriginalShape : ICopyable, IXmlSerializable {
	// 変形前のその時点でのpositionsの状態（原点からのoffset）
	@Serialize
	var positions = FloatArray(0)

	// 現在のpositionsが最後に算出された日時（ZonedDateTime）
	@Serialize
	private var lastUpdatedTimeString: String

	// 変形前のpositionsが最後に算出された日時（ZonedDateTime）
	@DontSerialize
	var lastUpdatedTime: ZonedDateTime?
		get() {
			// Empty text means no time was recorded and gives null; any other text is parsed, so
			// it must be in the form ZonedDateTime.toString writes, which the setter below
			// produces.
			return if (lastUpdatedTimeString != "") ZonedDateTime.parse(lastUpdatedTimeString) else null
		}
		set(time) {
			lastUpdatedTimeString = time?.toString() ?: ""
		}

	// 自動更新が可能か
	@Serialize
	var autoRefreshIsAvailable = true

	// 現在の状態がどの方法で生成されたか
	@Serialize
	var creationMethod: CreationMethod

	/**
	 * constructor
	 */
	init {
		lastUpdatedTimeString = ""
		autoRefreshIsAvailable = true
		creationMethod = CreationMethod.NOT_INITIALIZED
	}

	// serialize
	override fun serialize(self: Element, writer: XmlWriter) { // ACDeformerOriginalShape
		// The version entry written here is what deserialize checks before reading any field.
		writer.setVersion("ACDeformerOriginalShape", 1)
		writer.writeObject(self, "positions", this.positions)
		writer.writeObject(self, "lastUpdatedTimeString", this.lastUpdatedTimeString)
		writer.writeObject(self, "autoRefreshIsAvailable", this.autoRefreshIsAvailable)
		writer.writeObject(self, "creationMethod", this.creationMethod)
	}

	override fun deserialize(self: Element, reader: XmlReader) {
		val version: Int? = reader.getVersion("ACDeformerOriginalShape")
		// Without the version entry nothing is read and the fields keep their constructor
		// defaults; with it, each missing or null field falls back to the same default: empty
		// positions, empty time text, auto refresh on, NOT_INITIALIZED.
		if (version != null) {

			// ACDeformerOriginalShape
			this.positions = reader.readObject<Any?>(self, "positions") as FloatArray? ?: FloatArray(0)
			this.lastUpdatedTimeString = reader.readObject<Any?>(self, "lastUpdatedTimeString") as String? ?: ""
			this.autoRefreshIsAvailable = reader.readObject<Any?>(self, "autoRefreshIsAvailable") as Boolean? ?: true
			this.creationMethod = reader.readObject<Any?>(self, "creationMethod") as CreationMethod? ?: CreationMethod.NOT_INITIALIZED
		}
	}

	// 変形前のpositionsが算出されているか
	@DontSerialize
	val isAvailable: Boolean
		get() {
			return lastUpdatedTime != null
		}

	// inspectorの表示用　詳細表示
	override fun toString(): String {
		return if (lastUpdatedTime == null) "Not Available" else lastUpdatedTime.toString()
	}

	override fun reinit(copyable: ICopyable, param: CopyParam) {
		copyable as ACDeformerOriginalShape
		// The array is cloned so the two shapes never share positions; param is not used here.
		this.positions = copyable.positions.clone()
		this.lastUpdatedTimeString = copyable.lastUpdatedTimeString
		this.creationMethod = copyable.creationMethod
		this.autoRefreshIsAvailable = copyable.autoRefreshIsAvailable
	}

	// inspectorの表示用　avialibleの時だけ詳細を表示
	fun updatedTimeString(): String {
		val time = lastUpdatedTime
		// Returns a placeholder while no time is recorded; otherwise formats as year/month/day and
		// 24-hour time with seconds, in the time's own zone.
		if (time == null) return "---"
		val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
		return time.format(dateTimeFormatter)
	}

	override fun deepCopy(param: CopyParam): ACDeformerOriginalShape {
		return super.deepCopy(param)!! as ACDeformerOriginalShape
	}

	// [other] の形と状態をこのオブジェクトに写す
	fun copyFrom(other: ACDeformerOriginalShape) {
		// Uses the backup copy parameter; since reinit ignores the parameter, this copies the same
		// fields as any other reinit call.
		reinit(other, CopyParam.backupParam)
	}

	fun lockAutoRefresh() {
		this.autoRefreshIsAvailable = false
	}

	// どの方法で生成されたか
	@SerializableClass
	enum class CreationMethod(text: String) {
		NOT_INITIALIZED(Messages.instance.translate("CUB3-4040")),  // Deformerが作られた瞬間。初期化されてない
		DEFORMER_CREATED(Messages.instance.translate("CUB3-4041")),  // AR VERTEX/PARAMETER を追加し、Deformerが作られた瞬間
		AFTER_KEY_ADDED(Messages.instance.translate("CUB3-4042")),  // Deformerが作られてからKeyを追加し、1Keyになった時
		MANUAL(Messages.instance.translate("CUB3-4043"));

		val text: String

		init {
			// Each constant's display text is translated once, when the enum class is initialized.
			this.text = text
		}

		fun displayName(): String = text
	}

	companion object {
		// このclassを持つCDeformerSourceに対応したclassを生成する
		fun createFor(source: ACDeformerSource?): ACDeformerOriginalShape? {
			if (source == null) {
				return null
			}
			// Only warp and rotation sources get a shape; any other source, like null, yields
			// null.
			if (source is CWarpDeformerSource) {
				return WarpDeformerOriginalShape()
			} else if (source is CRotationDeformerSource) {
				return RotationDeformerOriginalShape()
			}
			return null
		}

		// createFor と同じ。ワープでも回転でもないデフォーマーのときは null
		fun create(source: ACDeformerSource?): ACDeformerOriginalShape? = createFor(source)
	}
}
