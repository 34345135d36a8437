/*
 * Receives arguments that AppExecutionManager parses from a message file.
 */
package jp.lanlanex.app;

public interface ArgsListener{
	public void accept( String[] args);
}
