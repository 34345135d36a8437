/*
 * Maps integer indices to sample image files on disk. getSampleFile wraps the index into
 * pictPaths, and findSampleFile then tries a fixed list of base directories and returns the first
 * file that exists. A file that is not found, or an index that cannot be used, ends with a printed
 * stack trace and a null return.
 */
package jp.lanlanex.graphics;

import i18n.Messages;

import java.io.File;

public class SampleAssets {

  /**
   * Holds 30 paths relative to a sample base directory. An entry is reached by its position, so
   * reordering this array changes which file every index returns.
   */
  public static final String[] pictPaths = new String[] {
    "picts/test.jpg"	
      , "picts/texture_00.png" 
      , "picts/texture_01.png" 
      , "picts/miho.jpg" 
      , "picts/miho2.jpg"
      , "picts/itme.gif" 
      , "picts/sample_button.jpg"
      , "picts/fi.jpg"
      , "picts/db.jpg" 
      , "picts/db2.gif"
      , "picts/ski.jpg"
      , "picts/ski_x2_trim.jpg"
      , "picts/cybernoid.jpg"
      , "picts/fruits.png"
      , "picts/tokage.jpg"
      , "picts/himawari.bmp"
      , "picts/mu.jpg"
      , "picts/yah.gif"
      , "picts/ama.gif"
      , "picts/art.gif"
      , "picts/namecard.jpg"
      , "picts/huge.jpg"
      , "picts/mix.gif"
      , "picts/rank.jpg"
      , "picts/bouzu.jpg"
      , "picts/bug_hunter.jpg"

      , "picts/bugHunter_800.png"
      , "picts/mugen_logo.gif"

      , "tokyof/BMP/VTS_01_1 %07d.bmp"
      , "tokyof/BMP/VTS_01_1 0005970.bmp"
  };

  /**
   * Holds GIF animation paths in the same relative form; getSampleFile does not read this array.
   */
  public static final String[] animePaths = new String[] {
    "gifAnime/mofa_256.gif"
      , "gifAnime/mofa_16.gif"
      , "gifAnime/mofa_5_errorDiff.gif"
      , "gifAnime/mofa_5_no_errorDiff.gif"

      , "gifAnime/beer_01.gif"
      , "gifAnime/kouji.gif"
      , "gifAnime/terebi_01.gif"
  };
  
  /**
   * Static fields are initialized in textual order, so each SAMPLE_INDEX_n below gets the value n,
   * and the counter ends at 28.
   */
  static int nextIndex = 0;
  
  /**
   * The constants run from 0 to 27, which covers the first 28 of the 30 pictPaths entries.
   */
  public static final int SAMPLE_INDEX_0 = nextIndex++;
  public static final int SAMPLE_INDEX_1 = nextIndex++;
  public static final int SAMPLE_INDEX_2 = nextIndex++;
  public static final int SAMPLE_INDEX_3 = nextIndex++;
  public static final int SAMPLE_INDEX_4 = nextIndex++;
  public static final int SAMPLE_INDEX_5 = nextIndex++;
  public static final int SAMPLE_INDEX_6 = nextIndex++;
  public static final int SAMPLE_INDEX_7 = nextIndex++;
  public static final int SAMPLE_INDEX_8 = nextIndex++;
  public static final int SAMPLE_INDEX_9 = nextIndex++;
  public static final int SAMPLE_INDEX_10 = nextIndex++;
  public static final int SAMPLE_INDEX_11 = nextIndex++;
  public static final int SAMPLE_INDEX_12 = nextIndex++;
  public static final int SAMPLE_INDEX_13 = nextIndex++;
  public static final int SAMPLE_INDEX_14 = nextIndex++;
  public static final int SAMPLE_INDEX_15 = nextIndex++;
  public static final int SAMPLE_INDEX_16 = nextIndex++;
  public static final int SAMPLE_INDEX_17 = nextIndex++;
  public static final int SAMPLE_INDEX_18 = nextIndex++;
  public static final int SAMPLE_INDEX_19 = nextIndex++;
  public static final int SAMPLE_INDEX_20 = nextIndex++;
  public static final int SAMPLE_INDEX_21 = nextIndex++;
  public static final int SAMPLE_INDEX_22 = nextIndex++;
  public static final int SAMPLE_INDEX_23 = nextIndex++;
  public static final int SAMPLE_INDEX_24 = nextIndex++;
  public static final int SAMPLE_INDEX_25 = nextIndex++;
  public static final int SAMPLE_INDEX_26 = nextIndex++;
  public static final int SAMPLE_INDEX_27 = nextIndex++;

  public static File getSampleFile(int idx) { 
    try { 
      // The modulo wraps large indices: 31 % 30 = 1 selects texture_00.png. A negative index keeps
      // its sign under %, so it throws and ends in the catch below.
      return (findSampleFile(pictPaths[idx % pictPaths.length]));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Callers must handle null, since a missing file also returns null here.
    return null;
  }

  // Looks for the sample file under each candidate base directory in turn.
  private static File findSampleFile(String path) throws Exception {
    String[] prefix = new String[] {
      "cn_lib_image/sample"	
	, "c:/dev/Platform/Java/workspace/cn_lib_image/sample" 
	, "./sample" 
	, "../noids_image/sample" 
	, "C:/Program Files/eclipse/workspace/noids_image/sample" 
	, "X:" 
	, "../cn_lib_image/sample" 
    };
    File f = null, sample = null;
    // The prefixes are tried in array order, so an earlier directory wins when several hold the
    // same file. Relative prefixes resolve against the working directory.
    for (int i=0; i<prefix.length; i++) { 
      sample = new File(prefix[i]);
      f = new File(sample, path);
      if (f.exists()) return f;
    }
    // The message text from Messages is followed directly by the path that was not found.
    throw new Exception(Messages.getMessage("CORE-0175") + path);
  }
}
