/*
 * Holds application-wide static settings: locale-dependent help links and HTML documents,
 * file-chooser filters, message strings, mutable display colors and numeric limits, plus runtime
 * choices resolved lazily. Static initializers run in declaration order during class loading, so
 * the message lookups, document loads and isOverseas checks each happen once at that point.
 * getSdkTarget and getDrawMethod read their values from PropertyStore on first use and cache them
 * in static fields, and their setters write back; both depend on setAppType having been called
 * first. getMaxLimit combines LicenseManager readiness with a campaign check that is cached after
 * its first run and may fetch over the network.
 */
package jp.telvifen.cubism;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JFileChooser;

import i18n.ColorMeshDrawer;
import i18n.ColorMeshDrawerKey;
import com.telvifen.cubism.setting.LicenseManager;
import jp.telvifen.type_editor.LDColor;
import jp.lanlanex.io.ImageFileFilter;
import jp.lanlanex.util.AppDirs;
import jp.lanlanex.util.ColorText;
import jp.lanlanex.util.DebugFlags;
import jp.lanlanex.util.PropertyStore;
import res.ResourceRoot;

public class CubismSettings implements CubismColors {
	/**
	 * makeDate hands the month to Calendar.set, where months are zero-based, so 7 names the eighth
	 * month; the time of day comes from the moment of class loading.
	 */
	static public final Date releaseDate = makeDate( 2014, 7, 30) ;
	
	// ドキュメト
	static public final String historyJaPath = localizeHtml( "i18n/history_cubism_modeler", "ja") ;
	static public final String historyEnPath = localizeHtml( "i18n/history_cubism_modeler", "en") ;
	/**
	 * Must stay after the two declarations above because it reads them during initialization; both
	 * language versions are loaded and escaped even though only one is picked.
	 */
	static public final String historyPath = AppDirs.isJapanese() ? historyJaPath : historyEnPath ;
	
	// デバッグ
	static public boolean debugMode = false ;
	static public boolean showHints = true ; // ヒントオン
	static public boolean autoSave = true ; // オートセーブ
	
	static public boolean forceReload = false ;
	
	/**
	 * NOT_INIT marks an app type that setAppType has not yet replaced; getAppType rejects it in
	 * debug mode and getSdkTarget rejects it in every mode.
	 */
	public enum AppType { MODELER, ANIMATOR, NOT_INIT } ;
	static private AppType appType = AppType.NOT_INIT ;
	
	/**
	 * The label is the display and persisted form, matched exactly by fromLabel, while level
	 * orders versions for the comparison methods; SDK_NOT_INIT has level -1, so it is below every
	 * real version.
	 */
	static public enum SdkVersion {
		SDK_NOT_INIT( "NOT_INIT", -1),
		SDK_1_0( "SDK 1.0", 0),
		SDK_2_0( "SDK 2.0", 1),
		SDK_2_1( "SDK 2.1", 2),
		;
		String label ;
		int level ;
		private SdkVersion(String label, int level) {this.label = label ; this.level = level ;};
		@Override
		public String toString() {return label ;}
		static public SdkVersion fromLabel(String s) {
			for(SdkVersion v : values()) {
				if(v.toString().equals(s)) return v ;
			}
			// Any string that equals no label, including null, yields null; callers must handle
			// it, as getSdkTarget does.
			return null ;
		}
		// Levelを見る
		public boolean isAtLeast(SdkVersion radix) { if(level >= radix.level)return true ; return false ;}
		public boolean isAbove(SdkVersion radix) { if(level > radix.level)return true ; return false ;}
		public boolean isBelow(SdkVersion radix) { if(level < radix.level)return true ; return false ;}
	}
	
	/**
	 * Used only for the modeler; it stays SDK_NOT_INIT until the first getSdkTarget call loads it
	 * from PropertyStore or setSdkTarget assigns it.
	 */
	static private SdkVersion sdkTarget = SdkVersion.SDK_NOT_INIT ;
	/**
	 * Returned for the animator app type; nothing in this class changes it, so setSdkTarget has no
	 * effect on what the animator sees.
	 */
	static private SdkVersion animatorSdkTarget = SdkVersion.SDK_2_1 ;
	
