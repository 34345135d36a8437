/*
 * Holds the palette layout of one workspace, a docked root container plus an ordered list of
 * floating palette frames, and writes and reads it as XML through IXmlSerializable. The lookups
 * firstPaletteBox, getPaletteBoxFor, activate and isVisible search the docked root container first
 * and then each frame in list order, stopping at the first hit. getPMComponentAt hit-tests a
 * screen point against visible frames, then the docked tree, then a margin around the docked
 * panel. Frames and root container keep a workspace back-reference that addPaletteFrame,
 * resetRootContainer and the second constructor set. On reading, frames are attached only in the
 * reader's post-process step.
 */
package com.telvifen.ui.dock

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.IXmlSerializable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import com.telvifen.type.CWorkspaceGroupGuid
import com.telvifen.type.CWorkspaceGuid
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.dock.layout.CPMPaletteBox
import com.telvifen.ui.dock.layout.CPMRootContainer
import com.telvifen.ui.dock.layout.CPMSplitContainer
import com.telvifen.ui.dock.layout.ICPMComponent
import com.telvifen.ui.dock.ui.CPMPaletteFrame
import com.telvifen.util.DebugUtil

import jp.lanlanex.graphics.GraphicsUtil
import jp.lanlanex.util.CParameterIdParser
import jp.lanlanex.util.FileUtil
import jp.lanlanex.util.SwingUtil
import jp.lanlanex.xml.serialize.XmlSerializer

import org.jdom.Element

import java.awt.Point
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * パレットウィンドウのレイアウト情報を
 * シリアライズするためのクラス
 */
//-------------------------------------------------------------------------------------------------------
@SerializableClass
class CPMLayoutWorkspace : ICTreeAccessible, IXmlSerializable, Serializable {
  /**
   * Marked DontSerialize, yet serialize writes it by hand under the key paletteFrames and
   * deserialize reads it back the same way.
   */
  @DontSerialize
  internal val paletteFrames = ArrayList<CPMPaletteFrame>()
  @Serialize
  var guid: CWorkspaceGuid = CWorkspaceGuid.createDefault()
    set(value) {
      field = value
      // In developer mode each new guid is given this workspace through setDebug_instance.
      if (DebugUtil.getDeveloperMode()) {
        field.setDebug_instance(this)
      }
    }
  @Serialize
  var id = CWorkspaceId.createDefault()

  @Serialize
  var name = "No Name"

  @Serialize
  var groupGuid = CWorkspaceGroupGuid.createDefault()

  @Serialize
  var defaultLayout: ByteArray? = null

  /**
   * The no-argument constructor leaves this unset until deserialize or resetRootContainer assigns
   * it, so reading it earlier throws UninitializedPropertyAccessException.
   */
  @Serialize
  lateinit var rootContainer: CPMRootContainer
    internal set

  /**
   * New instances start at the latest version; deserialize overwrites it with the stored value,
   * which decides which fields are read.
   */
  var workspaceVersion = LAST_WORKSPACE_VERSION

  @DontSerialize
  internal var panel: CBorderPane? = null

  @DontSerialize
  internal var paletteManager: CPMPaletteManager? = null

  override val treeAccess: ListTreeAccess = CPMLayoutWorkspaceTreeAccess(this)

  //-------------------------------------------------------------------------------------------------------
  constructor() {
    // Assigning through the setter runs the developer-mode hook, which the property initializer
    // alone bypasses.
    guid = CWorkspaceGuid.createDefault()
  }

  //-------------------------------------------------------------------------------------------------------
  constructor(_id: CWorkspaceId, pm: CPMPaletteManager) {
    paletteManager = pm
    id = _id
    guid = CWorkspaceGuid()
    // The new root container gets no parent and is then pointed back at this workspace.
    rootContainer = CPMRootContainer(pm, null)
    rootContainer.workspace = this
  }

  //-------------------------------------------------------------------------------------------------------
  override fun serialize(self: Element, writer: XmlWriter) {
    writer.setVersion("workspaceVersion", LAST_WORKSPACE_VERSION)
    writer.writeObject(self, "paletteFrames", paletteFrames)
    writer.writeObject(self, "rootContainer", rootContainer)
    writer.writeObject(self, "id", id)
    writer.writeObject(self, "name", name)
    writer.writeObject(self, "guid", guid)
    writer.writeObject(self, "groupGuid", groupGuid)
    writer.writeObject(self, "defaultLayout", defaultLayout)
  }

