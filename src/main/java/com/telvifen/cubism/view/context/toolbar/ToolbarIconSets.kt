package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons
import com.telvifen.cubism.view.context.guiEntity.GIconSet
import com.telvifen.graphics.CWritableImage

/** The toolbar's image loader, as the icon set files name it. */
val ModelingToolbar.ToolbarIcons.icons: ModelingToolbar.ToolbarIcons
    get() = this

/** Loads a toolbar image by its name (see [ModelingToolbar.ToolbarIcons.loadToolbarIcon]). */
fun ModelingToolbar.ToolbarIcons.loadImage(name: String): CWritableImage = loadToolbarIcon(name)

/** Builds the icon set of one of the toolbar's icon factories, loading its images. */
fun (() -> ButtonIcons).createIcons(): GIconSet = this()
