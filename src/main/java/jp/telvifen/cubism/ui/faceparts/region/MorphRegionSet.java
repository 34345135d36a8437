/*
 * Builds a region set from a Model's draw data. It keeps only the DDMorph entries, wrapping each
 * one in a MorphRegion in scan order. It then stores them in the inherited regions array. Each
 * MorphRegion takes its bounds and center from the morph and runs image analysis on a 64×64
 * thumbnail when it is constructed.
 */
package jp.telvifen.cubism.ui.faceparts.region;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import jp.telvifen.type_editor.EditorPoint;
import jp.telvifen.type_editor.LDRectF;
import jp.lanlanex.model3Dp.IDa;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.model3Dp.parts.draw.data.DDMorph;
import jp.lanlanex.model3Dp.parts.draw.data.IDrawData;

public class MorphRegionSet extends RegionSet
{
	Model model;

	private MorphRegionSet()
	{
	}

	/**
	 * RegionSetインスタンスを生成し、返します。
	 */
	public static MorphRegionSet create(Model model)
	{
		MorphRegionSet regionSet = new MorphRegionSet();

		regionSet.model = model;

		IDrawData[] datas = model.getDrawContext().getDrawDataArray();

		ArrayList<MorphRegion> list = new ArrayList<MorphRegion>();

		// Morphを抽出
		for(int i = 0; i < datas.length; i++)
		{
			IDrawData obj = datas[i];

			if(obj instanceof DDMorph)
			{
				// The index is the list size before the add, so morphs are numbered 0, 1, 2… over
				// morphs only; morphs at array positions 1 and 4 get indices 0 and 1.
				int index = list.size();
				// MorphRegion is an inner class, so it has to be created through the set instance.
				list.add(regionSet.new MorphRegion((DDMorph) obj, index));
			}
		}

		regionSet.regions = list.toArray(new MorphRegion[] {});

		return regionSet;
	}

	/**
	 * サムネイル画像・最小バウンドの矩形・中心位置による情報記録クラスです。
	 */
	public class MorphRegion extends Region
	{
		DDMorph morph;

		MorphRegion(DDMorph morph, int index)
		{
			this.morph = morph;
			this.index = index;

			double wid = 0, hei = 0;

			bounds = new LDRectF(morph.getBoundsRect());
			center = new EditorPoint(bounds.getCenterX(), bounds.getCenterY());
			int imgw = 64;
			int imgh = 64;


			// 重みを計算（矩形の長辺の二乗に比例）
			if(bounds.width > bounds.height)
				wid = hei = bounds.width;
			else
				wid = hei = bounds.height;

			BufferedImage image = morph.getThumbnail(imgw, imgh);
			// The weight factor is the square of the longer bounds side over the 4096 thumbnail
			// pixels; bounds of 128×64 give 128·128/4096 = 4 per estimated pixel.
			analyzeImage(image, wid * hei / (imgw * imgh));
		}

		public IDa.DrawData getDrawDataId()
		{
			return this.morph.getDrawDataID();
		}

		@Override
		public String toString()
		{
			return String.format("[%2d : %s]", this.index, morph.getDrawDataID());
		}
	}
}