	/**
	 * The label is what setDrawMethod stores in PropertyStore and what fromLabel matches when
	 * getDrawMethod reads it back.
	 */
	static public enum DrawMethod {
		DRAW_2_0_EDITOR( "Draw2.0_Editor"),
		DRAW_2_0_UNITY( "Draw2.0_Unity"),
		DRAW_2_1( "Draw2.1"),
		NOT_INIT( "Not Initialized") ,
		;
		String label ;
		private DrawMethod(String label) {this.label = label ;};
		@Override
		public String toString() {return label ;}
		static public DrawMethod fromLabel(String s) {
			for(DrawMethod v : values()) {
				if(v.toString().equals(s)) return v ;
			}
			return null ;
		}
	}
	
	/**
	 * NOT_INIT here means not yet read; getDrawMethod replaces it on its first call.
	 */
	static private DrawMethod drawMethod = DrawMethod.NOT_INIT ;
	
	// ・ヘルプ
	static public final String liveSiteUrl = isOverseas() ? "http://www.vendor.example/en/" : "http://www.vendor.example/" ;
	static public final String helpUrl = isOverseas() ? "http://link.vendor.example/help2_e/" : "http://link.vendor.example/help2/" ;
	static public final String sampleUrl = isOverseas() ? "http://link.vendor.example/sample2_e/" : "http://link.vendor.example/sample2/" ;
	static public final String forumUrl = isOverseas() ? "http://community.vendor.example/" : "http://forum.vendor.example/" ;
	static public final String creatorPortalUrl = isOverseas() ? "http://link.vendor.example/cp2_e/" : "http://link.vendor.example/cp2/" ;
	static public final String editorDocsUrl = isOverseas() ? "http://sites.studio.example/cubism-editor2_e/" : "http://sites.studio.example/cubism-editor2/";
	public static final String trialUrl = isOverseas() ? "http://link.vendor.example/trial2_e/" : "http://link.vendor.example/trial2/" ;
	public static final String sdkUrl = isOverseas() ? "http://link.vendor.example/sdk2_e/" : "http://link.vendor.example/sdk2/" ;
	public static final String templateHelpUrl = isOverseas() ? "http://link.vendor.example/tmpl_help2_e/" : "http://link.vendor.example/tmpl_help2/" ;
	public static final String templateUrl = isOverseas() ? "http://link.vendor.example/tmpl2_e/" : "http://link.vendor.example/tmpl2/" ;
	public static final String faqUrl = isOverseas() ? "http://sites.studio.example/cubism_e/faq/editor/quicktime7" : "http://sites.studio.example/cubism/faq/editor#Q09";
	
	// スケール
	static public int defaultScale = 1 ;
	
	// よく使われるテクスチャサイズの最大値を設定しておく
	static public int maxTextureSize = 2048  ; 
	
	// アニメFPS
	static public int animationFps = 30 ; 
	static public int previewFps = 30 ; 
	
	// プレビューサムネイルサイス
	static public int thumbnailSize = 100 ; 
	
	// プレビューサムネイルJpgクオリティ
	static public int thumbnailQuality = 50 ; 
	
	// スナップショット
	static public int snapshotPixels = 1280 * 720  ;
	/**
	 * Each pixel count and its resolution string are independent fields, so changing one does not
	 * update the other; 1280 * 720 gives 921600 pixels.
	 */
	static public String snapshotResolution = "1280x720" ;

	// アニメ
	static public int animePixels = 1280 * 720  ;
	static public String animeResolution = "1280x720" ;

	static public int exportPixels = 1280 * 720  ;
	static public String exportResolution = "1280x720" ;

	static public int captureTargetPixels = 1280 * 720  ;
	static public String captureResolution = "1280x720" ;

	
	// ヒストリ深さ
	static public int historyDepth = 2 ; 
	
	// オートセーブ周期分
	static public int autosaveMinutes = 5 ; 
	
	// リミット
	static public int reducedLimit = 9 ; 
	/**
	 * getMaxLimit returns fullLimit when licensing is not ready or the campaign check passes, and
	 * reducedLimit otherwise.
	 */
	static public int fullLimit = 100 ; 
	
	// ---------------------------- ローカライズされたドキュメント群 ----------------------------
	// HTML表示用にエスケープする
	static public String localizeHtml(String path, String lang) {
		String s = ColorMeshDrawer.loadText( ResourceRoot.getInstance(), path, lang) ;
		// '&' must be escaped first; doing it later would escape the entities added below, e.g. a
		// space would end as "&amp;nbsp;" instead of "&nbsp;".
		s = s.replace( "&", "&amp;") ;
		// Line breaks become BR tags and, on the next line, spaces become &nbsp; so runs of spaces
		// keep their width; the inserted tag contains no space, so the two steps do not interfere.
		s = s.replace( "\n", "<BR>") ;
		s = s.replace( " ", "&nbsp;") ;
		s = s.replace( "\"", "&quot;") ;
		s = s.replace( "@", "&copy;") ;
		return s ;
	}
	
