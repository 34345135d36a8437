/*
 * Loads the palette's tool icons as shared image objects, each built by HiDPIUtils.createIcon from
 * a ResolutionImageSet that names one PNG under image/icons. Every property lives in the companion
 * object, so callers read them without creating a ToolIcons instance. Touching any one of them
 * initializes the companion and loads all of the images together. Most tools pair a public
 * default-state icon with a private disabled-state icon, read from a file with the same stem
 * ending in _Disabled. The functions at the end return selected icons under mesh-editing operation
 * names and hand back the same instances as the properties.
 */
package com.telvifen.cubism.view.palette.tool.toolMode

import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon

/**
 * ツールアイコンのコレクション.
 */
class ToolIcons {
    /**
     * Kotlin initializes a companion's properties once, in declaration order, when the companion
     * is first accessed. No property here reads another, so the order matters only as load order.
     */
    companion object {
        /**
         * File names follow Stem_WIDTHxHEIGHT_State.png: here the stem is DeformBrush, the size is
         * 32x32 and the state is Default. Its disabled twin on the next line changes only the
         * state part, so a new tool needs both files and a copied pair of lines.
         */
        val deformBrushIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/DeformBrush_32x32_Default.png"))
        /**
         * Disabled variants are private, so nothing outside this companion can read them; exposing
         * one means changing its visibility, not adding another load.
         */
        private val deformBrushDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/DeformBrush_32x32_Disabled.png"))
        /** 範囲拡大ツールのアイコン */
        val expansionBrushIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ExpansionBrush_32x32_Default.png"))
        private val expansionBrushDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ExpansionBrush_32x32_Disabled.png"))
        val reshapeBrushIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ReshapeBrush_32x32_Default.png"))
        private val reshapeBrushDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ReshapeBrush_32x32_Disabled.png"))
        /** テクスチャ自動編集のアイコン */
        val textureEditAutoIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/TextureEditAuto_32x32_Default.png"))
        private val textureEditAutoDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/TextureEditAuto_32x32_Disabled.png"))
        /**
         * Its file name marks it as 16x16 rather than the 32x32 of the tool icons, and it has no
         * paired disabled image, so layouts that place it beside tool icons must allow for the
         * size difference.
         */
        val thinCaretDownIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ThinCaretDown_16x16_Default.png"))

        /** 矢印ツールのアイコン */
        val arrowIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Arrow_32x32_Default.png"))
        /**
         * From here the mesh-editing tool icons begin; arrow through pathMesh are the ones the
         * accessor functions at the end hand out.
         */
        private val arrowDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Arrow_32x32_Disabled.png"))
        /** 範囲選択ツールのアイコン */
        val lassoIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Lasso_32x32_Default.png"))
        private val lassoDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Lasso_32x32_Disabled.png"))
        /** 頂点追加ツールのアイコン */
        val penPlusIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PenPlus_32x32_Default.png"))
        private val penPlusDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PenPlus_32x32_Disabled.png"))
        /** 頂点削除ツールのアイコン */
        val penMinusIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PenMinus_32x32_Default.png"))
        private val penMinusDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PenMinus_32x32_Disabled.png"))
        /** 領域削除ツールのアイコン */
        val eraserIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Eraser_32x32_Default.png"))
        private val eraserDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Eraser_32x32_Disabled.png"))
        /** 領域分割ツールのアイコン */
        val subdivideIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Subdivide_32x32_Default.png"))
        private val subdivideDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Subdivide_32x32_Disabled.png"))
        /** パスメッシュ編集ツールのアイコン */
        val pathMeshIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PathMesh_32x32_Default.png"))
        private val pathMeshDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PathMesh_32x32_Disabled.png"))
        /** ゴミ箱のアイコン */
        val trashIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Trash_32x32_Default.png"))
        private val trashDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Trash_32x32_Disabled.png"))
        /**
         * PenPointPlus and PenPointMinus are different files from PenPlus and PenMinus above;
         * pointAdd and pointRemove at the end return the PenPlus and PenMinus icons, not these.
         */
        val penPointPlusIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PenPointPlus_32x32_Default.png"))
        private val penPointPlusDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PenPointPlus_32x32_Disabled.png"))
        val penPointMinusIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PenPointMinus_32x32_Default.png"))
        private val penPointMinusDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PenPointMinus_32x32_Disabled.png"))
        /**
         * Each of the next pairs loads one Default and one Disabled PNG for a single stem, and
         * only the Default icon is public.
         */
        val penLinePathIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PenLinePath_32x32_Default.png"))
        private val penLinePathDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PenLinePath_32x32_Disabled.png"))
        val toCornerIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ToCorner_32x32_Default.png"))
        private val toCornerDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ToCorner_32x32_Disabled.png"))
        /**
         * editOpacity and editWidth are separate images from pickOpacityToArtPath and
         * pickWidthToArtPath further down; each stem is its own PNG.
         */
        val editOpacityIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/EditOpacity_32x32_Default.png"))
        private val editOpacityDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/EditOpacity_32x32_Disabled.png"))
        val editWidthIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/EditWidth_32x32_Default.png"))
        private val editWidthDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/EditWidth_32x32_Disabled.png"))
        /** ArtPathWithStroke-Create(線の生成(ArtPathWithStroke作成)のアイコン) */
        val createArtPathWithStrokeIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ArtPathWithStroke-Create_32x32_Default.png"))
        private val createArtPathWithStrokeDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ArtPathWithStroke-Create_32x32_Disabled.png"))
        /** ArtPathWithStroke-Edit(線の編集(ArtPathWithStrokeの編集)のアイコン) */
        val editArtPathWithStrokeIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ArtPathWithStroke-Edit_32x32_Default.png"))
        private val editArtPathWithStrokeDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ArtPathWithStroke-Edit_32x32_Disabled.png"))
        /** ArtPathを結合のアイコン */
        val connectArtPathIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ConnectArtPath_32x32_Default.png"))
        private val connectArtPathDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ConnectArtPath_32x32_Disabled.png"))
        /** ArtPathの結合を解除のアイコン */
        val disconnectArtPathIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/DisConnectArtPath_32x32_Default.png"))
        /**
         * The file stem is spelled DisConnectArtPath with a capital C, while the property is named
         * disconnectArtPath. Resource lookups inside a jar are case-sensitive, so any rename of
         * the file must keep this path string in step.
         */
        private val disconnectArtPathDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/DisConnectArtPath_32x32_Disabled.png"))
        /** ArtPathの自動作成のアイコン */
        val autoCreateArtPathIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/AutoCreateArtPath_32x32_Default.png"))
        private val autoCreateArtPathDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/AutoCreateArtPath_32x32_Disabled.png"))
        /** (ArtPathの分割・分類)個別に分割するのアイコン */
        val createArtPathIndividuallyIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CreateArtPathIndividually_32x32_Default.png"))
        private val createArtPathIndividuallyDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CreateArtPathIndividually_32x32_Disabled.png"))
        /** ArtPathを選択で新規作成のアイコン */
        val createArtPathCollectIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CreateArtPathCollect_32x32_Default.png"))
        private val createArtPathCollectDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CreateArtPathCollect_32x32_Disabled.png"))
        /** 輪郭線を近似のアイコン */
        val fitLineContourIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FitLineContour_32x32_Default.png"))
        private val fitLineContourDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FitLineContour_32x32_Disabled.png"))
        /** 輪郭線に制御点を挿入のアイコン */
        val addCtrlPointToContourIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/AddCtrlPointToContour_32x32_Default.png"))
        private val addCtrlPointToContourDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/AddCtrlPointToContour_32x32_Disabled.png"))
        /** 中心線を近似のアイコン */
        val fitLineCenterIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FitLineCenter_32x32_Default.png"))
        private val fitLineCenterDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FitLineCenter_32x32_Disabled.png"))
        val pickAllToArtPathIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PickAllToArtPath_32x32_Default.png"))
        private val pickAllToArtPathDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PickAllToArtPath_32x32_Disabled.png"))
        /** 色のコピーのアイコン */
        val pickColorToArtPathIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PickColorToArtPath_32x32_Default.png"))
        private val pickColorToArtPathDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PickColorToArtPath_32x32_Disabled.png"))
        /** 不透明度のコピーのアイコン */
        val pickOpacityToArtPathIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PickOpacityToArtPath_32x32_Default.png"))
        private val pickOpacityToArtPathDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PickOpacityToArtPath_32x32_Disabled.png"))
        /** 線の太さのコピーのアイコン */
        val pickWidthToArtPathIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PickWidthToArtPath_32x32_Default.png"))
        private val pickWidthToArtPathDisabledIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PickWidthToArtPath_32x32_Disabled.png"))
        /** Controller-シングルポイント新規作成のアイコン */
        val addSinglePointControllerIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/AddSinglePointController_32x32_Default.png"))
        /** Controller-指定方向新規作成のアイコン */
        val addDirectionControllerIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/AddDirectionController_32x32_Default.png"))
        /** Controller削除のアイコン */
        val removeControllerIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/RemoveController_32x32_Default.png"))

        /** 設定ボタンのアイコン */
        private val settingsIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Setting_24x24_Default.png"))

        // メッシュ編集ツールのアイコン
        fun arrow(): CIcon = arrowIcon
        /**
         * Accessors in this group return the very objects held by the properties above. Each call
         * therefore shares one CIcon instead of loading the file again.
         */
        fun lasso(): CIcon = lassoIcon
        /**
         * pointAdd and pointRemove map the point-edit operations to the penPlus and penMinus
         * images. Pointing either at the PenPoint icons means changing only these bodies.
         */
        fun pointAdd(): CIcon = penPlusIcon
        fun pointRemove(): CIcon = penMinusIcon
        fun eraser(): CIcon = eraserIcon
        fun subdivideMesh(): CIcon = subdivideIcon
        /**
         * strokeMesh is served by the PathMesh image, so the stroke-based mesh operation and the
         * path mesh tool show the same picture.
         */
        fun strokeMesh(): CIcon = pathMeshIcon
        /** 自動メッシュ生成（テクスチャ自動編集）のアイコン */
        fun autoMesh(): CIcon = textureEditAutoIcon
        /**
         * settings() is the only public route to settingsIcon, which is private and, by its file
         * name, 24x24 rather than the 32x32 of the tool icons.
         */
        fun settings(): CIcon = settingsIcon
    }
}
