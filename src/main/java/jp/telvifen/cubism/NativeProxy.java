/*
 * Passes HTTP proxy settings to a native library through a single native method and keeps the
 * settings in a property store between runs. The static initializer loads the library only when
 * isAvailable is true; if loading fails, setProxy and clearProxy print a skip message and do
 * nothing. configureProxy edits and saves the use flag, host, port and user, and keeps the
 * password only as an encrypted string in a static field. applyStoredProxy reads the saved values,
 * builds host:port and user:password, prompts for a missing password, and then applies or clears
 * the proxy.
 */
package jp.telvifen.cubism;

import i18n.ColorMeshDrawerKey;

import jp.telvifen.cubism.ui.dialog.ProxyDialog;
import jp.lanlanex.util.SecretUtil;
import jp.lanlanex.util.SwingUtil;
import jp.lanlanex.util.AppDirs;
import jp.lanlanex.util.PropertyStore;

/**
 * NativeLibrariesを介した、プロキシ設定のロジック
 *
 */
public class NativeProxy {
	
	/* 初期化フラグ */
	private static boolean initialized=false ;
	
	/* 現在のプロキシ設定 */
	private static String proxyUrl    =null ;
	
	/* プロキシの認証情報（暗号化文字列） */
	private static String proxyCredentials ;

	/* ネイティブメソッド */
	private static native void nativeSetRlmProxy(
			String proxyUrl,
			String proxyCredentials
	);
	
