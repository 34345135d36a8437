package com.telvifen.cubism.appCtrlImpl.ui.physicsPreset

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.cubism.doc.model.id.StandardParameterIds2
import com.telvifen.type.CArrayList
import org.jdom.Element

/**
 * The physics presets: named groups of inputs ([inputGroup]) and named groups of vertices
 * ([physicsModelGroup]) that a physics setting can take over.
 *
 * Read from and written to XML (tag names in [PresetXmlNames]):
 * `physics` > `input` | `physics_model` > `group` (with a `name`) > `item` (one element per field).
 */
class CPhysicsPreset : ICopyable {

    val inputGroup = CArrayList<Group>()
    val physicsModelGroup = CArrayList<Group>()

    /** An element of a group. */
    abstract class Item : ICopyable {
        /** What identifies the item in its group. */
        abstract fun key(): String
    }

    /**
     * One preset: an input (parameter id [source], [type], [weight], [reflect], [scale]) or a
     * vertex (chain [index], position [x], [y], [mobility], [delay], [acceleration], [radius]).
     */
    class Entry : Item() {
        var index: Int = 0
        var source: String = ""
        var type: CPhysicsSourceType = CPhysicsSourceType.SRC_TO_X
        var weight: Float = 0f
        var reflect: Boolean = false
        var scale: Float = 1f
        var x: Float = 0f
        var y: Float = 0f
        var mobility: Float = 0.95f
        var delay: Float = 1f
        var acceleration: Float = 1f
        var radius: Float = 0f

        /** The parameter id of an input entry; the chain index of a vertex entry. */
        override fun key(): String = source.ifEmpty { index.toString() }

        override fun deepCopy(param: CopyParam): Entry = Entry().also { it.reinit(this, param) }

        override fun reinit(source: ICopyable, param: CopyParam) {
            // Every field is copied, whichever kind of entry this is.
            if (source !is Entry) throw IllegalStateException("reinit type mismatch : $source")
            index = source.index
            this.source = source.source
            type = source.type
            weight = source.weight
            reflect = source.reflect
            scale = source.scale
            x = source.x
            y = source.y
            mobility = source.mobility
            delay = source.delay
            acceleration = source.acceleration
            radius = source.radius
        }
    }

    /** A named preset; two groups with the same name are the same preset. */
    class Group(var name: String = "") : ICopyable {
        val items = CArrayList<Item>()

        fun key(): String = name

        override fun deepCopy(param: CopyParam): Group = Group().also { it.reinit(this, param) }

        override fun reinit(source: ICopyable, param: CopyParam) {
            if (source !is Group) throw IllegalStateException("reinit type mismatch : $source")
            name = source.name
            // The copies are made before clearing, so a group reinit from itself keeps its items.
            val copied = source.items.map { it.deepCopy(param) as Item }
            items.clear()
            items.addAll(copied)
        }

        /**
         * Equality is by name only, and hashCode follows it. mergeGroups relies on this to find
         * the group to replace.
         */
        override fun equals(other: Any?): Boolean = other is Group && other.name == name

        override fun hashCode(): Int = name.hashCode()

        override fun toString(): String = name
    }

    fun copy(): CPhysicsPreset = deepCopy(CopyParam.backupParam)

