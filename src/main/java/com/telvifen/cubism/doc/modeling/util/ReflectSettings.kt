package com.telvifen.cubism.doc.modeling.util

import app.text.Messages
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.FlaggedProperty
import com.telvifen.cubism.doc.model.NamedProperty
import com.telvifen.cubism.doc.model.PropertyList
import com.telvifen.cubism.doc.model.ReflectProperty
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.graphics3d.type.GVector2

/**
 * What a shape paste or blend applies, per kind of object, and how the pasted shape is mirrored.
 *
 * For each kind of object ([targets]) the properties of the forms that are pasted can be chosen
 * ([ReflectSetting]); one set of mirror options ([setting]) holds for all kinds. A paste asks
 * [settingsFor] the kind of each target: a [PropertyList] of the chosen properties, where the
 * mirrored ones are active. Between [begin] and [end] the paste works on the choices made when
 * it began.
 */
object ReflectSettings {
    /** Name of the property of the points (positions) of a form. */
    const val POINTS = "POINTS"

    /** Where the mirror axis is placed. */
    enum class AxisCenter {
        CanvasCenter, ObjectCenter, ParentDeformerCenter, Manual;

        fun label(): String = when (this) {
            CanvasCenter -> Messages.identity("Canvas center")
            ObjectCenter -> Messages.identity("Object center")
            ParentDeformerCenter -> Messages.identity("Parent deformer center")
            Manual -> Messages.identity("Manual")
        }
    }

    /** Direction of the mirror: horizontal mirrors x about a vertical axis, vertical mirrors y. */
    enum class ReflectDirection { Horizontal, Vertical }

    /** Kind of a pasted property: what extra options its row in the settings dialog has. */
    enum class ReflectSettingType {
        /** Points of the form: they can be mirrored, point order too. */
        PositionAndPoint,

        /** A position (the origin of a rotation deformer): it can be mirrored. */
        Position,

        /** An angle: it can be mirrored. */
        Angle,

        /** A value that is pasted as it is. */
        Value
    }

    /** A property of the forms of one kind that a paste can apply. */
    class ReflectSetting(
        val name: String,
        val label: String,
        private val type: ReflectSettingType,
        val requiresSamePointSize: Boolean
    ) {
        /**
         * Every property starts chosen; only setChecked changes it after construction.
         */
        var isChecked: Boolean = true
            private set

        fun type(): ReflectSettingType = type

        fun setChecked(checked: Boolean) {
            isChecked = checked
        }

        /**
         * The copy is independent, so later choices in the dialog do not reach a snapshot.
         */
        fun copy(): ReflectSetting = ReflectSetting(name, label, type, requiresSamePointSize).also { it.isChecked = isChecked }
    }

    /** The properties a paste can apply to the objects of one kind ([sourceClass]). */
    class Target(val label: String, val sourceClass: Class<*>, val settings: List<ReflectSetting>) {
        fun copy(): Target = Target(label, sourceClass, settings.map { it.copy() })
    }

    /** The mirror options. */
    class ReflectState {
        /**
         * Another JVM name keeps the property setter from clashing with setReflectPosition below,
         * which has the same signature.
         */
        @set:JvmName("setReflectPosition_")
        var isReflectPosition: Boolean = false

        var isAngleReflect: Boolean = false

        var isReflectPoint: Boolean = false

        /** Place of the axis: an x for a horizontal mirror, a y for a vertical one. */
        var axisValue: Float = 0f

        /**
         * A new state mirrors horizontally about the canvas center, with axisValue 0.
         */
        private var axisCenter: AxisCenter = AxisCenter.CanvasCenter

        private var direction: ReflectDirection = ReflectDirection.Horizontal

        fun axisCenter(): AxisCenter = axisCenter

        fun axisCenter(center: AxisCenter) {
            axisCenter = center
        }

        /**
         * Same as axisCenter(center), under a setter-style name.
         */
        fun setAxisCenter(center: AxisCenter) = axisCenter(center)

        fun direction(): ReflectDirection = direction

        fun direction(d: ReflectDirection) {
            direction = d
        }

        fun setReflectPosition(reflect: Boolean) {
            isReflectPosition = reflect
        }

        /** The option of the angle rows: mirror the angle. */
        fun setOptionChecked(checked: Boolean) {
            isAngleReflect = checked
        }

        /** The option of the point rows: mirror the order of the points. */
        fun setExtraOptionChecked(checked: Boolean) {
            isReflectPoint = checked
        }

        /** [p] mirrored about the axis. */
        fun reflect(p: GVector2): GVector2 = when (direction) {
            // Mirroring about x = a sends x to 2a - x. Example: axis 100 turns (30, 5) into (170,
            // 5).
            ReflectDirection.Horizontal -> GVector2(2 * axisValue - p.x, p.y)
            // The same about y = a: axis 0 turns (4, 10) into (4, -10).
            ReflectDirection.Vertical -> GVector2(p.x, 2 * axisValue - p.y)
        }

        /**
         * Field by field, so later changes to this state do not reach the copy.
         */
        fun copy(): ReflectState = ReflectState().also {
            it.isReflectPosition = isReflectPosition
            it.isAngleReflect = isAngleReflect
            it.isReflectPoint = isReflectPoint
            it.axisValue = axisValue
            it.axisCenter = axisCenter
            it.direction = direction
        }
    }

    /** Holder of the mirror options set in the settings dialog. */
    class StateHolder {
        /**
         * One state for the whole run; current() always returns this same object, so every caller
         * sees the same changes.
         */
        private val current = ReflectState()