	/* ライブラリの読みこみ */
	static {
		try
		{
			if( isAvailable() )
			{
				System.loadLibrary( "CubismNatives" );
				// Set only after loadLibrary succeeds; any Throwable, such as a missing library,
				// leaves it false.
				initialized = true;
			} else {
				System.out.println( "Proxy is not available (Mac)" );
			}
		} catch( Throwable e ) {
			System.out.println( "failed to init proxy" );
		}
	}
	
	
	/**
	 * プロキシを設定する<br>
	 * 「proxyUrlがnullの場合、直前に設定したプロキシをクリアする」とか<br>
	 * 「proxyCredentialsの有無で認証有り無しする」とか、色々な意味付けがあるので注意
	 * @param proxyUrl 　例） host:port
	 * @param proxyCredentials   例） user:password
	 */
	public static void setProxy( String proxyUrl, String proxyCredentials ) {
		
		try {
			if( isAvailable()==false ) return ;
			
			if( initialized==false )
			{
				System.err.printf( "skip proxy (initialize error)"+
						            "\t\t\t\t\t"+
						"@@NativeProxy\n" ) ;
				return ;
			}
			
			// Both values are sent as NAME=value strings with null turned into empty, so
			// setProxy(null, null) sends HTTP_PROXY= and HTTP_PROXY_CREDENTIALS=, the same pair
			// clearProxy sends.
			nativeSetRlmProxy(
					"HTTP_PROXY="+(proxyUrl         !=null ? proxyUrl         : ""),
					"HTTP_PROXY_CREDENTIALS="+(proxyCredentials!=null ? proxyCredentials : "")
				);
			
			// Recorded only after the native call returns; clearProxy skips its native call while
			// this is null.
			NativeProxy.proxyUrl = proxyUrl ; // 現在のproxyを記憶しておく
			
		} catch( Throwable e ) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * プロキシをクリアする
	 */
	public static void clearProxy(){
		
		try {
			if( isAvailable()==false ) return ;
			
			if( initialized==false )
			{
				System.err.printf( "skip proxy (initialize error)"+
						            "\t\t\t\t\t"+
									"@@NativeProxy\n" );
				return ;
			}

			// プロキシ未設定
			if( proxyUrl==null ) return ;
			
			nativeSetRlmProxy(
					"HTTP_PROXY=",
					"HTTP_PROXY_CREDENTIALS="
				);
			
		} catch( Throwable e ) {
			 e.printStackTrace();
		}	
	}
	

	public static void configureProxy() 
	{
		if( isAvailable() == false ) return;
				
		try {
			ProxyDialog proxyConfig = new ProxyDialog();
			
			// Missing properties fall back to false and empty strings.
			boolean   pUse = (Boolean)PropertyStore.get( "jp.telvifen.cubism.NativeProxy", "puse", false );
			String H = (String)PropertyStore.get( "jp.telvifen.cubism.NativeProxy", "ph", "" );
			String P = (String)PropertyStore.get( "jp.telvifen.cubism.NativeProxy", "pp", "" );
			String U = (String)PropertyStore.get( "jp.telvifen.cubism.NativeProxy", "pu", "" );
			
			// ダイアログの初期値
			proxyConfig.setUseProxy( pUse );
			proxyConfig.setHost( H );
			proxyConfig.setPort( P );
			proxyConfig.setUser( U );
			
			// 保存されているパスワードを復号して設定
			if( proxyCredentials != null ) {
				// The password is not among the four saved properties; it comes from the encrypted
				// static field, so until applyStoredProxy or a save sets that field the dialog
				// shows an empty password.
				proxyConfig.setPassword( SecretUtil.decrypt( proxyCredentials, "mcrx" ) );
			}
			else {
				proxyConfig.setPassword( "" );
			}
			
			if( proxyConfig.showDialog( SwingUtil.getMainFrame() ) ) {
				// ダイアログの値の読み取り
				pUse = proxyConfig.isUseProxy();
				H    = proxyConfig.getHost();
				P    = proxyConfig.getPort();
				U    = proxyConfig.getUser();
				
				// Saving here does not change the active proxy; that happens when applyStoredProxy
				// runs.
				PropertyStore.store( "jp.telvifen.cubism.NativeProxy", "puse", pUse, true );
				PropertyStore.store( "jp.telvifen.cubism.NativeProxy", "ph",   H,    true );
				PropertyStore.store( "jp.telvifen.cubism.NativeProxy", "pp",   P,    true );
				PropertyStore.store( "jp.telvifen.cubism.NativeProxy", "pu",   U,    true );
				
				// パスワードの暗号化
				proxyCredentials = SecretUtil.encrypt( proxyConfig.getPassword(), "mcrx" );
		
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * このプロキシ設定機構が使われるかどうか
	 * @return　使う場合はtrue
	 */
	public static boolean isAvailable(){
	
		if( AppDirs.isMac() ) return false ; // Macでは無し
	
		return true ;
	}
	

	/**
	 * 保存されている設定を適用
	 * <p>このモジュールで保存されている設定ファイルからプロパティを取得して設定を適用する</p>
	 *
	 */
	public static void applyStoredProxy() 
	{
		if( isAvailable()==false ) return ;
		
		try {
			// プロパティの読み取り
			boolean   pUse = (Boolean)PropertyStore.get( "jp.telvifen.cubism.NativeProxy", "puse", false );
			String H = (String)PropertyStore.get( "jp.telvifen.cubism.NativeProxy", "ph", "" );
			String P = (String)PropertyStore.get( "jp.telvifen.cubism.NativeProxy", "pp", "" );
			String U = (String)PropertyStore.get( "jp.telvifen.cubism.NativeProxy", "pu", "" );
			
			// 使用していない場合リセット
			if( pUse == false || H == null || H.length() == 0 ) {
				// A disabled proxy or an empty host clears any proxy this class set earlier.
				clearProxy();
				return;
			}
			
			// ポート番号あり
			if( P != null && P.length() > 0 ) H += ":" + P;
			
			// ユーザ名なし
			if( U == null || U.length() == 0 ) {
				// Host and port are already joined here, so a stored port 8080 turns a host name
				// into name:8080; without a user the proxy is set with no credentials.
				setProxy( H, null );
				return;
			}

			// ユーザ名あり
			
			if( proxyCredentials == null || proxyCredentials.length() == 0 )
			{
				// With a user but no stored password, the user is prompted; a cancel stores an
				// empty string, so the next call prompts again.
				String creds = 
					SecretUtil.promptPassword(
						SwingUtil.getMainFrame(),
						ColorMeshDrawerKey.getString( "CUBI-1449" )
					);
				
				if( creds != null ) {
					proxyCredentials = SecretUtil.encrypt( creds, "mcrx" );
				}
				else {
					proxyCredentials = "";
				}
			}
			
			// The credentials reach setProxy as user:password in decrypted form.
			setProxy( H, U + ":" + SecretUtil.decrypt( proxyCredentials, "mcrx" ) );

		} catch( Throwable e ) {
			e.printStackTrace();
		}
	}
}
