/*
 * Presents an entity as an inspector tree node showing its name and icon, with a default icon when
 * none is set. Its child rows are the components, a fixed separator string, then the child
 * entities. The context menu gains a submenu that creates a text, sphere, cube or cylinder child
 * under the entity, plus an item that detaches the entity from its parent; each action refreshes
 * the node afterwards.
 */
package com.telvifen.graphics3d.entity

import app.text.Messages
import com.telvifen.graphics3d.geometry.GTextEntity
import com.telvifen.graphics3d.geometry.GeometryFactory
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CArrayList
import com.telvifen.type.CIcon
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.FontFactory
import com.telvifen.util.UUOption

class GEntityTreeAccess(private val host: GEntity) : ListTreeAccess(host) {
    override fun getText(treeNode: TreeSelector): String {
        return host.entityName.toString()
    }

    override fun getIcon(treeNode: TreeSelector): CIcon {
        return host.entityIcon ?: CIcon.defaultIcon()
    }

    override fun getChildren(treeNode: TreeSelector): List<*> {
        // Elements are components, one String and entities, so consumers must handle all three;
        // the separator is present even with no components or children.
        val children = CArrayList<Any>()
        children.addAll(host.components.entities)
        children.add("--- children ---")
        children.addAll(host.children.list)
        return children
    }

    override fun canShowMenu(contextMenu: ContextMenu, treeNode: TreeSelector): Boolean {
        // The base menu is built first and its result is returned unchanged; the items below are
        // added whatever it returns.
        val _super = super.canShowMenu(contextMenu, treeNode)
        val menu = CMenu(Messages.identity("3Dオブジェクト"))

        var text = CMenuItem(Messages.identity("テキスト"))
        text.addOnAction {
            val str = UUOption.promptText(Messages.identity("テキスト"))
            // A cancelled prompt creates nothing.
            if (str == null) {
                return@addOnAction
            }
            val entity = GTextEntity(str, FontFactory.dialogFont(100))
            entity.transform.position.set(0F, 0F, 100F)
            host.children.add(entity)
            treeNode.update()
        }
        menu.add(text)

        var sphere = CMenuItem(Messages.identity("球"))
        sphere.addOnAction {
            val str = UUOption.promptText(Messages.translate("COR3-0067"))
            // A cancelled prompt gives scale 1, "2.5" gives uniform scale 2.5 on all axes, and
            // non-numeric text makes toFloat throw inside the action.
            var sca = str?.toFloat() ?: 1F
            val entity = GeometryFactory.createSphere()
            entity.transform.scale.set(sca, sca, sca)
            host.children.add(entity)
            treeNode.update()
        }
        menu.add(sphere)

        var cube = CMenuItem(Messages.identity("立方体"))
        cube.addOnAction {
            val str = UUOption.promptText(Messages.translate("COR3-0067"))
            // Same scale rule as the sphere item.
            var sca = str?.toFloat() ?: 1F
            val entity = GeometryFactory.createCube()
            entity.transform.scale.set(sca, sca, sca)
            host.children.add(entity)
            treeNode.update()
        }
        menu.add(cube)

        var cylinder = CMenuItem(Messages.identity("円筒"))
        cylinder.addOnAction {
            val str = UUOption.promptText(Messages.translate("COR3-0067"))
            // Same scale rule as the sphere item.
            var sca = str?.toFloat() ?: 1F
            val entity = GeometryFactory.createCylinder()
            entity.transform.scale.set(sca, sca, sca)
            host.children.add(entity)
            treeNode.update()
        }
        menu.add(cylinder)

        contextMenu.addMenuItem(menu)
        var remove = CMenuItem(Messages.translate("CUBI-0135"))
        remove.addOnAction {
            // A root entity with no parent is left alone; otherwise the parent's remove also
            // clears this entity's parent link.
            host.parentEntity?.children?.remove(host)
            treeNode.update()
        }
        contextMenu.addMenuItem(remove)
        return _super
    }
}
