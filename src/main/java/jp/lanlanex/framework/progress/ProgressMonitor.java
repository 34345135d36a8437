package jp.lanlanex.framework.progress;

/**
 * Receives the progress of a task counted in steps.
 */
public interface ProgressMonitor
{
	/** Begins a task of {@code total} steps; {@code cancelable} lets the user cancel it. */
	void start(int total, String message, boolean cancelable);

	/** Reports {@code steps} more steps done. */
	void advance(int steps);

	/** Ends the task. */
	void finish();
}
