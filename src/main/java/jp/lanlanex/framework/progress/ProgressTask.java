package jp.lanlanex.framework.progress;

/**
 * A task run by {@link ProgressSupport}, reporting to the progress it is given.
 */
public interface ProgressTask
{
	/**
	 * Called on the worker thread of ProgressSupport.
	 */
	void run(Progress p);
}