  //-------------------------------------------------------------------------------------------------------
  override fun deserialize(self: Element, reader: XmlReader) {
    // A null version aborts reading with a NullPointerException from the !! operator.
    workspaceVersion = reader.getVersion("workspaceVersion")!!
    val tmp = reader.readObject<ArrayList<CPMPaletteFrame>>(self, "paletteFrames")!!
    rootContainer = reader.readObject<CPMRootContainer>(self, "rootContainer")!!
    guid = reader.readObject<CWorkspaceGuid>(self, "guid")!!
    // Layouts below version 3 store only a name string, which becomes the id, while name,
    // groupGuid and defaultLayout keep their defaults; for example a version 2 file with name
    // "Main" yields id CWorkspaceId("Main") and name "No Name".
    if (workspaceVersion < WORKSPACE_VERSION_3) {
      val nameStr = reader.readObject<String>(self, "name")!!
      id = CWorkspaceId(nameStr)
    } else {
      id = reader.readObject<CWorkspaceId>(self, "id")!!
      name = reader.readObject<String>(self, "name")!!
      groupGuid = reader.readObject<CWorkspaceGroupGuid>(self, "groupGuid")!!
      // Unlike the other fields, defaultLayout may be read as null.
      defaultLayout = reader.readObject<ByteArray>(self, "defaultLayout")
    }
    // Frames are attached in the reader's post-process callback, not here; setPaletteFrames then
    // sets each frame's workspace to this.
    reader.onPostProcess { setPaletteFrames(tmp) }
  }

  //-------------------------------------------------------------------------------------------------------

  @DontSerialize
  val group: CPMWorkspaceGroup?
    get() {
      // The local copy lets the compiler smart-cast the mutable property to non-null.
      val paletteManager = this.paletteManager
      if (paletteManager != null) {
        val workspaceGroups = paletteManager.workspaceGroups
        if (workspaceGroups != null) {
          // Returns the first group whose guid equals groupGuid; null when there is no manager, no
          // group list or no match.
          for (workspaceGroup in workspaceGroups) {
            if (workspaceGroup.guid == groupGuid) {
              return workspaceGroup
            }
          }
        }
      }

      return null
    }

  //-------------------------------------------------------------------------------------------------------
  /**
   * 一番目のパレット枠を取得
   */
  @DontSerialize
  val firstPaletteBox: CPMPaletteBox?
    get() {
      var pb = rootContainer.firstPaletteBox
      if (pb != null) {
        return pb
      }

      for (f in paletteFrames) {
        pb = f.rootContainer.firstPaletteBox
        if (pb != null) {
          return pb
        }
      }
      return null
    }

  //-------------------------------------------------------------------------------------------------------
  fun dispose() {
    closePaletteFrames()
  }

  //-------------------------------------------------------------------------------------------------------
  fun closePaletteFrames() {
    // Iterates a copy because removePaletteFrame shrinks paletteFrames, and removing during direct
    // iteration would throw ConcurrentModificationException.
    for (frame in paletteFrames.toList()) {
      frame.disposeFrame()
      removePaletteFrame(frame)
    }
  }

  //-------------------------------------------------------------------------------------------------------
  fun resetRootContainer(root: CPMRootContainer) {
    rootContainer = root
    rootContainer.workspace = this
  }

  //-------------------------------------------------------------------------------------------------------
  fun getPaletteBoxFor(pa: CPMPalette?): CPMPaletteBox? {
    if (pa == null) {
      return null
    }

    var pb = rootContainer.getPaletteBoxFor(pa)
    if (pb != null) {
      return pb
    }

    for (f in paletteFrames) {
      pb = f.rootContainer.getPaletteBoxFor(pa)
      if (pb != null) {
        return pb
      }
    }

    return null
  }

  //-------------------------------------------------------------------------------------------------------
  fun activate(pa: CPMPalette): Boolean {
    // Stops at the first container that reports success, so frames are tried only when the docked
    // tree fails.
    if (rootContainer.activate(pa)) {
      return true
    }

    for (pf in paletteFrames) {
      if (pf.activate(pa)) {
        return true
      }
    }

    return false
  }

  //-------------------------------------------------------------------------------------------------------
  fun isVisible(pa: CPMPalette): Boolean {
    if (rootContainer.isVisible(pa)) {
      return true
    }

    for (pf in paletteFrames) {
      if (pf.isVisible(pa)) {
        return true
      }
    }

    return false
  }

  //-------------------------------------------------------------------------------------------------------
  fun save(file: File) {
    FileUtil.prepareForWrite(file)
    if (USE_XML) {
      XmlSerializer.setPrettyPrint(true)
      XmlSerializer.save(file, this)
    } else {
      val os = ObjectOutputStream(BufferedOutputStream(FileOutputStream(file)))
      os.writeObject(this)
      os.flush()
      os.close()
    }
  }

  //-------------------------------------------------------------------------------------------------------
  fun addPaletteToTarget(addPalette: CPMPalette, targetPalette: CPMPalette) {
    // When the target palette is in no box, the first box in the workspace is used; if there is
    // none either, pb!! throws.
    var pb = getPaletteBoxFor(targetPalette)
    if (pb == null) {
      pb = firstPaletteBox
    }
    // A palette already in the box is left alone; otherwise it is inserted as the first tab.
    if (pb!!.contains(addPalette)) {
      return
    }
    pb.addTab(addPalette, 0)
  }

