package jp.telvifen.base;

import jp.telvifen.model.ModelData;

public class ModelLayer {
	ModelData             model   ;	//	model入れ
	int                 index   ;

	protected boolean            paused  =false ;

	/**
	 * レイヤー有効化フラグ
	 */
	protected boolean       enabled=true ;

	/**
	 * 拡大率
	 */
	protected float                   scale   =1 ;	//	拡大率
	/**
	 * Scale, speed and opacity are stored as given, with no range check.
	 */
	protected float                   speed   =1 ;	//	再生速度
	protected float                 opacity =1 ;	// 透明度
	
	
	
	/**
	 * モデル表示
	 * @return 表示するならtrue
	 */
	public boolean isActive(){
		// A layer counts as active only when it is enabled and also not paused. Either flag alone
		// hides it.
		if( enabled==false || paused ) return false ;
		return true ;
	}

	/**
	 * レイヤー有効化設定
	 * @param enabled レイヤーを有効にするならtrue
	 */
	public void setEnabled( boolean enabled ){

		// Changing this does not touch the paused flag.
		this.enabled=enabled ;
	}

	public ModelLayer( ModelData model ){

		this.model=model;
	}

	public ModelData getModel() {

		return model;
	}

	public void setIndex( int index ) {

		this.index = index;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused( boolean paused ) {
		this.paused = paused;
	}

	/**
	 * @return scale
	 */
	public float getScale(){

		return scale;
	}

	/**
	 * @param scale セットする scale
	 */
	public void setScale( float scale ){

		this.scale = scale;
	}

	/**
	 * 再生速度を取得
	 * @return speed
	 */
	public float getSpeed(){

		return speed;
	}

	/**
	 * 再生速度を変更
	 * @param speed セットする speed
	 */
	public void setSpeed( float speed ){

		this.speed = speed;
	}

	/**
	 * @return opacity
	 */
	public float getOpacity() {

		return opacity;
	}

	/**
	 * 透明度を変更
	 * @param opacity
	 */
	public void setOpacity( float opacity ) {

		this.opacity = opacity;
	}
}