	// フリーメッセージ
	public static final String msgCubi0546 = ColorMeshDrawerKey.getString( "CUBI-0546") ;
	/**
	 * These strings are looked up once when the class loads, so they stay in the language active
	 * at that moment.
	 */
	public static final String msgCubi0514 = ColorMeshDrawerKey.getString( "CUBI-0514") ;
	public static final String msgCubi0547 = ColorMeshDrawerKey.getString( "CUBI-0547") ;
	public static final String msgCubi0318 = ColorMeshDrawerKey.getString( "CUBI-0318") ;
	public static final String msgCubi0453 = ColorMeshDrawerKey.getString( "CUBI-0453") ;

	public static final String msgCubi0322 = ColorMeshDrawerKey.getString( "CUBI-0322") ;
	public static final String msgCubi0213 = ColorMeshDrawerKey.getString( "CUBI-0213") ;
	public static final String msgCubi0548 = ColorMeshDrawerKey.getString( "CUBI-0548") ;
	public static final String msgCubi0549 = ColorMeshDrawerKey.getString( "CUBI-0549") ;
	
	public static final String msgCubi1692 = ColorMeshDrawerKey.getString( "CUBI-1692") ;

	public static final String msgCubi0550 = ColorMeshDrawerKey.getString( "CUBI-0550") ;
	public static final String msgCubi0551 = ColorMeshDrawerKey.getString( "CUBI-0551") ;
	
	static public final String[] modelExtensions = new String[]{ ".cmox", ".cmo", ".model", ".mo", ".mob" } ;
	static public final String[] mediaExtensions = new String[]{ ".mov", ".avi", ".mp3", ".wav", ".wave", ".aif", ".aiff", ".mp4" } ;
	/**
	 * Refers to the same array as mediaExtensions, not a copy, so a change to an element shows
	 * through both names.
	 */
	static public final String[] mediaExtensionsAlias = mediaExtensions ;
	static public final String[] imageExtensions = new String[]{ ".gif", ".jpg", ".png", } ;
	static public final String[] xmlExtensions = new String[]{ "xml", } ;
	
	/**
	 * Each filter array pairs extensions with a label; most labels are a localized message
	 * followed by the extension in parentheses, e.g. ".cmp" gives the message text plus "(.cmp)".
	 */
	static public final ImageFileFilter[] mediaFileFilter = new ImageFileFilter[] {
		new ImageFileFilter( mediaExtensionsAlias, ColorMeshDrawerKey.getString( "CUBI-0552") ),
	} ;
	static public final ImageFileFilter[] modelFileFilter = new ImageFileFilter[] {
		new ImageFileFilter( modelExtensions, String.format( "モデル形式 ( %s )", ".cmox|.cmo|.mo|.model") ),
	} ;
	static public final ImageFileFilter[] imageFileFilter = new ImageFileFilter[] {
		new ImageFileFilter( new String[]{".jpg", ".png", ".gif", ".bmp"},"画像(.jpg|.png|.gif|.bmp)" ),
	} ;
	static public final ImageFileFilter[] pngFileFilter = new ImageFileFilter[] {
		new ImageFileFilter( new String[]{".png"}, ColorMeshDrawerKey.getString( "CUBI-0556") ),
	} ;
	/**
	 * The export list holds five filters and mixes the multi-extension and single-extension
	 * ImageFileFilter constructors.
	 */
	static public final ImageFileFilter[] exportFileFilters = new ImageFileFilter[] {
		new ImageFileFilter( modelExtensions, String.format( "モデル形式 ( %s )", ".cmox|.cmo|.mo|.model") ),
		new ImageFileFilter( ".cmp", ColorMeshDrawerKey.getString( "CUBI-0557") +"("+".cmp"+")" ),
		new ImageFileFilter( ".mop", ColorMeshDrawerKey.getString( "CUBI-0557") +"("+".mop"+")" ),
		new ImageFileFilter( new String[]{".jpg", ".png", ".gif"}, ColorMeshDrawerKey.getString( "CUBI-0555") ),
		new ImageFileFilter( ".svg", ColorMeshDrawerKey.getString( "CUBI-0558") ),
	} ;
	