    override fun deepCopy(param: CopyParam): CPhysicsPreset = CPhysicsPreset().also { it.reinit(this, param) }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CPhysicsPreset) throw IllegalStateException("reinit type mismatch : $source")
        // Copied before clearing, so a preset reinit from itself keeps its groups.
        val inputs = source.inputGroup.map { it.deepCopy(param) }
        val models = source.physicsModelGroup.map { it.deepCopy(param) }
        inputGroup.clear()
        inputGroup.addAll(inputs)
        physicsModelGroup.clear()
        physicsModelGroup.addAll(models)
    }

    fun clearPhysicsPreset() {
        inputGroup.clear()
        physicsModelGroup.clear()
    }

    /** Adds the groups of [other]; a group of the same name is replaced. */
    fun mergePhysicsPreset(other: CPhysicsPreset) {
        mergeGroups(inputGroup, other.inputGroup)
        mergeGroups(physicsModelGroup, other.physicsModelGroup)
    }

    private fun mergeGroups(dst: CArrayList<Group>, src: List<Group>) {
        for (group in src) {
            // A copy, so the merged preset never shares a group with other.
            val copy = group.deepCopy(CopyParam.backupParam)
            // A matching group keeps its place in the list, and a new name goes at the end. Among
            // several groups with one name, only the first is replaced.
            val index = dst.indexOf(group)
            if (index >= 0) dst[index] = copy else dst.add(copy)
        }
    }

    /** Reads the presets under [root] (a `physics` element) into this preset. */
    fun parsePreset(root: Element) {
        // A missing section leaves that list as it was. Groups are appended, not merged, so
        // reading into a filled preset can give two groups with one name.
        root.getChild(PresetXmlNames.inputTag)?.let { parseGroups(it, inputGroup) }
        root.getChild(PresetXmlNames.physicsModelTag)?.let { parseGroups(it, physicsModelGroup) }
    }

    private fun parseGroups(parent: Element, dst: CArrayList<Group>) {
        for (e in parent.getChildren(PresetXmlNames.groupTag).filterIsInstance<Element>()) {
            // A group without a name element gets an empty name.
            val group = Group(e.getChildTextTrim(PresetXmlNames.nameTag) ?: "")
            // Items of both sections become Entry, and each keeps the defaults for fields its
            // section does not write.
            for (itemElement in e.getChildren(PresetXmlNames.itemTag).filterIsInstance<Element>()) {
                group.items.add(parseEntry(itemElement))
            }
            dst.add(group)
        }
    }

    private fun parseEntry(e: Element): Entry {
        fun text(tag: String): String? = e.getChildTextTrim(tag)
        fun float(tag: String, default: Float) = text(tag)?.toFloatOrNull() ?: default
        return Entry().apply {
            // A missing or unparsable value keeps the Entry default.
            index = text(PresetXmlNames.indexTag)?.toIntOrNull() ?: index
            source = text(PresetXmlNames.sourceTag) ?: source
            // The type must match an enum name exactly; any other text keeps SRC_TO_X.
            type = text(PresetXmlNames.typeTag)?.let { t -> CPhysicsSourceType.entries.firstOrNull { it.name == t } } ?: type
            weight = float(PresetXmlNames.weightTag, weight)
            // toBoolean is true only for "true", in any letter case; any other text gives false.
            reflect = text(PresetXmlNames.reflectTag)?.toBoolean() ?: reflect
            scale = float(PresetXmlNames.scaleTag, scale)
            x = float(PresetXmlNames.positionXTag, x)
            y = float(PresetXmlNames.positionYTag, y)
            mobility = float(PresetXmlNames.mobilityTag, mobility)
            delay = float(PresetXmlNames.delayTag, delay)
            acceleration = float(PresetXmlNames.accelerationTag, acceleration)
            radius = float(PresetXmlNames.radiusTag, radius)
        }
    }

    /** The `physics` element holding all presets, as [parsePreset] reads it. */
    fun buildElement(): Element {
        val root = Element(PresetXmlNames.physicsTag)
        // Input entries write only source, type, weight, reflect and scale, so other fields are
        // lost on a round trip.
        root.addContent(buildGroups(PresetXmlNames.inputTag, inputGroup) { entry, e ->
            e.addContent(textElement(PresetXmlNames.sourceTag, entry.source))
            e.addContent(textElement(PresetXmlNames.typeTag, entry.type.name))
            // Float.toString is read back to the same value by toFloatOrNull.
            e.addContent(textElement(PresetXmlNames.weightTag, entry.weight.toString()))
            e.addContent(textElement(PresetXmlNames.reflectTag, entry.reflect.toString()))
            e.addContent(textElement(PresetXmlNames.scaleTag, entry.scale.toString()))
        })
        // Vertex entries write only index, position, mobility, delay, acceleration and radius.
        root.addContent(buildGroups(PresetXmlNames.physicsModelTag, physicsModelGroup) { entry, e ->
            e.addContent(textElement(PresetXmlNames.indexTag, entry.index.toString()))
            e.addContent(textElement(PresetXmlNames.positionXTag, entry.x.toString()))
            e.addContent(textElement(PresetXmlNames.positionYTag, entry.y.toString()))
            e.addContent(textElement(PresetXmlNames.mobilityTag, entry.mobility.toString()))
            e.addContent(textElement(PresetXmlNames.delayTag, entry.delay.toString()))
            e.addContent(textElement(PresetXmlNames.accelerationTag, entry.acceleration.toString()))
            e.addContent(textElement(PresetXmlNames.radiusTag, entry.radius.toString()))
        })
        return root
    }

    private fun buildGroups(tag: String, groups: List<Group>, fields: (Entry, Element) -> Unit): Element {
        val parent = Element(tag)
        for (group in groups) {
            val groupElement = Element(PresetXmlNames.groupTag)
            groupElement.addContent(textElement(PresetXmlNames.nameTag, group.name))
            for (item in group.items) {
                // Items that are not Entry are not written.
                val entry = item as? Entry ?: continue
                val itemElement = Element(PresetXmlNames.itemTag)
                fields(entry, itemElement)
                groupElement.addContent(itemElement)
            }
            parent.addContent(groupElement)
        }
        return parent
    }

    private fun textElement(tag: String, text: String): Element = Element(tag).setText(text)

    companion object {

        /** Radius of each vertex of the default chain. */
        private const val DEFAULT_RADIUS = 10f

        /**
         * The presets used until a preset file is read: an input group that swings with the head
         * and body (angle X and body angle X as x translation, angle Z and body angle Z as angle)
         * and a chain of two vertices.
         */
        fun createDefault(): CPhysicsPreset {
            val preset = CPhysicsPreset()
            // Both lists hold a group named "Default". They are separate lists, so the names do
            // not clash.
            preset.inputGroup.add(Group("Default").apply {
                items.add(inputEntry(StandardParameterIds2.angleX.idString, CPhysicsSourceType.SRC_TO_X, 60f))
                items.add(inputEntry(StandardParameterIds2.angleZ.idString, CPhysicsSourceType.SRC_TO_G_ANGLE, 60f))
                items.add(inputEntry(StandardParameterIds2.bodyAngleX.idString, CPhysicsSourceType.SRC_TO_X, 40f))
                items.add(inputEntry(StandardParameterIds2.bodyAngleZ.idString, CPhysicsSourceType.SRC_TO_G_ANGLE, 40f))
            })
            preset.physicsModelGroup.add(Group("Default").apply {
                // Two vertices, with indices 1 and 2, at y = -10 and -20, each of radius 10.
                for (i in 1..2) {
                    items.add(Entry().apply {
                        index = i
                        radius = DEFAULT_RADIUS
                        y = -DEFAULT_RADIUS * i
                    })
                }
            })
            return preset
        }

        private fun inputEntry(parameterId: String, type: CPhysicsSourceType, weight: Float) = Entry().apply {
            source = parameterId
            this.type = type
            this.weight = weight
        }
    }
}
