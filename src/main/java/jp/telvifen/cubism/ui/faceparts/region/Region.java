/*
 * Holds per-region features that subclasses fill: they set bounds, center and index and then call
 * analyzeImage. analyzeImage samples the pixels and counts those that are not near-transparent. It
 * also finds their bounding rectangle and average color and groups them into color clusters sorted
 * by size. The accessors only return the stored fields.
 */
package jp.telvifen.cubism.ui.faceparts.region;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.telvifen.cubism.ui.face.parts.ColorCluster;
import jp.telvifen.type_editor.EditorPoint;
import jp.telvifen.type_editor.LDRect;
import jp.telvifen.type_editor.LDRectF;
import jp.lanlanex.graphics.ImageTools;

/**
 * 最上位の構造に最も近い、特徴量とルックアップノード情報だけのリージョン情報。
 * パーツの配置を決定するためのメトリクス分析、画像分析済みのデータです。
 */
public abstract class Region
{
	protected ArrayList<ColorCluster> colors = new ArrayList<ColorCluster>();

	// 座標のバウンド
	protected LDRectF bounds;
	protected EditorPoint center;
	protected int index;
	protected LDRect rect;

	// 面積、重さ、平均色
	protected int pixelCount;
	protected double weight;
	protected int avgRed;
	protected int avgGreen;
	protected int avgBlue;

	public double getWidth()
	{
		return getBounds().width;
	}

	public double getHeight()
	{
		return getBounds().height;
	}

	/**
	 * Returns 0 when there are no clusters; after analyzeImage has sorted them, the first cluster
	 * is the most populous.
	 */
	public int getTopColor()
	{
		if(colors.size() == 0)
		{
			return 0;
		}
		return colors.get(0).getColor();
	}

	public int getAverageColor()
	{
		// Packs the averages into an ARGB int with full alpha; averages 255, 128, 0 give
		// 0xFFFF8000.
		return 0xFF000000 | (avgRed & 0xFF) << 16 | (avgGreen & 0xFF) << 8
				| (avgBlue & 0xFF);
	}

	// アクセッサ
	public LDRectF getBounds()
	{
		return bounds;
	}

	public EditorPoint getCenter()
	{
		return center;
	}

	public int getIndex()
	{
		return index;
	}

	public int getPixelCount()
	{
		return pixelCount;
	}

	public double getWeight()
	{
		return weight;
	}

	public int getRegionId()
	{
		return index;
	}

	public LDRect getRect()
	{
		return rect;
	}

	@Override
	public String toString()
	{
		return "Region[" + getRegionId() + "]";
	}

	/**
	 * 指定イメージを分析し、各種分析情報を更新する
	 * @param image 分析対象のBufferedImage
	 */
	public void analyzeImage(BufferedImage image, double weight2)
	{
		int width = image.getWidth();
		int validPixels = 0;

		int[] w_pixels = ImageTools.getPixels(image);

		// Takes every shift-th pixel, giving about 1000 samples: a 64×64 image (4096 pixels) gives
		// shift 4, and images under 2000 pixels get shift 1.
		int shift = w_pixels.length / 1000;
		if(shift < 1)
		{
			shift = 1;
		}

		int minx = Integer.MAX_VALUE;		  // LeftTop
		int miny = Integer.MAX_VALUE;		  // LeftTop
		int maxx = Integer.MIN_VALUE;		  // RightBottom
		int maxy = Integer.MIN_VALUE;		  // RightBottom
		avgRed = 0;
		avgGreen = 0;
		avgBlue = 0;

		for(int i = 0; i < w_pixels.length; i += shift)
		{
			int pixel = w_pixels[i];

			int alpha = (pixel >>> 24) & 0xFF;
			// Pixels with alpha up to 0x0A are skipped entirely, so they add nothing to the
			// counts, the bounds, the averages or the clusters.
			if(alpha <= 0x0A)
			{
				continue;		  // WatchAlpha
			}
			validPixels++;

			int red = (pixel >>> 16) & 0xFF;
			int green = (pixel >>> 8) & 0xFF;
			int blue = (pixel) & 0xFF;

			int threshold = 40;

			// ----------------------------------------------------------------------------
			// 色クラスター
			boolean findcolor = false;
			// A pixel is added to every cluster within distance 40, not only the first match, so
			// it can count in several; a new cluster is made only when none match.
			for(int c = 0; c < colors.size(); c++)
			{
				ColorCluster cinfo = colors.get(c);
				int dist = cinfo.distance(red, green, blue);
				if(dist < threshold)
				{
					findcolor = true;
					cinfo.add(pixel);
				}
			}
			if(!findcolor)
			{
				// 新しい色のクラスター
				colors.add(new ColorCluster(pixel));
			}
			// ----------------------------------------------------------------------------

			int x = i % width;
			int y = i / width;

			if(x < minx) minx = x;
			if(x > maxx) maxx = x;
			if(y < miny) miny = y;
			if(y > maxy) maxy = y;

			avgRed += red;
			avgGreen += green;
			avgBlue += blue;
		}

		// 平均色
		avgRed = (int) ((double) avgRed / validPixels + 0.5);
		avgGreen = (int) ((double) avgGreen / validPixels + 0.5);
		avgBlue = (int) ((double) avgBlue / validPixels + 0.5);

		// バウンド
		rect = new LDRect(minx, miny, (maxx - minx), (maxy - miny));

		// 色クラスターの分布数は shift 補正
		for(int i = 0; i < colors.size(); i++)
		{
			ColorCluster cinfo = this.colors.get(i);
			// Multiplies each sampled count by shift to estimate its count over the full image.
			cinfo.setCount(cinfo.getCount() * shift);
		}

		// 分布数の多い順にソート
		Collections.sort(colors, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareColors((ColorCluster) o1, (ColorCluster) o2);
			}

			int compareColors(ColorCluster o1, ColorCluster o2)
			{
				// Compares in reverse, so the largest counts come first.
				return o2.getCount() - o1.getCount();
			}
		});

		// その他情報
		this.pixelCount = validPixels * shift;
		this.weight = weight2 * validPixels * shift;
	}
}