	static public final ImageFileFilter[] cmoxFileFilter = new ImageFileFilter[] {
			new ImageFileFilter( ".cmox", ColorMeshDrawerKey.getString( "CUBI-0553") +"("+".cmox"+")" ),
	} ;
	static public final ImageFileFilter[] cmoCmoxFileFilters = new ImageFileFilter[] {
			new ImageFileFilter( ".cmo", ColorMeshDrawerKey.getString( "CUBI-0553") +"("+".cmo"+")" ),
			new ImageFileFilter( ".cmox", ColorMeshDrawerKey.getString( "CUBI-0553") +"("+".cmox"+")" ),
	} ;
	static public final ImageFileFilter[] pngJpgFileFilters = new ImageFileFilter[] {
			new ImageFileFilter( ".png", ColorMeshDrawerKey.getString( "CUBI-0559") +"("+".png"+")" ),
			new ImageFileFilter( ".jpg", ColorMeshDrawerKey.getString( "CUBI-0560") +"("+".jpg"+")" ),
	} ;
	static public final ImageFileFilter[] mobFileFilter = new ImageFileFilter[] {
			new ImageFileFilter( ".mob", ColorMeshDrawerKey.getString( "CUBI-0561") +"("+".mob"+")" ),
	} ;
	static public final ImageFileFilter[] mocFileFilter = new ImageFileFilter[] {
			new ImageFileFilter( ".moc", ColorMeshDrawerKey.getString( "CUBI-0562") +"("+".moc"+")" ),
	} ;
	static public final ImageFileFilter[] colFileFilter = new ImageFileFilter[] {
			new ImageFileFilter( ".col", ColorMeshDrawerKey.getString( "CUBI-0563") +"("+".col"+")" ),
	} ;
	static public final ImageFileFilter[] psdFileFilter = new ImageFileFilter[] {
			new ImageFileFilter( ".psd", "PSD(.psd)" ),
	} ;
	static public final ImageFileFilter[] cmpFileFilter = new ImageFileFilter[] {
			new ImageFileFilter( ".cmp", ColorMeshDrawerKey.getString( "CUBI-0557") +"("+".cmp"+")" ),
	} ;
	static public final ImageFileFilter[] bkpartsFileFilter = new ImageFileFilter[] {
			new ImageFileFilter( ".bkparts", ColorMeshDrawerKey.getString( "CUBI-0557") +"("+".bkparts"+")" ),
	} ;
	
	// タイトル
	static public final String tutorialTitle = ColorMeshDrawerKey.getString( "CUBI-0236") ;
	
	private static JFileChooser fileChooser = null ;
	
	// ---------------------------- 動的カラー ----------------------------
	
	// 選択されたオブジェクトの色
	public static LDColor selectColor = LDColor.RED ;

	// ラインの色
	public static LDColor lineColor = LDColor.BLACK ;
	
	// 影の色
	public static LDColor shadowColor = LDColor.DARK_GRAY ;
	
	// 背景色
	public static LDColor backgroundColor = LDColor.WHITE ;
	
	// グリッドの色
	public static LDColor gridColor = LDColor.GRAY ;

	// ガイドの色
	public static LDColor guideColor = LDColor.GRAY ;
	
	// ハイライト色
	public static LDColor highlightColor = LDColor.CYAN ;
	
	// 境界線色
	public static LDColor borderColor = LDColor.GRAY ;
	
	// 利用不可色
	public static LDColor disabledColor = LDColor.LIGHT_GRAY ;

	// メッシュ色
	public static LDColor meshColor = LDColor.GREEN ;

	// カスタム色
	public static LDColor customColor = new LDColor( 0xff008000) ;

	// テキストの色
	public static LDColor textColor = LDColor.WHITE ;

	// 警告の色
	public static LDColor warningColor = LDColor.RED ;
	
	static boolean optionFlag = false ;
	
	// ---------------------------- 情報クラス ----------------------------

	// AppTypeを設定する
	static public void setAppType(AppType v) {
		// No validation is done; a null argument is treated by getAppType the same as NOT_INIT.
		appType = v ;
	}
	
	// AppTypeを得る(未設定ならデバッグ時に例外)
	static public AppType getAppType() {
		
		// Outside debug mode the unset value is returned as is, leaving callers to cope with
		// NOT_INIT or null.
		if(appType == null || appType == AppType.NOT_INIT) {
			if(DebugFlags.isDebugEnabled()) {
				throw new RuntimeException( new StringBuilder( "Illegal state / _App Type Not Set :").append( appType).toString() ) ;
			}
		}
		return appType ;
	}

