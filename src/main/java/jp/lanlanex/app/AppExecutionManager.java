/*
 * Keeps a per-application data directory that holds two files: a flag file whose modification time
 * is refreshed every 100 seconds, and a message file polled every 30 seconds. The constructor
 * creates the flag and the directory, starts one background loop for each task and registers a
 * shutdown hook. A message is read as one command line, split by parseArgs, handed to the listener
 * on the Swing event thread, and then deleted. Both loops and shutdown share the running flag, and
 * each loop checks it once per cycle.
 */
package jp.lanlanex.app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import jp.lanlanex.util.AppDirs;
import jp.lanlanex.util.FileUtil;

public class AppExecutionManager{

	public enum ExecutionState{
		NORMAL,
		RECOVER,
		EXECUTING,
	}
	/**
	 * When true, the static block prints a banner and touchFlag prints each new timestamp.
	 */
	private static boolean debug = false;

	static{
		if( debug){
			System.out.println( " < DEBUG : jp.lanlanex.piclet.logo3d.AppExecutionManager > ");
		}
	}


	String appName;

	File appDirectory;
	File flagFile;
	/**
	 * Cleared only by shutdown; each loop exits the next time it checks this flag.
	 */
	boolean running = true;
	Thread touchThread;
	Thread messageThread;
	ArgsListener listener;

	public AppExecutionManager( String anAppName) {
		appName = anAppName;
		appDirectory = getAppDirectory( appName);
		flagFile = getFlagFile( appName);

		// touchFlag creates the parent directory itself, so the flag can be made before
		// makeDirectory runs below.
		touchFlag();
		// Deletion at exit is registered only if the flag could be created; if creation failed,
		// nothing is registered.
		if( flagFile.exists()){
			flagFile.deleteOnExit();
		}
		FileUtil.makeDirectory( appDirectory);

		messageThread = new Thread(){
			@Override
			public void run(){
				while( running){
					pollMessages();
					try{
						sleep( 30000);
					} catch( InterruptedException e){}
				}
			}
		};
		messageThread.start();

		touchThread = new Thread(){
			@Override
			public void run(){
				while( running){
					touchFlag();
					try{
						sleep( 100000);
					} catch( InterruptedException e){}
				}
			}
		};
		touchThread.start();

		// The hook calls shutdown so the loops stop when the JVM exits.
		Runtime.getRuntime().addShutdownHook( new Thread(){
			@Override public void run() {
				shutdown();
			}
		});
	}

	// Reads a pending message file, forwards its arguments to the listener and deletes it.
	public void pollMessages(){
		try{
			final File msgFile = getMessageFile( appName);
			if( msgFile.exists()){
				String msg = FileUtil.readText( msgFile);
				System.out.println( "recieved : " + msg);
				String[] args = parseArgs( msg);
				// dispatch only queues the work, so the file is deleted before the listener runs;
				// if readText throws, the file stays and is read again on the next poll.
				dispatch( args);
				msgFile.delete();
			}
		} catch( IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * With no listener the arguments are dropped; the listener is checked again on the event
	 * thread, and any Throwable is printed so a failing listener does not break the event thread.
	 */
	private void dispatch( final String[] args){
		if( listener != null)
			SwingUtilities.invokeLater( new Runnable(){ public void run(){
				try{
					if( listener != null){
						listener.accept( args);
					}
				} catch( Throwable t){
					t.printStackTrace();
				}
			}});
	}

	// Splits a command line at spaces; double quotes group words into one argument.
	static String[] parseArgs( String str){
		// Example: `a "b c" d` gives ["a", "b c", "d"]; `""` gives one empty string; an unclosed
		// quote takes the rest of the text; `"ab"cd` gives ["ab", "cd"] because the text after the
		// closing quote starts a new argument; an empty or all-space input gives an empty array.
		char[] chars = str.toCharArray();
		ArrayList<String> values = new ArrayList<String>();
		for( int i = 0; i < chars.length; i++){
			while( i < chars.length && chars[ i] == ' '){
				i++;
			}
			if( i == chars.length){
				break;
			}
			// Index of the first character of the current argument, which is the opening quote for
			// quoted arguments.
			int 始点 = i;
			if( chars[ i] == '"'){
				i++;
				while( i < chars.length && chars[ i] != '"'){
					i++;
				}
				// Here i sits on the closing quote or at the end, and the for loop's i++ steps
				// past the quote.
				values.add( new String( chars, 始点 + 1, i - 始点 - 1));
			} else{
				i++;
				while( i < chars.length && chars[ i] != ' '){
					i++;
				}
				values.add( new String( chars, 始点, i - 始点));
			}
		}
		return values.toArray( new String[ values.size()]);
	}

	private static File getAppDirectory( String anAppName){
		return new File( AppDirs.getDataDirectory(), anAppName);
	}
	private static File getFlagFile( String anAppName){
		return new File( getAppDirectory( anAppName), "appflag");
	}
	private static File getMessageFile( String anAppName){
		return new File( getAppDirectory( anAppName), "appmsg");
	}
	void touchFlag(){
		try{
			if( !flagFile.exists()){
				FileUtil.makeParentDirectory( flagFile);
				flagFile.createNewFile();
			}
			flagFile.setLastModified( System.currentTimeMillis());
			if( debug){
				System.out.println( "update file " + flagFile.lastModified());
			}
		} catch( Throwable e){
			e.printStackTrace();
		}
	}

	public void shutdown(){
		System.out.println( "app exec manager : exit");
		// Repeated calls only print; only touchThread is interrupted, so messageThread can finish
		// its current 30-second sleep before it stops.
		if( running){
			running = false;
			touchThread.interrupt();
		}
	}
}