        fun current(): ReflectState = current
    }

    val state = StateHolder()

    /**
     * settingsFor takes the first kind the object's class is assignable to, so a subclass must
     * come before its superclass. Deformers get no draw-order row.
     */
    private val targets: List<Target> = listOf(
        Target(Messages.identity("ArtMesh"), CArtMeshSource::class.java, pointSettings() + commonSettings(true)),
        Target(Messages.identity("Warp Deformer"), CWarpDeformerSource::class.java, pointSettings() + commonSettings(false)),
        Target(Messages.identity("Rotation Deformer"), CRotationDeformerSource::class.java, rotationSettings() + commonSettings(false)),
        Target(Messages.identity("ArtPath"), CArtPathSource::class.java, pointSettings() + commonSettings(true)),
        Target(Messages.identity("Part"), CPartSource::class.java, commonSettings(true)),
        Target(Messages.identity("Alias"), CAliasSource::class.java, commonSettings(true))
    )

    /** The settings taken at [begin]; null outside a paste. */
    private var snapshot: Pair<List<Target>, ReflectState>? = null

    /**
     * Each call builds new settings, so the kinds share no ReflectSetting and choices stay per
     * kind.
     */
    private fun pointSettings() = listOf(
        ReflectSetting(POINTS, Messages.identity("Points"), ReflectSettingType.PositionAndPoint, true)
    )

    private fun rotationSettings() = listOf(
        ReflectSetting(CRotationDeformerForm.RotationPropertyName.ORIGIN.toString(), Messages.identity("Origin"), ReflectSettingType.Position, false),
        ReflectSetting(CRotationDeformerForm.RotationPropertyName.ANGLE.toString(), Messages.identity("Angle"), ReflectSettingType.Angle, false),
        ReflectSetting(CRotationDeformerForm.RotationPropertyName.SCALE.toString(), Messages.identity("Scale"), ReflectSettingType.Value, false)
    )

    /**
     * listOfNotNull drops the draw-order row when withDrawOrder is false.
     */
    private fun commonSettings(withDrawOrder: Boolean) = listOfNotNull(
        ReflectSetting(ACForm.PropertyName.OPACITY.toString(), Messages.identity("Opacity"), ReflectSettingType.Value, false),
        if (withDrawOrder) ReflectSetting(ACForm.PropertyName.DRAW_ORDER.toString(), Messages.identity("Draw Order"), ReflectSettingType.Value, false) else null,
        ReflectSetting(ACForm.PropertyName.COLOR_MULTIPLY.toString(), Messages.identity("Multiply Color"), ReflectSettingType.Value, false),
        ReflectSetting(ACForm.PropertyName.COLOR_SCREEN.toString(), Messages.identity("Screen Color"), ReflectSettingType.Value, false)
    )

    /** The kinds of objects and the properties a paste can apply to each. */
    fun targets(): List<Target> = targets

    /** The mirror options set now. */
    fun setting(): ReflectState = state.current()

    /** A paste begins: it works on the settings of now until [end]. */
    fun begin() {
        // Deep copies: choices changed in the dialog during a paste do not affect it.
        snapshot = targets.map { it.copy() } to state.current().copy()
    }

    fun end() {
        // From here on, settingsFor and activeState read the live settings again; calling it
        // outside a paste changes nothing.
        snapshot = null
    }

    /** The mirror options of the paste under way (the ones set now outside a paste). */
    fun activeState(): ReflectState = snapshot?.second ?: state.current()

    /**
     * The properties to apply to forms of the kind [key]: the chosen ones are targets, the
     * mirrored ones are active. Every call gives a new list, which the paste may narrow down.
     */
    fun settingsFor(key: ACForm.FormGroup.Key): PropertyList {
        // The snapshot during a paste, the live choices otherwise.
        val list = snapshot?.first ?: targets
        val reflect = activeState()
        val target = list.firstOrNull { it.sourceClass.isAssignableFrom(key.kind) }
        // A kind matching no target gets the common rows with draw order, built new and all
        // chosen.
        val settings = target?.settings ?: commonSettings(true)
        return PropertyList(settings.map { toProperty(it, reflect) })
    }

    /**
     * Points and positions use isReflectPosition and angles use isAngleReflect; value rows carry
     * no mirror flag.
     */
    private fun toProperty(s: ReflectSetting, reflect: ReflectState): NamedProperty = when (s.type()) {
        ReflectSettingType.PositionAndPoint, ReflectSettingType.Position ->
            ReflectProperty(s.name, s.isChecked, s.requiresSamePointSize, reflect.isReflectPosition)
        ReflectSettingType.Angle ->
            ReflectProperty(s.name, s.isChecked, s.requiresSamePointSize, reflect.isAngleReflect)
        ReflectSettingType.Value ->
            FlaggedProperty(s.name, s.isChecked, s.requiresSamePointSize)
    }

    /**
     * Built on the first execute with that call's pack; later calls reuse it as it is.
     */
    private var dialog: PasteSettingDialog? = null

    /** Shows the dialog of the paste settings (one for the editor, kept between uses). */
    fun execute(pack: CECompletePack) {
        val d = dialog ?: PasteSettingDialog(pack, pack.mainFrameCtrl.mainFrame, Messages.identity("Paste Settings")).also { dialog = it }
        // The axis value is updated every time, before the dialog is shown.
        d.updateAxisValue(true)
        d.show()
    }
}
