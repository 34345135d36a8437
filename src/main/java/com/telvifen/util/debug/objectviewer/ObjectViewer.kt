/*
 * Shows a set of named objects as a Swing tree for inspection, next to a memo area and an image
 * preview. Callers register values with putEntry. The panel is built only when panel is first
 * read, and it turns each entry into an ObjectNode under a hidden root, rebuilding those children
 * on every reloadEntries. Selections survive rebuilds as slash-separated path strings:
 * pathToString makes one from a TreePath, and selectPath walks the model by name to select it
 * again. Until the panel exists, methods that need the tree return early and the three display
 * flags read false.
 */
package com.telvifen.util.debug.objectviewer

import app.text.Messages
import com.telvifen.ui.CSwingComponent
import com.telvifen.util.debug.ClassFileLocator
import jp.telvifen.type_editor.image.LDImage
import jp.lanlanex.ui.layout.GapLayout
import jp.lanlanex.ui.layout.StackLayout
import jp.lanlanex.ui.widget.tree.CustomTree
import jp.lanlanex.util.ClipboardUtil
import jp.lanlanex.util.PropertyStore
import jp.lanlanex.util.TextComponentUtil
import jp.lanlanex.util.TreeUtil
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.event.TreeSelectionEvent
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

class ObjectViewer {
    /**
     * Hidden root, since the tree sets isRootVisible to false. Its children are one node per
     * entry, in list order, and reloadEntries replaces all of them on each call.
     */
    val rootNode: DefaultMutableTreeNode
    val treeModel: DefaultTreeModel

    /**
     * Ordered list of inspected values. putEntry keeps names unique by replacing in place. A
     * change here reaches the tree only on the next reloadEntries.
     */
    val entries: ArrayList<Entry> = ArrayList<Entry>()

    /**
     * Stays null until panel is first read. refreshSelection, selectPath, showPopupMenu and the
     * isShow flags all bail out while it is null.
     */
    private var viewerPanel: ViewerPanel? = null

    /**
     * The first read of panel builds the ViewerPanel. Its construction already calls
     * reloadEntries, so entries added before that point appear at once.
     */
    private val panelComponent: CSwingComponent<JPanel> by lazy {
        CSwingComponent<JPanel>(getOrCreatePanel())
    }


    val panel: CSwingComponent<JPanel>
        get() = panelComponent


    init {
        this.rootNode = DefaultMutableTreeNode("ROOT")
        this.treeModel = DefaultTreeModel(this.rootNode)

        // Debug output only. Both lines print the same node, because the model was just created
        // with rootNode as its root.
        System.out.printf("treeModel.getRoot() : %s\t\t\t\t\t@ObjectViewer\n", "" + this.treeModel.root)
        System.out.printf("rootNode : %s\t\t\t\t\t@ObjectViewer\n", "" + this.rootNode)
    }


    private fun getOrCreatePanel(): ViewerPanel {
        if (viewerPanel == null) {
            viewerPanel = ViewerPanel()
        }
        return viewerPanel!!
    }


    /**
     * Replacing keeps the entry's position. For example, entries a, b, c followed by putEntry("b",
     * v) gives a, b(v), c, while putEntry("d", v) appends d at the end.
     */
    fun putEntry(name: String, value: Any) {
        for (i in this.entries.indices) {
            if (this.entries.get(i).getName() == name) {
                this.entries.set(i, Entry(name, value))
                return
            }
        }
        this.entries.add(Entry(name, value))
    }

    /**
     * Rebuilds every top-level node and then reselects the current selection by its path string.
     * This way a changed option or changed entry is shown without losing the user's place.
     */
    fun refreshSelection() {
        val tree: CustomTree = viewerPanel?.tree ?: return
        val str: String? = pathToString(tree.getSelectionPath())

        viewerPanel?.reloadEntries(str)
    }

    /**
     * Reads the checkbox whose state PropertyStore binds under the "showstatic" key. The other two
     * flags below work the same way with their own keys.
     */
    val isShowStatic: Boolean
        get() {
            val t: JCheckBox = viewerPanel?.showStaticCheck ?: return false
            return t.isSelected
        }

