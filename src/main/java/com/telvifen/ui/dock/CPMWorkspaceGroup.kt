/*
 * Groups workspaces by keeping their guids in order and looking up the matching CPMLayoutWorkspace
 * objects through the palette manager when asked. add and remove also set each workspace's
 * groupGuid, but removeAll and replaceAll change only the list. XML serialization writes and reads
 * the fields one by one. After reading, a post-process step takes the palette manager from the
 * reader's client properties, so workspaces can be looked up only after that step or when the
 * manager was given to the constructor.
 */
package com.telvifen.ui.dock

import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.IXmlSerializable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import com.telvifen.type.CWorkspaceGroupGuid
import com.telvifen.type.CWorkspaceGuid
import com.telvifen.type.CollectionUtil
import java.io.Serializable
import org.jdom.Element

@SerializableClass
class CPMWorkspaceGroup : IXmlSerializable, Serializable {

    @Serialize
    var id = CWorkspaceGroupId.notInitialized

    @Serialize
    var guid = CWorkspaceGroupGuid()

    @Serialize
    var name = ""

    @Serialize
    private var _workspaceGuids = ArrayList<CWorkspaceGuid>()

    @DontSerialize
    val workspaceGuids: List<CWorkspaceGuid>
        get() = _workspaceGuids

    @DontSerialize
    val workspaces: List<CPMLayoutWorkspace>
        get() {
            val list = ArrayList<CPMLayoutWorkspace>()
            for (workspaceGuid in _workspaceGuids) {
                val workspace = paletteManager!!.workspaces.firstOrNull() { it.guid == workspaceGuid } ?: continue
                list.add(workspace)
            }
            return list
        }

    @DontSerialize
    private var paletteManager: CPMPaletteManager? = null

    constructor()

    constructor(paletteManager: CPMPaletteManager) : this() {
        this.paletteManager = paletteManager
    }

    override fun serialize(self: Element, writer: XmlWriter) {
        writer.writeObject(self, "id", id)
        writer.writeObject(self, "guid", guid)
        writer.writeObject(self, "name", name)
        writer.writeObject(self, "_workspaceGuids", _workspaceGuids)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        id = reader.readObject(self, "id")!!
        guid = reader.readObject(self, "guid")!!
        name = reader.readObject(self, "name")!!
        val guids = reader.readObject<List<CWorkspaceGuid>>(self, "_workspaceGuids")!!
        // Replaces the contents in place, so the list that workspaceGuids returns stays the same
        // object.
        CollectionUtil.replaceAll(_workspaceGuids, guids)

        // Runs later, so the reader's client properties must hold the manager under
        // clientPropertyKey() by then.
        reader.onPostProcess {
            paletteManager = reader.clientProperty[CPMPaletteManager.clientPropertyKey()]!! as CPMPaletteManager
        }
    }

    /**
     * The default -1 appends the guid, and an index of 0 or more inserts it there. For example,
     * index 0 puts the workspace first.
     */
    fun add(workspace: CPMLayoutWorkspace, index: Int = -1) {
        workspace.groupGuid = guid
        if (index >= 0) {
            _workspaceGuids.add(index, workspace.guid)
        } else {
            _workspaceGuids.add(workspace.guid)
        }
    }

    /**
     * Resets groupGuid even when the workspace is not in this group, and removes only the first
     * matching guid.
     */
    fun remove(workspace: CPMLayoutWorkspace) {
        workspace.groupGuid = CWorkspaceGroupGuid.unassigned()
        _workspaceGuids.remove(workspace.guid)
    }

    fun removeAll() {
        _workspaceGuids.clear()
    }

    fun replaceAll(guids: List<CWorkspaceGuid>) {
        CollectionUtil.replaceAll(_workspaceGuids, guids)
    }
}
