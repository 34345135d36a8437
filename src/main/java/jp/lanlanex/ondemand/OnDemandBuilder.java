/*
 * Builds objects on demand from a set of creators with declared dependencies. Callers register
 * Creatable objects, each under the ids it can produce, request the ids they need, and call build.
 * Each pass of build queues the creators for the requested ids and runs every queued creator whose
 * dependencies are already built. Missing dependencies are requested so their creators join the
 * next pass. Built items are stored by id, and ids that are built or have failed are dropped from
 * the requests. Passes repeat until one changes nothing, and build returns true only if no
 * requested id remains.
 */
package jp.lanlanex.ondemand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.lanlanex.util.CollectionUtil;
import jp.lanlanex.util.TextUtil;
import jp.lanlanex.util.TimeLogger;
import i18n.Messages;

/**
 * 依存関係の構築機
 *
 */
public class OnDemandBuilder {
	private static boolean debug=false;
	public static boolean verbose=false;
	boolean timing = false;
	/**
	 * Static, so the "cannot build" report is printed at most once for all builders; the first
	 * report sets it to false for good.
	 */
	static boolean reported=true;

	static {
		if ( debug ){
			System.out.println(" < DEBUG : jp.lanlanex.face.partsDef.dict.OnDemandBuilder > ");
		}
	}

	/**
	 * Ids named by a BuildException or markFailed; they are never built, so creators that depend
	 * on them stay pending.
	 */
	ArrayList failedIds = new ArrayList();
	
	/**
	 * 生成される識別children一覧
	 * <p/>キー：生成されるchildrenのID(getID_forOnDemandBuilder()の戻り値)
	 * <p/>値　：生成されたchildren
	 * @see Identified
	 */
	HashMap<Object,Identified> builtItems = new HashMap<Object,Identified>();
	
	/**
	 * エントリーポイントで指定されるID群
	 */
	ArrayList<Object> requestedIds = new ArrayList<Object>();
	
	/**
	 * 生成されるID群から生成器を引ける.
	 * <p/>キー　：生成されるID
	 * <p/>値　　：生成器
	 * @see Creatable
	 */
	HashMap creatorsByCreatableId = new HashMap();
	
	/**
	 * 実行待ちの生成器群
	 * @see Creatable
	 */
	ArrayList pendingCreators = new ArrayList();
	
	/**
	 * 属性
	 */
	HashMap attributes = new HashMap();
	
	/**
	 * 構築すべき型を要求する.
	 * <p/>登録されているCreatorのgetCreatableID()で返されるオブジェクトをここに渡す.
	 * 要求した後はbuild()呼び出しなどでの構築が行われる.
	 * <p/>指定されたID群は構築対象として登録される.
	 * 同種のものが登録済みの場合下記に反映されない(＝登録されない)場合がある.
	 * @param types 要求する型
	 * @see #request(Object)
	 * @see #build()
	 */
	public void requestAll( Object[] types ){
		for ( int i = 0 ; i < types.length ; i++ ){
			request( types[i] );
		}
	}
	

	/**
	 * 構築すべき型を要求する.
	 * <p/>登録されているCreatorのgetCreatableID()で返されるオブジェクトをここに渡す.
	 * 要求した後はbuild()呼び出しなどでの構築が行われる.
	 * <p/>指定されたIDは構築対象として登録される.
	 * 同種のものが登録済みの場合下記に反映されない(＝登録されない)場合がある.
	 * @param type 要求する型
	 * @see #requestAll(Object[])
	 * @see #build()
	 */
	public void request( Object type ){
		// Duplicates are found with equals, so each id is requested at most once at a time.
		if ( ! requestedIds.contains( type ) )requestedIds.add( type );
	}
	
	
	/**
	 * 構築対象として登録されているIDを返す.
	 * @return 登録されているid群
	 * @see #request(Object)
	 */
	public ArrayList<Object> getRequestedIds(){
		// The live list, which build trims; after a build that returns false it holds exactly the
		// ids that could not be built.
		return requestedIds;
	}
	
	
	/**
	 * 属性の取得
	 * @param key 属性キー
	 * @return 属性値,無いならnull
	 */
	public Object getAttribute( Object key ){
		return attributes.get( key );
	}
	/**
	 * 属性の設定
	 * @param key 属性キー
	 * @param val 属性値
	 */
	public void setAttribute( Object key,Object val ){
		attributes.put( key,val );
	}
	
