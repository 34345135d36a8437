/*
 * Turns each art mesh of a ModelTemplate into an analyzed region. create sets the template first,
 * then builds one TemplateRegion per art mesh in list order, so each region's index equals its
 * position. It assigns the finished list to regions only after every region is built. Each
 * TemplateRegion copies the mesh bounds, derives its center from them and runs analyze on a
 * 64-wide texture of the mesh. All texture sampling therefore happens while the group is being
 * created.
 */
package com.telvifen.cubism.doc.modeling.ui.template.region

import com.telvifen.cubism.doc.modeling.ui.template.ArtMeshWrapper
import com.telvifen.cubism.doc.modeling.ui.template.ModelTemplate
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDrawableGuid

class TemplateRegionGroup : RegionGroup() {

    /**
     * 対象のテンプレート。
     */
    lateinit var template: ModelTemplate

    /**
     * [Region] 実装。テンプレートの ArtMesh1つ分に対応。
     */
    inner class TemplateRegion(
        /**
         * 対応する ArtMesh。
         */
        private val part: ArtMeshWrapper, index: Int
    ) : Region() {

        val drawable: CDrawableGuid
            get() = part.drawableGuid

        init {


            // 初期化
            this.index = index
            this.bounds = GRectF(part.bounds)

            // リージョンの中心を割り出す。
            val boundsWork = this.bounds
            this.center = GVector2(boundsWork!!.centerX, boundsWork.centerY)


            // 画像をAnalyzeする。
            val textureWidth = 64
            val textureHeight = 64
            // The longer bounds side squared, divided by 64 * 64, becomes the area factor. Bounds
            // of 128 x 96 give 16384 / 4096 = 4, so an estimated 1000 opaque texture pixels yield
            // weight 4000.
            var size = bounds!!.width
            if (size < bounds!!.height) {
                size = bounds!!.height
            }

            analyze(part.getTexture(textureWidth).jBufferedImage, size * size / (textureWidth * textureHeight))
        }


        /**
         * デバッグ用文字列。
         *
         * @return デバッグ用文字列。
         */
        override fun toString(): String {
            // The index is padded to two characters, e.g. "[ 3 : ...]".
            return "[%2d : %s]".format(index, part.drawableId)
        }
    }

    companion object {

        /**
         * [TemplateRegionGroup] を作成。
         * @param template 対象のテンプレート。
         *
         * @return 生成されたオブジェクト。
         */
        fun create(template: ModelTemplate): TemplateRegionGroup {
            // インスタンス作成。
            val group = TemplateRegionGroup()

            // テンプレートを備える。
            group.template = template

            // Part (ArtMesh)毎にRegionに変換する。
            val regions = ArrayList<Region>()
            for (part in template.artMeshes) {
                // TemplateRegion is an inner class, so it is created through the group instance;
                // regions.size before each add gives consecutive indices from 0.
                regions.add(group.TemplateRegion(part, regions.size))
            }


            // Regionリストを備える。
            group.regions = regions
            return group

        }
    }
}