  //-------------------------------------------------------------------------------------------------------
  fun getPaletteFrames(): Array<CPMPaletteFrame> {
    // Returns a fresh array, so callers cannot change the workspace's own list through it.
    return paletteFrames.toTypedArray()
  }

  //-------------------------------------------------------------------------------------------------------
  private fun setPaletteFrames(tmp: ArrayList<CPMPaletteFrame>) {
    // Re-adding through addPaletteFrame gives every restored frame its workspace back-reference.
    paletteFrames.clear()
    for (i in tmp.indices) {
      addPaletteFrame(tmp[i])
    }
  }

  //-------------------------------------------------------------------------------------------------------
  fun addPaletteFrame(f: CPMPaletteFrame) {
    paletteFrames.add(f)
    f.workspace = this
  }

  //-------------------------------------------------------------------------------------------------------
  fun removePaletteFrame(f: CPMPaletteFrame) {
    // Only drops the frame from the list; it neither disposes it nor clears its workspace, which
    // is why closePaletteFrames disposes first.
    paletteFrames.remove(f)
  }

  //-------------------------------------------------------------------------------------------------------
  fun getPMComponentAt(ptSc: Point): ICPMComponent? {
    //フレームでチェック
    for (pf in paletteFrames) {
      //非表示windowは除外
      if (pf.isRawWindowHidden) {
        continue
      }
      // Floating frames are tested before the docked tree, so a frame lying over the main window
      // wins; hidden frames were skipped above.
      val frameroot = pf.rootContainer
      var r = frameroot.compnent!!
      val comp = getLeafComp(ptSc, r)
      if (comp != null) {
        return comp
      }
    }

    //ワークスペースでチェック
    run {
      var r = rootContainer.compnent!!
      val comp = getLeafComp(ptSc, r)
      if (comp != null) {
        return comp
      }
    }
    //ドッキングエリアに関して
    run {
      // Falls back to the docked root when the point lies in the band that GraphicsUtil.expand
      // adds with 10 around the docked panel's screen bounds but outside the panel itself.
      var r = rootContainer.compnent!!
      val bp = r.panel!!
      val frameBounds = SwingUtil.getScreenBounds(bp.getJComponent())
      val b = GraphicsUtil.expand(frameBounds, 10)
      if (b.contains(ptSc) && !frameBounds.contains(ptSc)) {
        return r
      }
    }
    return null
  }

  //-------------------------------------------------------------------------------------------------------
  fun getLeafComp(ptOnScreen: Point, comp: ICPMComponent): ICPMComponent? {
    // Descends depth-first: a split container returns its first child leaf that contains the
    // point, and yields null rather than itself when no child does; any other component that
    // contains the point is returned as is.
    return if (contains(ptOnScreen, comp)) {
      if (comp is CPMSplitContainer) {
        val contents = comp.contents
        val n = contents.size
        for (i in 0..<n) {
          val child = contents[i] as ICPMComponent
          val leaf = getLeafComp(ptOnScreen, child)
          if (leaf != null) {
            return leaf
          }
        }
        null
      } else {
        comp
      }
    } else {
      null
    }
  }

  //-------------------------------------------------------------------------------------------------------
  private fun contains(ptOnScreen: Point, comp: ICPMComponent): Boolean {
    try {
      // A null panel throws here and, like any exception from the bounds lookup, ends in false;
      // the stack trace prints only in CParameterIdParser debug mode; an invisible panel is logged
      // and also yields false.
      val panel = comp.panel!!
      if (!panel.isVisible()) {
        System.out.printf("invisible\t%s\t\t\t\t@@PMWorkspace\n", comp)
        return false
      }
      val r = SwingUtil.getScreenBounds(panel.getJComponent())
      return r.contains(ptOnScreen)
    } catch (t: Exception) {
      if (CParameterIdParser.isDebug()) {
        t.printStackTrace()
      }
    }
    return false
  }

  //-------------------------------------------------------------------------------------------------------
  fun blockFloatingPalette() {
    // Blocking and unblocking reach only the floating frames; the docked root container is not
    // touched.
    for (pf in paletteFrames) {
      pf.block()
    }
  }

  //-------------------------------------------------------------------------------------------------------
  fun unBlockFloatingPalette() {
    for (pf in paletteFrames) {
      pf.unBlock()
    }
  }

  companion object {
    @DontSerialize
    internal var serialVersionUID = 0L
    public const val WORKSPACE_VERSION_1 = 1
    public const val WORKSPACE_VERSION_2 = 2
    public const val WORKSPACE_VERSION_3 = 3

    /**
     * serialize always writes this value; deserialize treats any stored version below
     * WORKSPACE_VERSION_3 as the older name-only layout.
     */
    public const val LAST_WORKSPACE_VERSION = WORKSPACE_VERSION_3

    @DontSerialize
    private val USE_XML = true
  }
}