	/**
	 * 生成プロセスの実行.
	 * @return 全要求IDの構築が成功したか
	 */
	public boolean build(){
		try {
			if(timing)TimeLogger.start("on demand build time");
			// A CreateFailedException from any creator ends the loop at once: the trace is printed
			// and false is returned, with the pending creators and requests left as they were.
			boolean ret = runBuildLoop();
			if(timing)TimeLogger.stop("on demand build time");
			return ret;
		} catch (CreateFailedException e ) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 生成プロセスの実行
	 * @return 全要求IDの構築が成功したか
	 */
	private boolean runBuildLoop() throws CreateFailedException {
		int loopCount=0;
		if ( debug ){
			System.out.println("===========================================");
			System.out.print(Messages.get("CORE-0059"));
			for ( Iterator it = requestedIds.iterator() ; it.hasNext() ; )
				System.out.print( "  " + it.next() );
			System.out.println("");
			System.out.println(Messages.get("CORE-0060"));
			for ( Iterator it = creatorsByCreatableId.values().iterator() ; it.hasNext() ; ){
				Creatable obj = (Creatable)it.next();
				System.out.println( "  " + TextUtil.join( obj.getCreatableID(), " , " ) + Messages.get("CORE-0061") + TextUtil.join( obj.getDepenedID(), " , " ) );
			}
			System.out.println("");
			System.out.println("===========================================");
		}


		// Set when a pass queues a new creator or runs a creator, whether it succeeds or fails; a
		// pass with neither ends the loop.
		boolean hit;
		do {
			if ( debug ){
				System.out.println("======= LOOP " + (loopCount++) + " =======");
				System.out.print("need id : ");
				for ( Iterator it = requestedIds.iterator() ; it.hasNext() ; )
					System.out.print( "  " + it.next() );
				System.out.println("\n\nwaiting creator : ");
				for ( Iterator it = pendingCreators.iterator() ; it.hasNext() ; ){
					Creatable obj = (Creatable)it.next();
					System.out.println( "  " + TextUtil.join( obj.getCreatableID(), " , " ) + Messages.get("CORE-0062") + TextUtil.join( obj.getDepenedID(), " , " ) );
				}
				System.out.print("\ncreated data id : ");
				for ( Iterator it = builtItems.keySet().iterator() ; it.hasNext() ; )
					System.out.print( "  " + it.next() );
				System.out.println("\n");
			}

			hit = false;
			// 必要なCreatorの登録
			for ( Iterator it = requestedIds.iterator() ; it.hasNext() ; ){
				Object obj = it.next();
				Creatable creator = (Creatable)creatorsByCreatableId.get( obj );
				// The contains check keeps a creator that produces several requested ids from
				// being queued twice.
				if ( creator != null && ! pendingCreators.contains( creator ) ){
					pendingCreators.add( creator );
					hit = true;
				}
			}
			
			// Creatorループ
			for ( Iterator it2 = pendingCreators.iterator() ; it2.hasNext() ; ){
				Creatable creator = (Creatable)it2.next();
				Object[] needs = creator.getDepenedID();
				boolean finished = true;
				for ( int i = 0 ; i < needs.length ; i++ ){
					// A dependency counts only once it is in builtItems. Missing ones are
					// requested now, but their creators are queued only at the start of the next
					// pass. Items built earlier in this same pass already count, because the map
					// is checked live.
					if ( builtItems.get( needs[i] ) == null ){
						finished = false;
						request( needs[i] );
					}
				}
				
				// 必要が満たされているので生成
				if ( finished ){
					try {
						addItems( creator.create( this ) );
						it2.remove();
						hit = true;
					} catch ( BuildException e ) {
						// A failing creator is removed and never retried; its ids are marked
						// failed, so they leave the requests at the end of this pass.
						if(verbose)e.printStackTrace();
						markFailed( e.getArgs() );
						it2.remove();
						hit = true;
					}
				}
			}
			
			// 要求idループ
			for ( Iterator it = requestedIds.iterator() ; it.hasNext() ; ){
				// Drops requested ids that are now built or have failed. A failed dependency is
				// requested again by its dependents on every pass, but that alone does not set
				// hit.
				Object id = it.next();
				if ( builtItems.get( id ) != null )it.remove();
				if ( failedIds.contains( id ))it.remove();
			}
		} while ( hit );


		// Anything still requested had no creator, waited on a failed or unbuildable dependency,
		// or was not produced by its creator.
		if ( requestedIds.size() > 0 ){
			if ( reported ){
				System.err.println("----- cannot build !! -----");
				for ( Iterator ite = requestedIds.iterator() ; ite.hasNext() ; ){
					System.err.print( "  " + ite.next() );
				}
				System.err.println( "\n--------------------------- " );
				System.err.println(Messages.get("CORE-0063"));
				reported=false;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 構築済みオブジェクトを生成リストに登録する
	 * @param list 登録するオブジェクト
	 */
	public void addItem( Identified list ){
		// Stores the item under its own id, replacing any earlier item with an equal id. A creator
		// can call this from inside create, because create receives the builder.
		builtItems.put(list.getID_forOnDemandBuilder(),list);
	}
	
	/**
	 * 構築済みオブジェクト群を生成リストに登録する
	 * @param list 登録リスト
	 */
	public void addItems( Identified[] list ){
		for ( int i = 0 ; i < list.length ; i++ ){
			// The duplicate check runs only in debug mode; otherwise a later item with the same id
			// silently replaces the earlier one.
			if ( debug && builtItems.get( list[i].getID_forOnDemandBuilder() ) != null ){
				System.err.println( ""+TextUtil.dump(builtItems) );
				throw new RuntimeException( Messages.get("CORE-0064") + list[i].getID_forOnDemandBuilder() );
			}
			builtItems.put(list[i].getID_forOnDemandBuilder(),list[i]);
		}
	}
	
	/**
	 * 構築に失敗した要求を登録する
	 */
	public void markFailed( Object[] ids ){
		CollectionUtil.addAll( failedIds , ids );
	}
	
	/**
	 * 生成済みオブジェクトを取得
	 * @return the built items
	 */
	public Identified[] getItems(){
		// A snapshot array in HashMap order, which is unspecified.
		return builtItems.values().toArray( new Identified[0] );
	}
	
	/**
	 * 登録されている生成済みオブジェクトを取得
	 * @param id キー
	 * @return 生成済みオブジェクト
	 */
	public Identified getItem(Object id){
		return builtItems.get(id);
	}

	/**
	 * 生成器をBuilderに登録,自身が作成可能なIDのリストにもとづいてもろもろ層
	 * @param obj 生成器
	 */
	public void registerCreator( Creatable obj ){
		// Maps each id the creator can produce to this creator; a later creator registered for the
		// same id replaces the earlier mapping.
		Object[] ids = obj.getCreatableID();
		for ( int i = 0 ; i < ids.length ; i++ ){
			creatorsByCreatableId.put( ids[i] , obj );		
		}
	}
	
	/**
	 * 生成器をBuilderに登録（複数）
	 * @param list 生成器群
	 */
	public void registerCreators( Creatable[] list ){
		for ( int i = 0 ; i < list.length ; i++ )registerCreator(list[i]);
	}


	/**
	 * 一連の生成処理を実装するための必須化.
	 * 
	 */
	public interface Creatable{
		/**
		 * 構築可能なID群を指定する.
		 */
		public Object[] getCreatableID();
		/**
		 * 依存関係を結ぶID群を指定する.
		 * create()呼び出し前に呼ばれる
		 */
		public Object[] getDepenedID();
		/**
		 * 生成メソッド.
		 * OnDemandBuilder#build内において、前提条件が整った時に呼ばれる.
		 * @param onDemandBuilder このインスタンスを渡すので生成済みオブジェクトへのアクセスとかに使う.
		 * @return 生成結果
		 * @throws BuildException 構築に失敗したID群を通知する
		 * @throws CreateFailedException 構築処理全体を中断する
		 */
		public Identified[] create(OnDemandBuilder onDemandBuilder) throws BuildException, CreateFailedException;
	}


	/**
	 * 識別可能オブジェクトの必須化. 
	 */
	public interface Identified{
		/**
		 * create()メソッドで生成される識別オブジェクトを指定する.
		 * OnDemandBuilderに登録された識別分のchildrenが生成されたかどうかの判定用
		 */
		public Object getID_forOnDemandBuilder();
	}
	

	/**
	 * create()で投げる例外
	 */
	public static class CreateFailedException extends Exception{
		/**
		 * Thrown from create to stop the whole build, which then returns false.
		 */
		public CreateFailedException(){
			
		}
		public CreateFailedException( Throwable th ){
			super(th);
		}
		private static final long serialVersionUID = -2707883005237346211L;
	}
}
