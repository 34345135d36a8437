package com.telvifen.ui.tree

import java.awt.datatransfer.DataFlavor
import javax.activation.ActivationDataFlavor
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Provide DataFlavor which treat with tree. It is used by drag and drop tree.
 */
val treeItemFlavor: DataFlavor = ActivationDataFlavor(
    Array<DefaultMutableTreeNode>::class.java,
    "application/x-java-jvm-local-objectref",
    "Array of DefaultMutableTreeNode"
)

/**
 * The tree's data flavors in call form ([treeItemFlavor]).
 */
object TreeFlavors {
    val instance get() = this

    val treeItemFlavor: DataFlavor
        get() = com.telvifen.ui.tree.treeItemFlavor
}