	/**
	 * SDK2.0以降対応
	 */
	public static boolean isSdk20OrLater() {
		// Goes through getSdkTarget, so for the animator it is always true (fixed SDK_2_1), and
		// with no app type set it throws.
		return getSdkTarget().isAtLeast( SdkVersion.SDK_2_0) ;
	}
	
	/**
	 * SDK2.1以降対応
	 */
	public static boolean isSdk21OrLater() {
		return getSdkTarget().isAtLeast( SdkVersion.SDK_2_1) ;
	}
	
	// SdkTargetが変更可能な場合
	public static SdkVersion getSdkTarget() {
		// Only the modeler target is configurable and persisted; the animator gets a fixed value
		// and any other app type throws.
		AppType appType = getAppType() ;
		if(appType == AppType.ANIMATOR) {
			return animatorSdkTarget ;
		}
		else if(appType == AppType.MODELER) {
			if(sdkTarget == SdkVersion.SDK_NOT_INIT) {
				// The value stored under "target_sdk" is read once and then cached; when nothing
				// is stored the default is the SDK 2.1 label.
				sdkTarget = SdkVersion.fromLabel( (String)PropertyStore.getProperty( "jp.telvifen.cubism.CubismParam", "target_sdk", SdkVersion.SDK_2_1.toString() )) ;
				// 見つからない場合も考慮する
				if(sdkTarget == null) {
					// An unrecognized stored label, e.g. "SDK 3.0", makes fromLabel return null,
					// and the target then falls back to SDK_2_0 rather than to the 2.1 default.
					sdkTarget = SdkVersion.SDK_2_0 ;
				}
				System.out.printf( "SDK Target : %s\t\t\t\t\t@@CubismParam\n", sdkTarget) ;
			}
			return sdkTarget ;
		}
		else {
			// Reached for NOT_INIT or null outside debug mode; in debug mode getAppType has
			// already thrown.
			throw new RuntimeException( new StringBuilder( "Not impl App : ").append( appType).toString()) ;
		}
	}
	
	// SdkTargetが変更可能な場合
	public static void setSdkTarget(SdkVersion v) {
		// The store is written only when the value changes, but the assignment, GL reset and view
		// refresh run on every call; v must be non-null when it differs, since its label is
		// written.
		if(sdkTarget != v) {
			PropertyStore.setProperty( "jp.telvifen.cubism.CubismParam", "target_sdk", v.toString() ) ;
			System.out.printf( "SDK Target changed : %s\t\t\t\t\t@@CubismParam\n", v) ;
		}
		sdkTarget = v ;
		CubismUpdater.resetGl() ;
		CubismUpdater.refreshView() ;
	}
	
	public static DrawMethod getDrawMethod() {
		if(drawMethod == DrawMethod.NOT_INIT) {
			// Animator and modeler keep separate stored keys; any app type other than ANIMATOR,
			// including an unset one outside debug mode, uses the model key, defaulting to
			// Draw2.1.
			if( getAppType() ==  AppType.ANIMATOR ) {
				drawMethod = DrawMethod.fromLabel(
						(String)PropertyStore.getProperty( "jp.telvifen.cubism.CubismParam", "drawMethodVersion_anime", DrawMethod.DRAW_2_1.toString() )
				) ;
			}
			else {
				drawMethod = DrawMethod.fromLabel(
						(String)PropertyStore.getProperty( "jp.telvifen.cubism.CubismParam", "drawMethodVersion_model", DrawMethod.DRAW_2_1.toString() )
				) ;
			}
		}
		return drawMethod ;
	}
	
	public static void setDrawMethod(DrawMethod drawMethod) {
		// The cache is updated before persisting, and the key is chosen by app type to match the
		// one getDrawMethod reads; a null argument fails on toString after the field has already
		// been set.
		CubismSettings.drawMethod = drawMethod ;
		if( getAppType() ==  AppType.ANIMATOR ) {
			PropertyStore.setProperty( "jp.telvifen.cubism.CubismParam", "drawMethodVersion_anime", drawMethod.toString() ) ;
		}
		else {
			PropertyStore.setProperty( "jp.telvifen.cubism.CubismParam", "drawMethodVersion_model", drawMethod.toString() ) ;
		}
	}
	
