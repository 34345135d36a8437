/*
 * Supplies the palette's 16x16 icons as properties of a single object, each one built by wrapping
 * a resource path under image/icons in a ResolutionImageSet and passing it to
 * HiDPIUtils.createIcon. Most icons are created eagerly, in declaration order, on first access to
 * the object. The four opacity-compositing icons and the aliased variants are built on first read
 * through lazy delegates. Each aliased variant comes from createAliasedIcon, which paints a base
 * icon and then the shared alias overlay onto a new image.
 */
package com.telvifen.cubism.view.palette

import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ImageType
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.type.CImageIcon

object PaletteIcons {

    /**
     * Eager icons load during object initialisation, so the first access to any property of
     * PaletteIcons loads all of them at once.
     */
    val artmeshIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Artmesh-Colored_16x16_Default.png"))

    val warpDefIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/WarpDef-Colored_16x16_Default.png"))

    /**
     * The setter is private and nothing in this object assigns the property again, so for readers
     * it behaves like the val icons above.
     */
    var rotDefIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/RotDef-Colored_16x16_Default.png"))
        private set

    var glueIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Glue-Colored_16x16_Default.png"))
        private set

    var artPathIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ArtPath-Colored_16x16_Default.png"))
        private set

    var folderIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Folder_16x16_Default.png"))
        private set
    var folderOpenIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderOpen_16x16_Default.png"))
        private set
    var folderGroupIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderGroup_16x16_Default.png"))
        private set
    var folderGroupOpenIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderGroupOpen_16x16_Default.png"))
        private set

    var caretDownIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CaretDown_16x16_Default.png"))
        private set
    var caretRightIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CaretRight_16x16_Default.png"))
        private set

    /** The icons of the ways of compositing the opacity other than the usual one (loaded when first shown). */
    val alphaOverIcon: CIcon by lazy { HiDPIUtils.createIcon(ResolutionImageSet("image/icons/AlphaOut_16x16_Default.png")) }
    /**
     * Kotlin's default lazy mode is synchronized, so each of these icons is loaded at most once,
     * even if it is first read from several threads.
     */
    val atopIcon: CIcon by lazy { HiDPIUtils.createIcon(ResolutionImageSet("image/icons/AlphaAtop_16x16_Default.png")) }
    val conjointOverIcon: CIcon by lazy { HiDPIUtils.createIcon(ResolutionImageSet("image/icons/AlphaConjoint_16x16_Default.png")) }
    val disjointOverIcon: CIcon by lazy { HiDPIUtils.createIcon(ResolutionImageSet("image/icons/AlphaDisjoint_16x16_Default.png")) }

    var folderSketchIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderSketch_16x16_Default.png"))
        private set
    private var folderSketchOpenIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderSketchOpen_16x16_Default.png"))
    private var folderGroupSketchIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderGroupSketch_16x16_Default.png"))
    private var folderGroupSketchOpenIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderGroupSketchOpen_16x16_Default.png"))

    /**
     * Several of these colored icons also serve as the base images for the lazy aliased variants
     * further down.
     */
    var folderColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Folder-Colored_16x16_Default.png"))
        private set
    var folderOpenColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderOpen-Colored_16x16_Default.png"))
        private set
    var fileColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/File-Colored_16x16_Default.png"))
        private set
    var folderGroupColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderGroup-Colored_16x16_Default.png"))
        private set
    var folderGroupOpenColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderGroupOpen-Colored_16x16_Default.png"))
        private set
    var folderSketchColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderSketch-Colored_16x16_Default.png"))
        private set
    var folderSketchOpenColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderSketchOpen-Colored_16x16_Default.png"))
        private set
    var folderGroupSketchColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderGroupSketch-Colored_16x16_Default.png"))
        private set
    var folderGroupSketchOpenColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderGroupSketchOpen-Colored_16x16_Default.png"))
        private set
    var folderRenderingGroupSketchColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderRenderingGroupSketch-Colored_16x16_Default.png"))
        private set
    var folderRenderingGroupSketchOpenColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderRenderingGroupSketchOpen-Colored_16x16_Default.png"))
        private set
    var folderRenderingGroupColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderRenderingGroup-Colored_16x16_Default.png"))
        private set
    var folderRenderingGroupOpenColoredIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FolderRenderingGroupOpen-Colored_16x16_Default.png"))
        private set
    var overlapOverIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/OverlapOver_16x16_Default.png"))
        private set
    var overlapOutIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/OverlapOut_16x16_Default.png"))
        private set
    var overlapAtopIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/OverlapAtop_16x16_Default.png"))
        private set
    var overlapConjointOverIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/OverlapConjointOver_16x16_Default.png"))
        private set
    var overlapDisjointOverIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/OverlapDisjointOver_16x16_Default.png"))
        private set

    /**
     * The overlay that createAliasedIcon draws over a base icon; it is private, so callers only
     * ever get the composed results.
     */
    private val aliasIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Alias_16x16_Default.png"))

    // 元のアイコンにエイリアス用アイコンを重ねたアイコン（遅延初期化でキャッシュする）
    val lazyArtPathIcon: CIcon by lazy { createAliasedIcon(artPathIcon) }

    /**
     * Each aliased variant reads its base property on first access and caches the composition;
     * because the bases are never reassigned, the cached image cannot fall out of step with its
     * base.
     */
    val lazyFolderColoredIcon: CIcon by lazy { createAliasedIcon(folderColoredIcon) }
    val lazyFolderSketchIcon: CIcon by lazy { createAliasedIcon(folderSketchIcon) }

    val lazyFolderGroupColoredIcon: CIcon by lazy { createAliasedIcon(folderGroupColoredIcon) }
    val lazyFolderSketchColoredIcon: CIcon by lazy { createAliasedIcon(folderSketchColoredIcon) }
    val lazyFolderRenderingGroupColoredIcon: CIcon by lazy { createAliasedIcon(folderRenderingGroupColoredIcon) }
    val lazyFolderRenderingGroupSketchColoredIcon: CIcon by lazy { createAliasedIcon(folderRenderingGroupSketchColoredIcon) }

    /**
     * Composes a new icon rather than changing the base, so the plain and aliased forms of an icon
     * both stay available.
     */
    private fun createAliasedIcon(icon: CIcon): CIcon {
        // The INT_ARGB type gives the result an alpha channel, so transparent areas of both source
        // images stay transparent.
        val image = CWritableImage(16, 16, ImageType.INT_ARGB)

        val graphics = image.graphics
        graphics.drawImage(icon.createImage(), 0, 0)
        // The overlay is drawn after the base at the same origin, so the alias mark lands on top
        // wherever the two overlap.
        graphics.drawImage(aliasIcon.createImage(), 0, 0)

        // The result wraps one fixed 16x16 image, unlike the other icons, which come from a
        // ResolutionImageSet through HiDPIUtils.
        return CImageIcon(image)
    }

    /**
     * This icon is loaded straight from its own file and not composed, and it is eager like the
     * other non-lazy icons.
     */
    val aliasDisabledIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Alias_16x16_Disabled.png"))

}