    val isShowHashCode: Boolean
        get() {
            val t: JCheckBox = viewerPanel?.showHashCodeCheck ?: return false
            return t.isSelected
        }

    val isShowNullEntry: Boolean
        get() {
            val t: JCheckBox = viewerPanel?.showNullEntryCheck ?: return false
            return t.isSelected
        }


    //#region インナークラス
    inner class Entry(fieldName: String, fieldValue: Any) {
        /**
         * Both fields are fixed at construction, so putEntry swaps in a new Entry rather than
         * changing an existing one.
         */
        private val name: String
        private val value: Any


        init {
            this.name = fieldName
            this.value = fieldValue
        }

        fun getName(): String {
            return this.name
        }


        fun getValue(): Any {
            return this.value
        }
    }
    //#endregion インナークラス

    /**
     * 選択パスを '/' 区切りで文字列に変換する
     */
    fun pathToString(realPath: TreePath?): String? {
        // Walks from the selected node up to the root, prepending each ObjectNode label. The plain
        // root is not an ObjectNode, so it never shows up in the string. A null path gives null.
        var path: TreePath? = realPath
        var ps: String? = null
        while (path != null) {
            val n = path.getLastPathComponent()
            if (n is ObjectNode) {
                val name: String = n.label

                val o = n.getUserObject()

                // The separator is chosen by the node being prepended. For example, labels items,
                // [0] and x, where items holds a List, give "[0]/x" first and then "items[0]/x".
                // selectPath can split that form back apart.
                val splitter = if (o is List<*>) "" else "/"

                ps = name + (if (ps == null) "" else splitter + ps)
            }
            path = path.getParentPath()
        }

        return ps
    }


    /**
     * 指定パスのノードを選択する
     */
    fun selectPath(fullName: String?) {

        // Null or empty input leaves both the selection and the tree untouched.
        if (fullName == null || fullName.length == 0) {
            return
        }


        System.out.printf("=========================\t\t\t\t\t@@ObjectViewer.MyPanel\n")

        // Trailing empty pieces are dropped. So "a/b/" gives [a, b], and "/" gives nothing, which
        // the next check returns on.
        val items: Array<String> = fullName.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (items.size == 0) {
            return
        }


        var target: DefaultMutableTreeNode? = this.rootNode

        for (path in items) {
            if (target == null) {
                break
            }

            var namePart: String = path

            // "name[index]" をフィールド名と残りのインデックス部分に分ける
            while (true) {
                // The search starts at index 1 so that a piece which begins with '[' is not split
                // at its first character. For "items[0][1]", the loop looks up items, then [0],
                // then [1] as successive children.
                val p2 = namePart!!.indexOf('[', 1)
                val fieldName = if (p2 < 0) namePart else namePart.substring(0, p2)
                val rest = if (p2 < 0) null else namePart.substring(p2)

                val c: ObjectNode? = ObjectNode.findChild(fieldName, target!!)

                // A missing child ends the inner loop with target set to null. The outer loop then
                // stops at its null check.
                if (c == null) {
                    target = null
                    System.out.printf("not found : %s  ( fieldName = %s )\t\t\t\t\t@@ObjectViewer\n", fullName, fieldName)
                    break
                } else {
                    target = c
                }

                if (rest == null) {
                    break
                }
                namePart = rest
            }
        }

        // The name walk above runs on the model even without a panel, but there is no tree to
        // select in.
        val tree: CustomTree = viewerPanel?.tree ?: return

        // The old selection is always cleared, so an unresolved path leaves nothing selected
        // rather than keeping the previous row.
        tree.clearSelection()

        if (target != null) {
            val selPath: TreePath? = TreeUtil.getPath(target)

            tree.setSelectionPath(selPath)
            TreeUtil.showPath(tree, selPath, true)
        } else {
            tree.setSelectionPath(null)
        }
    }


    /**
     * Builds a new menu on each call. value is the node nearest the click, which the IDE item
     * uses. The copy item instead acts on the whole current selection.
     */
    fun showPopupMenu(e: MouseEvent, value: Any) {
        val menu = JPopupMenu()

        run {
            val item = JMenuItem("Open By IDE")
            item.addActionListener({ event -> openInIde(value, event) })
            menu.add(item)
        }

        run {
            val item = JMenuItem(Messages.translate("CORE-0360"))
            item.addActionListener({ event -> copySelectedEntries(this, event) })
            menu.add(item)
        }

        val tree: CustomTree = viewerPanel?.tree ?: return

        menu.show(tree, e.x, e.y)
    }

