package jp.lanlanex.framework.progress;

/**
 * Helpers for progress monitors.
 */
public class ProgressMonitors
{
	/** A monitor that reports nothing. */
	public static final ProgressMonitor NONE = new ProgressMonitor() {
		// Every method is a no-op, so one shared NONE serves every caller.
		@Override
		public void start(int total, String message, boolean cancelable) {
		}

		@Override
		public void advance(int steps) {
		}

		@Override
		public void finish() {
		}
	};

	/** The monitor itself, or one that reports nothing when it is null. */
	public static ProgressMonitor wrap(ProgressMonitor monitor)
	{
		// Lets callers report without checking for null.
		return monitor == null ? NONE : monitor;
	}
}
