package jp.telvifen.cubism.ui.face.parts;

/**
 * A cluster of similar colors found in an image: the mean of the pixels added to it and how many
 * there are.
 */
public class ColorCluster
{
	/**
	 * Sums are long, so even an int count of pixels at 255 each cannot overflow.
	 */
	long sumRed;
	long sumGreen;
	long sumBlue;
	/**
	 * added counts the pixels in the mean. count starts equal, but setCount may change it, and the
	 * mean never uses it. The constructor adds one pixel, so added is at least 1 and the divisions
	 * never divide by zero.
	 */
	int added;
	int count;

	/** A cluster of the one pixel (0xAARRGGBB). */
	public ColorCluster(int pixel)
	{
		add(pixel);
	}

	public void add(int pixel)
	{
		// Takes one byte per channel and ignores alpha. E.g. 0x80FF8040 adds 255, 128 and 64.
		sumRed += (pixel >>> 16) & 0xFF;
		sumGreen += (pixel >>> 8) & 0xFF;
		sumBlue += pixel & 0xFF;
		added++;
		count++;
	}

	/** The distance between the mean color and the given one (Euclidean, in 0..255 units). */
	public int distance(int red, int green, int blue)
	{
		double dr = (double) sumRed / added - red;
		double dg = (double) sumGreen / added - green;
		double db = (double) sumBlue / added - blue;
		return (int) Math.round(Math.sqrt(dr * dr + dg * dg + db * db));
	}

	/** The mean color as opaque 0xFFRRGGBB. */
	public int getColor()
	{
		// Integer division truncates: sums 255+254 over 2 give 254, while distance uses the exact
		// mean 254.5.
		int r = (int) (sumRed / added);
		int g = (int) (sumGreen / added);
		int b = (int) (sumBlue / added);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/** The number of pixels the cluster stands for. */
	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
}