    inner class ViewerPanel : JPanel() {
        /**
         * The card panel holds only this one card, so showing it just makes sure the image label
         * is visible.
         */
        private var cardName: String = ""

        /**
         * Replaced with a new CustomTree on every buildLayout. Code that keeps a reference to an
         * older tree would be holding a component that is no longer shown.
         */
        var tree: CustomTree? = null
            private set

        lateinit var splitPane: JSplitPane

        lateinit var firstButton: JButton
        lateinit var secondButton: JButton

        lateinit var showStaticCheck: JCheckBox
        lateinit var showHashCodeCheck: JCheckBox
        lateinit var showNullEntryCheck: JCheckBox

        lateinit var pathField: JTextField
        lateinit var memoArea: JTextArea

        lateinit var scrollContent: JPanel
        lateinit var cardPanel: JPanel
        lateinit var cardLayout: CardLayout
        lateinit var imageLabel: JLabel

        init {
            this.cardName = "CARD_PREVIEW_IMAGE"

            this.buildLayout()
        }


        private fun buildLayout() {
            // The selection is read before removeAll and the tree swap, so it can be restored on
            // the new tree at the end.
            var selStr: String?
            if (tree == null) {
                selStr = null
            } else {
                val selPath = tree!!.getSelectionPath()
                selStr = pathToString(selPath)
            }


            //=================================================
            //
            //	再生成
            //
            //=================================================
            this.removeAll()

            // Every rebuilt tree shares the viewer's single treeModel, so the nodes are not
            // copied.
            this.tree = CustomTree(this@ObjectViewer.treeModel)
            this.tree!!.isRootVisible = false

            firstButton = JButton(Messages.translate("CORE-0355"))
            secondButton = JButton(Messages.translate("CORE-0356"))
            val thirdButton = JButton("GO")

            showStaticCheck = JCheckBox(Messages.translate("CORE-0357"))
            PropertyStore.bindButton("ObjectViewer.MyPanel", "showstatic", showStaticCheck, false)

            showHashCodeCheck = JCheckBox(Messages.translate("CORE-0358"))
            PropertyStore.bindButton("ObjectViewer.MyPanel", "checkShowHashCode", showHashCodeCheck, false)

            showNullEntryCheck = JCheckBox(Messages.translateText("null要素を表示"))
            PropertyStore.bindButton("ObjectViewer.MyPanel", "checkShowNullEntry", showNullEntryCheck, false)

            pathField = JTextField()
            TextComponentUtil.setup(pathField)
            PropertyStore.bindText("ObjectViewer.MyPanel", "tfpath", pathField, "")

            memoArea = JTextArea()
            TextComponentUtil.setup(memoArea)
            PropertyStore.bindText("ObjectViewer.MyPanel", "tfMemo", memoArea, "")

            // Listeners attach to the components just created. A rebuild makes new components,
            // which get their own listeners.
            firstButton!!.addActionListener({ e -> onRefreshClicked(this@ObjectViewer, e) })
            secondButton!!.addActionListener({ e -> onResetClicked(this, e) })
            showStaticCheck!!.addActionListener({ e -> onShowStaticChanged(this@ObjectViewer, e) })
            showHashCodeCheck!!.addActionListener({ e -> onShowHashCodeChanged(this@ObjectViewer, e) })
            showNullEntryCheck!!.addActionListener({ e -> onShowNullEntryChanged(this@ObjectViewer, e) })
            pathField!!.addActionListener({ e -> onPathEntered(this, this@ObjectViewer, e) })
            thirdButton.addActionListener({ e -> onPathApplied(this, this@ObjectViewer, e) })

            // Before a node expands, the listener asks that ObjectNode to load, which keeps child
            // creation lazy.
            this.tree!!.addTreeWillExpandListener(ObjectViewerTreeListener())
            this.tree!!.getSelectionModel().addTreeSelectionListener({ e -> onTreeSelectionChanged(e) })

            this.tree!!.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    try {
                        val tree = this@ViewerPanel.tree!!

                        val selectionPath: TreePath =
                            tree.getSelectionPath() ?: return

                        val path: TreePath = selectionPath

                        val s = pathToString(path)

                        // The path field mirrors the clicked selection, so the GO button or Enter
                        // can jump back to it later.
                        pathField!!.setText(s)


                        // On a single click, an LDImage is shown in the preview, and a
                        // DeformerItem reloads the tree with the path it reports selected.
                        if (e!!.getClickCount() == 1) {
                            val o = path.getLastPathComponent()

                            if (o is ObjectNode) {
                                val objectValue = o.getUserObject()

                                if (objectValue is LDImage) {
                                    val bi = objectValue.getBufferedImage()

                                    showImage(bi)
                                } else if (objectValue is DeformerItem) {
                                    reloadEntries(objectValue.getPath())
                                }
                            }
                        }
                    } catch (ex: java.lang.Exception) {
                        // Any failure in the click handling is printed and swallowed, so it does
                        // not propagate out of the Swing event dispatch.
                        ex.printStackTrace()
                    }
                }

                // Popup triggers are checked on both press and release because platforms differ on
                // which of the two reports isPopupTrigger.
                override fun mousePressed(e: MouseEvent?) {
                    if (e!!.isPopupTrigger()) {
                        this.showPopup(e)
                    }
                }

                override fun mouseReleased(e: MouseEvent?) {
                    if (e!!.isPopupTrigger()) {
                        this.showPopup(e)
                    }
                }

                fun showPopup(e: MouseEvent) {
                    val tree = this@ViewerPanel.tree!!

                    // Picks the row nearest the point, so clicking below the last row still
                    // targets that row.
                    val path = tree.getClosestPathForLocation(e.x, e.y)

                    val value = path.getLastPathComponent()

                    showPopupMenu(e, value)
                }
            })


            //-------------------------------------------------
            //		全体
            //-------------------------------------------------
            val leftPanel = JPanel(BorderLayout())

            run {
                val topPanel = JPanel(StackLayout())

                run {
                    val uiPanel = JPanel(GapLayout(2, 2))

                    uiPanel.add(firstButton)
                    uiPanel.add(showStaticCheck)
                    uiPanel.add(showHashCodeCheck)
                    uiPanel.add(showNullEntryCheck)
                    uiPanel.add(secondButton)

                    topPanel.add(uiPanel)
                }

                run {
                    val inputPanel = JPanel(BorderLayout())

                    inputPanel.add(pathField, BorderLayout.CENTER)
                    inputPanel.add(thirdButton, BorderLayout.EAST)

                    topPanel.add(inputPanel)
                }

                leftPanel.add(topPanel, BorderLayout.NORTH)
            }

            //-------------------------------------------------
            //		左
            //-------------------------------------------------
            leftPanel.add(JScrollPane(this.tree), BorderLayout.CENTER)

            //-------------------------------------------------
            //		右
            //-------------------------------------------------
            val rightPanel = JPanel(BorderLayout())

            run {
                val taPanel = JScrollPane(memoArea)

                scrollContent = JPanel(BorderLayout())
                cardLayout = CardLayout()
                cardPanel = JPanel(cardLayout)
                imageLabel = JLabel()

                cardPanel.add(imageLabel, this.cardName)
                cardLayout.show(cardPanel, this.cardName)

                scrollContent.add(cardPanel, BorderLayout.CENTER)

                // The memo area sits on top and the image preview below it. The divider position
                // is bound under "splitrightV" with a default of 300.
                val rightSplitPanel = JSplitPane(JSplitPane.VERTICAL_SPLIT, taPanel, scrollContent)

                PropertyStore.bindSplitPane("ObjectViewer.MyPanel", "splitrightV", rightSplitPanel, 300)

                rightPanel.add(rightSplitPanel, BorderLayout.CENTER)
            }


            //-------------------------------------------------
            //		結合
            //-------------------------------------------------
            splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel)

            PropertyStore.bindSplitPane("ObjectViewer.MyPanel", "splitleft", splitPane, 300)

            this.setLayout(BorderLayout())
            this.add(splitPane)


            // Rebuilds the nodes and restores the selection captured before removeAll.
            reloadEntries(selStr)


            this.doLayout()
            this.revalidate()
            this.repaint()
        }

        /**
         * インスペクト対象インスタンスを設定する
         */
        fun reloadEntries(selStr: String?) {
            // Every call discards the old nodes and their expansion state. When there are no
            // entries, it returns right after clearing.
            this@ObjectViewer.rootNode.removeAllChildren()

            if (this@ObjectViewer.entries.size == 0) {
                return
            }


            // Each entry gets a fresh ObjectNode built from its current name and value.
            for (i in this@ObjectViewer.entries.indices) {
                this@ObjectViewer.entries.get(i)?.let { ce ->
                    val node: ObjectNode = ObjectNode(this@ObjectViewer, ce.getName(), ce.getValue())
                    this@ObjectViewer.rootNode.add(node)
                }
            }

            // Tells the tree the whole structure changed. This must happen before selectPath,
            // whose TreePath is built from the new nodes.
            treeModel.reload()

            if (selStr != null) {
                selectPath(selStr)
            }

            tree!!.revalidate()
            tree!!.repaint()
        }

        /**
         * Replaces the preview icon and brings the image card to the front.
         */
        fun showImage(image: BufferedImage) {
            imageLabel!!.setIcon(ImageIcon(image, ""))

            cardLayout!!.show(cardPanel, this.cardName)
        }


        // イベントリスナ
        private fun onRefreshClicked(a_: ObjectViewer, e: ActionEvent?) {
            a_.refreshSelection()
        }

        /**
         * Reset rebuilds the whole panel and a new tree, keeping the selection by path string.
         */
        private fun onResetClicked(b_: ViewerPanel, e: ActionEvent?) {
            b_.buildLayout()
        }

        /**
         * Each option change triggers a full refresh, so the nodes are recreated under the new
         * checkbox state.
         */
        private fun onShowStaticChanged(a_: ObjectViewer, e: ActionEvent?) {
            a_.refreshSelection()
        }

        private fun onShowHashCodeChanged(a_: ObjectViewer, e: ActionEvent?) {
            a_.refreshSelection()
        }

        private fun onShowNullEntryChanged(a_: ObjectViewer, e: ActionEvent?) {
            a_.refreshSelection()
        }

        /**
         * Enter in the path field and the GO button below do the same thing: they select the typed
         * path.
         */
        private fun onPathEntered(b_: ViewerPanel, a_: ObjectViewer, e: ActionEvent?) {
            a_.selectPath(b_.pathField!!.getText())
        }

        private fun onPathApplied(b_: ViewerPanel, a_: ObjectViewer, e: ActionEvent?) {
            a_.selectPath(b_.pathField!!.getText())
        }

        private fun onTreeSelectionChanged(e: TreeSelectionEvent?) {
        }
    }

    companion object {
        private var instance : ObjectViewer? = null

        /**
         * Creates the shared viewer on the first call and returns that same object afterwards.
         */
        fun getInstance(): ObjectViewer {
            if (instance == null) {
                instance = ObjectViewer()
            }
            return instance!!
        }


        /**
         * Does nothing if the panel, the tree or a selection is missing.
         */
        private fun copySelectedEntries(a_: ObjectViewer, e: ActionEvent?) {
            val t = a_.viewerPanel ?: return

            val tree = t.tree ?: return

            val paths = tree.getSelectionPaths() ?: return

            // Each selected ObjectNode adds its toString and a newline, so two selected nodes give
            // "A\nB\n". Non-ObjectNode paths are skipped.
            var s = ""
            for (path in paths) {
                val n = path.getLastPathComponent()

                if (n is ObjectNode) {
                    s += n.toString() + "\n"
                }
            }

            ClipboardUtil.copy(s)
        }

        /**
         * Acts only on an ObjectNode whose user object is not null, passing that object to
         * ClassFileLocator.open.
         */
        private fun openInIde(value: Any, e: ActionEvent?) {
            if (value is ObjectNode) {
                val objectValue = value.getUserObject() ?: return

                ClassFileLocator.open(objectValue)
            }
        }
    }
}