	public static boolean isEditorDrawMethod() {
		// True only for DRAW_2_0_EDITOR; both other draw methods give false.
		if(getDrawMethod() == DrawMethod.DRAW_2_0_EDITOR) return true ;
		return false ;
	}
	
	// いろんな判定に使う
	public static boolean isOverseas() {
		return AppDirs.isOverseas() ;
	}

	/**
	 * 制限値を返します。
	 * ライセンス管理が有効な場合はキャンペーン判定の結果で切り替えます。
	 */
	static public int getMaxLimit() {
		// When the license manager is not ready, no campaign check runs and the full limit
		// applies; when it is ready, with the default field values a passed check gives 100 and a
		// failed one gives 9.
		if(LicenseManager.getInstance().isReady()) {
			if(isLicenseOk()) {
				return fullLimit ;
			}
			return reducedLimit ;
		}
		return fullLimit ;
	}
	
	
	static private enum CheckState { UNCHECKED, OK, NOT_OK } ;
	/**
	 * Cache for isLicenseOk; it starts UNCHECKED, so only the first call runs checkCampaign and
	 * its possible network fetch.
	 */
	static CheckState licenseState = CheckState.UNCHECKED ;
	/**
	 * キャンペーン判定の結果を返します(結果はキャッシュされる)。
	 */
	static public boolean isLicenseOk() {
		if(licenseState == CheckState.OK) return true ;
		if(licenseState == CheckState.NOT_OK) return false ;
		
		// caching
		boolean result = checkCampaign() ;
		// The first result, true or false, is kept for the rest of the run.
		licenseState = result ? CheckState.OK : CheckState.NOT_OK ;
		return result ;
	}
	
	/**
	 * defext キャンペーン有効期限チェック
	 */
	static public boolean checkCampaign() {
		// Logs whether the current time is past a fixed cutoff; GregorianCalendar months are
		// zero-based and the cutoff is midnight local time of that day.
		System.out.printf( "new Date().after(new GregorianCalendar( 2016, GregorianCalendar.FEBRUARY , 1 ).getTime())  : %s\t\t\t\t\t@CubismParam\n", new Date().after( new GregorianCalendar( 2016, GregorianCalendar.FEBRUARY , 1 ).getTime())) ;
		if(new Date().after( new GregorianCalendar( 2016, GregorianCalendar.FEBRUARY , 1 ).getTime())) {
			// Past the cutoff, the end is recorded under "defextchkend" and false is returned
			// without any network access.
			PropertyStore.setProperty( "jp.telvifen.cubism.CubismParam", "defextchkend", "1") ;
			return false ;
		}
		try {
			String s = "http://app.vendor.example/cubism/uc/uc_special/uc_d_ex" ;
			// Any fetch that completes counts as an active campaign; the fetched content is
			// ignored.
			ColorText.fetch( new URL(s), "UTF-8") ;
			return true ;
		}
		catch(FileNotFoundException e) {
			// これは、キャンペーン終了と同じ
			PropertyStore.setProperty( "jp.telvifen.cubism.CubismParam", "defextchkend", "1") ;
			return false ;
		}
		catch(Throwable t) {
			// Because isLicenseOk caches the outcome, one offline start with no recorded end
			// grants the full limit for the whole run.
			System.out.printf( "defext campaign check : %s\n", t) ;
			// キャンペーン終了が一度も記録されていない場合
			if( PropertyStore.findProperty( "jp.telvifen.cubism.CubismParam", "defextchkend" ) == null ) return true ;
			// 過去に終了が記録されていれば終了扱い
			return false ;
		}
	}
	
	// ------------------------- 
	
	static public Date makeDate(int year, int month, int day) {
	    // Calendar.getInstance starts from the current moment and set(year, month, day) leaves the
	    // time fields untouched, so the result carries the current time of day.
	    Calendar c = Calendar.getInstance() ;
	    c.set( year, month, day ) ;
	    return c.getTime() ;
	}
	
	// モーションテンプレートのディレクトリ
	static public File getTemplateDir() {
		// Only builds the path under the data directory; nothing here checks for or creates the
		// directory.
		return new File( AppDirs.getDataDir(), "template_mtn") ;
	}

	// ビューアのモーション（viewer_mtn.zip の展開先）のディレクトリ
	static public File viewerMotionDir() {
		return new File( AppDirs.getDataDir(), "viewer_mtn") ;
	}
}
